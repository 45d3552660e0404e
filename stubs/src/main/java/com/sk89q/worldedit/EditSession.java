// Stand-in of the WorldEdit API type EditSession for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import org.bukkit.Material;

/** Writes blocks straight into the Bukkit world it was made for (nothing is queued, so close has nothing to flush). */
public class EditSession implements AutoCloseable {
    private final org.bukkit.World world;

    EditSession(World world) { this.world = BukkitAdapter.adapt(world); }

    public void setBlock(BlockVector3 pos, Material type) {
        world.getBlockAt(pos.x(), pos.y(), pos.z()).setType(type);
    }

    @Override
    public void close() {}
}
