// Stand-in of the WorldGuard API type RegionContainer for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One RegionManager per world, stored in {@code <worldsFolder>/<world>/regions.yml} and loaded on first use. */
public class RegionContainer {
    private final Path worldsFolder;
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    public RegionContainer(Path worldsFolder) { this.worldsFolder = worldsFolder; }

    /** Null for a null world. */
    public RegionManager get(World world) {
        if (world == null) return null;
        return managers.computeIfAbsent(world.getName(), n -> new RegionManager(worldsFolder.resolve(n).resolve("regions.yml")));
    }

    public List<RegionManager> getLoaded() { return List.copyOf(managers.values()); }
}
