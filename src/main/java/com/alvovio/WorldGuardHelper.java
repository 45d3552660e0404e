/*
 * Reads and edits the WorldGuard regions of a Bukkit world and returns text summaries. Every
 * public method starts from getRM, which resolves the world's region manager or throws
 * IllegalStateException. Unknown regions or flags, and duplicate ids on create, raise
 * IllegalArgumentException. Each change is applied to the in-memory region and then followed by
 * rm.save(); a failed save is rethrown as RuntimeException carrying the cause's message, and the
 * in-memory change is not undone.
 */
package com.alvovio;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.FlagContext;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import org.bukkit.World;

/**
 * WorldGuard region management
 */
public class WorldGuardHelper {

    private static RegionManager getRM(World w) {
        RegionManager rm = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(w));
        // The region container yields null for this world, so callers get an exception rather than
        // a null manager.
        if (rm == null) throw new IllegalStateException("No region manager for world: " + w.getName());
        return rm;
    }

    public static String listRegions(World w) {
        RegionManager rm = getRM(w);
        // The header count is rm.size(), and each region line prints its type and corner points
        // through their toString.
        StringBuilder sb = new StringBuilder("=== Regions in " + w.getName() + " (" + rm.size() + ") ===\n");
        for (ProtectedRegion r : rm.getRegions().values()) {
            sb.append(r.getId()).append(" [").append(r.getType()).append("] priority=").append(r.getPriority());
            sb.append(" min=").append(r.getMinimumPoint()).append(" max=").append(r.getMaximumPoint());
            sb.append('\n');
        }
        return sb.toString();
    }

    public static String getRegionInfo(World w, String regionId) {
        RegionManager rm = getRM(w);
        ProtectedRegion r = rm.getRegion(regionId);
        if (r == null) throw new IllegalArgumentException("Region not found: " + regionId);

        StringBuilder sb = new StringBuilder("=== Region: " + r.getId() + " ===\n");
        sb.append("type: ").append(r.getType()).append('\n');
        sb.append("priority: ").append(r.getPriority()).append('\n');
        sb.append("min: ").append(r.getMinimumPoint()).append('\n');
        sb.append("max: ").append(r.getMaximumPoint()).append('\n');
        // Owners and members print as player names via toPlayersString.
        sb.append("owners: ").append(r.getOwners().toPlayersString()).append('\n');
        sb.append("members: ").append(r.getMembers().toPlayersString()).append('\n');
        sb.append("flags:\n");
        // Each flag value prints through its toString.
        r.getFlags().forEach((flag, val) -> sb.append("  ").append(flag.getName()).append(" = ").append(val).append('\n'));
        return sb.toString();
    }

    public static String createRegion(World w, String regionId, int x1, int y1, int z1, int x2, int y2, int z2) {
        RegionManager rm = getRM(w);
        // The duplicate check runs before anything is built, so an existing region is never
        // replaced.
        if (rm.hasRegion(regionId)) throw new IllegalArgumentException("Region already exists: " + regionId);

        // Corners are normalized per axis, so (10,70,-5) and (0,60,5) give min (0,60,-5) and max
        // (10,70,5) whatever order they were passed in.
        BlockVector3 min = BlockVector3.at(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2));
        BlockVector3 max = BlockVector3.at(Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
        ProtectedCuboidRegion region = new ProtectedCuboidRegion(regionId, min, max);
        rm.addRegion(region);
        try {
            rm.save();
        } catch (Exception e) {
            throw new RuntimeException("Failed to save: " + e.getMessage());
        }
        return "Created region '" + regionId + "' from " + min + " to " + max;
    }

    public static String deleteRegion(World w, String regionId) {
        RegionManager rm = getRM(w);
        if (!rm.hasRegion(regionId)) throw new IllegalArgumentException("Region not found: " + regionId);
        rm.removeRegion(regionId);
        try {
            rm.save();
        } catch (Exception e) {
            throw new RuntimeException("Failed to save: " + e.getMessage());
        }
        return "Deleted region: " + regionId;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String setFlag(World w, String regionId, String flagName, String value) {
        RegionManager rm = getRM(w);
        ProtectedRegion r = rm.getRegion(regionId);
        if (r == null) throw new IllegalArgumentException("Region not found: " + regionId);

        // The name is matched loosely against the global flag registry, and null means nothing
        // matched.
        Flag<?> flag = Flags.fuzzyMatchFlag(WorldGuard.getInstance().getFlagRegistry(), flagName);
        if (flag == null) throw new IllegalArgumentException("Unknown flag: " + flagName);

        try {
            // A null or empty value clears the flag instead of parsing it.
            if (value == null || value.isEmpty()) {
                r.setFlag((Flag) flag, null);
                try { rm.save(); } catch (Exception e) { throw new RuntimeException("Failed to save: " + e.getMessage()); }
                return "Cleared flag '" + flag.getName() + "' on region '" + regionId + "'";
            }

            FlagContext ctx = FlagContext.create().setInput(value).build();
            // Parsing is left to the flag's own parseInput; a parse error is caught below and
            // rethrown as "Invalid flag value".
            Object parsed = flag.parseInput(ctx);
            r.setFlag((Flag) flag, parsed);
            // This save is inside the outer try, so a save failure here also surfaces as
            // IllegalArgumentException with "Invalid flag value: Failed to save: ..." text.
            try { rm.save(); } catch (Exception e) { throw new RuntimeException("Failed to save: " + e.getMessage()); }
            return "Set flag '" + flag.getName() + "' = '" + value + "' on region '" + regionId + "'";
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid flag value: " + e.getMessage());
        }
    }

    public static String addMember(World w, String regionId, String playerName, String role) {
        RegionManager rm = getRM(w);
        ProtectedRegion r = rm.getRegion(regionId);
        if (r == null) throw new IllegalArgumentException("Region not found: " + regionId);

        // Any role other than "owner" in any case, including null, adds a member; the role string
        // is echoed unchanged in the result.
        if ("owner".equalsIgnoreCase(role)) {
            // Players are added by name, not by UUID.
            r.getOwners().addPlayer(playerName);
        } else {
            r.getMembers().addPlayer(playerName);
        }
        try {
            rm.save();
        } catch (Exception e) {
            throw new RuntimeException("Failed to save: " + e.getMessage());
        }
        return "Added '" + playerName + "' as " + role + " to region '" + regionId + "'";
    }

    public static String removeMember(World w, String regionId, String playerName, String role) {
        RegionManager rm = getRM(w);
        ProtectedRegion r = rm.getRegion(regionId);
        if (r == null) throw new IllegalArgumentException("Region not found: " + regionId);

        // The same role rule as addMember decides between owners and members.
        if ("owner".equalsIgnoreCase(role)) {
            r.getOwners().removePlayer(playerName);
        } else {
            r.getMembers().removePlayer(playerName);
        }
        // The save runs whether or not the name was in the chosen set.
        try { rm.save(); } catch (Exception e) { throw new RuntimeException("Failed to save: " + e.getMessage()); }
        return "Removed '" + playerName + "' as " + role + " from region '" + regionId + "'";
    }

    public static String listMembers(World w, String regionId) {
        RegionManager rm = getRM(w);
        ProtectedRegion r = rm.getRegion(regionId);
        if (r == null) throw new IllegalArgumentException("Region not found: " + regionId);
        // Returns the raw toPlayersString, with no header, unlike the info methods.
        return r.getMembers().toPlayersString();
    }

    public static String listOwners(World w, String regionId) {
        RegionManager rm = getRM(w);
        ProtectedRegion r = rm.getRegion(regionId);
        if (r == null) throw new IllegalArgumentException("Region not found: " + regionId);
        return r.getOwners().toPlayersString();
    }
}
