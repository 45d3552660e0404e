// Stand-in of the Bukkit API interface Item (not the real server): the dropped-item entity World.dropItem returns.
package org.bukkit.entity;

public interface Item extends Entity {}
