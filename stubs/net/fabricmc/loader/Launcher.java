package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for the loader's launcher and the game client. Usage:
 * {@code --gameDir <folder> --mods <id,id,...> [player ...]}
 */
public final class Launcher {
    private static ClassLoader game;

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        Set<String> mods = Set.of();
        List<String> players = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[++i]);
            else if (args[i].equals("--mods")) mods = Set.of(args[++i].split(","));
            else players.add(args[i]);
        }
        FabricLoader.launch(gameDir, mods);
        // Only this mod's own preLaunch entrypoints run, read from its fabric.mod.json, whereas
        // the real loader gathers entrypoints from every loaded mod.
        for (JsonElement entry : mod().getAsJsonObject("entrypoints").getAsJsonArray("preLaunch")) {
            ((PreLaunchEntrypoint) Class.forName(entry.getAsString())
                    .getDeclaredConstructor().newInstance()).onPreLaunch();
        }

        Object skinManager = skinManager(gameDir);
        List<CompletableFuture<?>> skins = new ArrayList<>();
        Thread render = new Thread(() -> players.forEach(name -> skins.add(skin(skinManager, name))),
                "Render thread");
        render.start();
        render.join();
        for (int i = 0; i < players.size(); i++) {
            System.out.println(players.get(i) + ": " + skins.get(i).join());
        }
    }

    /** The game's SkinManager, woven with the mod's mixins. */
    public static Object skinManager(Path gameDir) throws Exception {
        return Class.forName("net.minecraft.client.resources.SkinManager", true, game())
                .getConstructor(Path.class).newInstance(gameDir);
    }

    public static CompletableFuture<?> skin(Object skinManager, String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        try {
            return (CompletableFuture<?>) skinManager.getClass().getMethod("get", GameProfile.class)
                    .invoke(skinManager, profile);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject mod() throws IOException {
        try (Reader in = new InputStreamReader(
                Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** Mixin starts once a JVM; the game's classes are defined from the bytes it transforms. */
    private static synchronized ClassLoader game() throws IOException {
        if (game != null) return game;
        MixinBootstrap.init();
        mod().getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        LaunchService.phases.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((LaunchService) MixinService.getService()).transformer();
        game = new ClassLoader(Launcher.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only net.minecraft classes pass through the Mixin transformer here, while
                // Fabric's Knot loader transforms the game and mod classes it loads.
                if (!name.startsWith("net.minecraft.")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    byte[] bytes = transformer.transformClassBytes(name, name, LaunchService.bytes(name));
                    return defineClass(name, bytes, 0, bytes.length);
                }
            }
        };
        return game;
    }
}
