// Stand-in of the WorldEdit API type BukkitAdapter for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.bukkit;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static com.sk89q.worldedit.world.World adapt(org.bukkit.World world) {
        return new BukkitWorld(world);
    }

    public static org.bukkit.World adapt(com.sk89q.worldedit.world.World world) {
        if (world instanceof BukkitWorld b) return b.getWorld();
        org.bukkit.World w = org.bukkit.Bukkit.getWorld(world.getName());
        if (w == null) throw new IllegalArgumentException("No Bukkit world named " + world.getName());
        return w;
    }
}
