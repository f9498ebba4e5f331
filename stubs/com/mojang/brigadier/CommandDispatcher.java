// Stand-in for Brigadier's CommandDispatcher: literal commands only.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {
    private final Map<String, Command<S>> commands = new ConcurrentHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command.getCommand());
    }

    /**
     * Matches the whole line against literal names only, where Brigadier parses arguments and
     * throws CommandSyntaxException.
     */
    public int execute(String input) {
        Command<S> command = commands.get(input);
        if (command == null) throw new IllegalArgumentException("Unknown or incomplete command: /" + input);
        return command.run(new CommandContext<>());
    }
}
