// Stand-in for Fabric Loader's API: the mods that Knot found, beside the built-in entries the real
// loader lists, and their entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.impl.Knot;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private record Mod(String getId, Version getVersion) implements ModContainer, ModMetadata {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public List<ModContainer> getAllMods() {
        List<ModContainer> mods = new ArrayList<>(List.of(new Mod("minecraft", () -> "stand-in"), new Mod("fabricloader", () -> "stand-in"),
                new Mod("java", () -> System.getProperty("java.specification.version"))));
        for (JsonObject json : Knot.MODS) mods.add(new Mod(json.get("id").getAsString(), () -> json.get("version").getAsString()));
        return mods;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) throws ReflectiveOperationException {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject json : Knot.MODS)
            if (json.has("entrypoints") && json.getAsJsonObject("entrypoints").has(key))
                for (JsonElement name : json.getAsJsonObject("entrypoints").getAsJsonArray(key))
                    entrypoints.add(type.cast(Class.forName(name.getAsString(), true, getClass().getClassLoader()).getConstructor().newInstance()));
        return entrypoints;
    }
}
