// Stand-in implementation of org.bukkit.block.Block (not the real server): a live view of one position of a StandInWorld.
package standin.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class StandInBlock implements Block {
    final StandInWorld world;
    final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public Material getType() { return world.getType(x, y, z); }
    @Override public void setType(Material type) { world.setType(x, y, z, type); }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Biome getBiome() { return world.getBiome(); }
    @Override public byte getLightLevel() { return world.getLightLevel(x, y, z); }

    /** A fresh snapshot on each call: a StandInSign for sign blocks, else a plain state. */
    @Override public BlockState getState() {
        Material type = getType();
        if (type.name().endsWith("_SIGN")) return new StandInSign(this, type, world.getSignLines(x, y, z));
        return () -> getType() == type;
    }

    @Override public String toString() { return "StandInBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}"; }
}
