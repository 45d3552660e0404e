// Stand-in of the WorldGuard API type RegionType for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.protection.regions;

public enum RegionType { CUBOID }
