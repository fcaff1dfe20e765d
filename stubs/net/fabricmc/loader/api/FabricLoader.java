package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;

/** Stand-in for Fabric Loader's FabricLoader: answers what the launcher was given. */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Set<String> mods;

    private FabricLoader(Path gameDir, Set<String> mods) {
        this.gameDir = gameDir;
        this.mods = mods;
    }

    /** Called by the launcher before any entrypoint runs. */
    public static void launch(Path gameDir, Set<String> mods) {
        instance = new FabricLoader(gameDir, mods);
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        // Answers from the launcher's --mods list, not from the mods Fabric actually found.
        return mods.contains(id);
    }
}
