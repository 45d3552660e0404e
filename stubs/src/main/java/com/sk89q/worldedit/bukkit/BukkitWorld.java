// Stand-in of the WorldEdit API type BukkitWorld for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

/** A WorldEdit world backed by a Bukkit world; equal when the world names are equal. */
public class BukkitWorld implements World {
    private final org.bukkit.World world;

    public BukkitWorld(org.bukkit.World world) { this.world = world; }

    public org.bukkit.World getWorld() { return world; }

    @Override
    public String getName() { return world.getName(); }

    @Override
    public boolean equals(Object o) { return o instanceof BukkitWorld b && b.getName().equals(getName()); }

    @Override
    public int hashCode() { return getName().hashCode(); }
}
