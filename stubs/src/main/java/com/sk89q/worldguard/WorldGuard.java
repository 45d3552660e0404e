// Stand-in of the WorldGuard API type WorldGuard for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    private final FlagRegistry flagRegistry = Flags.INBUILT_FLAGS::iterator;
    private volatile WorldGuardPlatform platform;

    private WorldGuard() {}

    public static WorldGuard getInstance() { return INSTANCE; }

    /** Set by the WorldGuard plug-in when it enables, cleared when it disables. */
    public WorldGuardPlatform getPlatform() { return platform; }

    public void setPlatform(WorldGuardPlatform platform) { this.platform = platform; }

    public FlagRegistry getFlagRegistry() { return flagRegistry; }
}
