// Stand-in of the Bukkit API interface BlockState (not the real server): a snapshot of a block, written back by update().
package org.bukkit.block;

public interface BlockState {
    boolean update();
}
