package net.fabricmc.loader.api.entrypoint;

/** Stand-in for Fabric Loader's pre-launch entrypoint, run before the game's classes load. */
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
