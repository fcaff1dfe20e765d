package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Stand-in for the game's SkinManager: a player's skin is skins/NAME.png under the game folder. */
public class SkinManager {
    private final Path gameDir;

    public SkinManager(Path gameDir) {
        this.gameDir = gameDir;
    }

    public CompletableFuture<Optional<Path>> get(GameProfile profile) {
        // This print, absent from the game's class, lets tests see which thread ran the lookup.
        System.out.println("[SkinManager] " + profile.getName() + " looked up on " + Thread.currentThread().getName());
        Path skin = gameDir.resolve("skins").resolve(profile.getName() + ".png");
        return CompletableFuture.completedFuture(Optional.of(skin).filter(Files::isRegularFile));
    }
}
