// Stand-in of the Bukkit API interface Chunk (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface Chunk {
    Block getBlock(int x, int y, int z);
    Entity[] getEntities();
}
