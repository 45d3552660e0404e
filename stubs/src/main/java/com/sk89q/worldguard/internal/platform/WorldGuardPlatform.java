// Stand-in of the WorldGuard API type WorldGuardPlatform for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public interface WorldGuardPlatform {
    RegionContainer getRegionContainer();
}
