// Stand-in for Fabric Loader's API: the mods Knot found, built-in ones, entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.*;

import java.util.*;

import net.fabricmc.loader.impl.Knot;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** A listed mod: its container, metadata and version in one. */
    public record Mod(String getId, String getFriendlyString) {
        public Mod getMetadata() { return this; }
        public Mod getVersion() { return this; }
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    public List<Mod> getAllMods() {
        List<Mod> mods = new ArrayList<>(List.of(new Mod("minecraft", "stand-in"), new Mod("fabricloader", "stand-in"),
                new Mod("java", System.getProperty("java.specification.version"))));
        for (JsonObject json : Knot.MODS) mods.add(new Mod(json.get("id").getAsString(), json.get("version").getAsString()));
        return mods;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) throws ReflectiveOperationException {
        List<T> entrypoints = new ArrayList<>();
        // A mod lacking entrypoints for the key throws here, where Fabric Loader just yields none
        // for it.
        for (JsonObject json : Knot.MODS)
            for (JsonElement name : json.getAsJsonObject("entrypoints").getAsJsonArray(key))
                entrypoints.add(type.cast(Class.forName(name.getAsString(), true, getClass().getClassLoader()).getConstructor().newInstance()));
        return entrypoints;
    }
}
