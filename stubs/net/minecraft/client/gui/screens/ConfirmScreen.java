// Stand-in for Minecraft's ConfirmScreen: printed, and pressed from the input.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message, yesButton, noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    public void press(boolean yes) {
        callback.accept(yes);
    }

    @Override
    public String toString() { return title + "\n" + message + "\n[" + yesButton + "] [" + noButton + "]"; }
}
