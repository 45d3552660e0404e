// Stand-in implementation of org.bukkit.Chunk (not the real server): a 16x16 column of a StandInWorld.
package standin.world;

import org.bukkit.Chunk;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int cx, cz;

    StandInChunk(StandInWorld world, int cx, int cz) { this.world = world; this.cx = cx; this.cz = cz; }

    @Override public Block getBlock(int x, int y, int z) { return world.getBlockAt((cx << 4) + (x & 15), y, (cz << 4) + (z & 15)); }
    @Override public Entity[] getEntities() { return world.entitiesInChunk(cx, cz).toArray(new Entity[0]); }
}
