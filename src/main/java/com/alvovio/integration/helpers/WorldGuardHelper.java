/*
 * Reads and edits WorldGuard regions of a Bukkit world and reports each outcome as text. Every
 * method first resolves the world's region manager through getRM, then looks the region up by id
 * and throws IllegalArgumentException when a required region is missing or an id already exists.
 * Methods that change regions or their flags, owners or members call save on the manager right
 * after the change and wrap a save error in a RuntimeException; the read-only methods never save.
 */
package com.alvovio.integration.helpers;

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

public class WorldGuardHelper {

    /**
     * WorldGuard keeps one region manager per world; a null result here becomes
     * IllegalStateException, so callers never receive a null manager.
     */
    private static RegionManager getRM(World w) {
        RegionManager rm = WorldGuard.getInstance()
                .getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(w));
        if (rm == null) throw new IllegalStateException("No region manager for world: " + w.getName());
        return rm;
    }

    /** List all regions in a world. */
    public static String listRegions(World w) {
        RegionManager rm = getRM(w);
        // The header carries the region count from rm.size(), followed by one line per region with
        // its id, type, priority and corner points.
        StringBuilder sb = new StringBuilder("=== Regions in " + w.getName() + " (" + rm.size() + ") ===\n");
        for (ProtectedRegion r : rm.getRegions().values()) {
            sb.append(r.getId())
              .append(" [" + r.getType() + "] ")
              .append("priority=" + r.getPriority());
            sb.append(" min=" + r.getMinimumPoint())
              .append(" max=" + r.getMaximumPoint());
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Get detailed info about a region. */
    public static String getRegionInfo(World w, String regionId) {
        RegionManager rm = getRM(w);
        ProtectedRegion r = rm.getRegion(regionId);
        if (r == null) throw new IllegalArgumentException("Region not found: " + regionId);

        StringBuilder sb = new StringBuilder("=== Region: " + r.getId() + " ===\n");
        sb.append("type: ").append(r.getType()).append('\n');
        sb.append("priority: ").append(r.getPriority()).append('\n');
        sb.append("min: ").append(r.getMinimumPoint()).append('\n');
        sb.append("max: ").append(r.getMaximumPoint()).append('\n');
        sb.append("owners: ").append(r.getOwners().toPlayersString()).append('\n');
        sb.append("members: ").append(r.getMembers().toPlayersString()).append('\n');
        sb.append("flags:\n");
        // Only flags present in the region's flag map are printed, each as an indented name =
        // value line.
        r.getFlags().forEach((flag, val) -> sb.append("  ").append(flag.getName()).append(" = ").append(val).append('\n'));
        return sb.toString();
    }

    /** Create a cuboid region. */
    public static String createRegion(World w, String regionId, int x1, int y1, int z1, int x2, int y2, int z2) {
        RegionManager rm = getRM(w);
        // The id is checked before the region is built, so an existing region is never replaced by
        // addRegion.
        if (rm.hasRegion(regionId)) throw new IllegalArgumentException("Region already exists: " + regionId);

        // Corners are normalized per axis, so (10, 64, -5) and (0, 70, 5) give min (0, 64, -5) and
        // max (10, 70, 5) whichever order the points arrive in.
        BlockVector3 min = BlockVector3.at(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2));
        BlockVector3 max = BlockVector3.at(Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));

        // A cuboid built from the normalized corners is added to the manager, then save writes it
        // out.
        ProtectedCuboidRegion region = new ProtectedCuboidRegion(regionId, min, max);
        rm.addRegion(region);
        try {
            rm.save();
        } catch (Exception e) {
            throw new RuntimeException("Failed to save: " + e.getMessage());
        }
        return "Created region '" + regionId + "' from " + min + " to " + max;
    }

    /** Delete a region. */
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

    /**
     * Set a flag on a region from a string value, or clear it when the value is null or empty.
     * The value is parsed by the flag itself through a FlagContext.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String setFlag(World w, String regionId, String flagName, String value) {
        RegionManager rm = getRM(w);
        ProtectedRegion r = rm.getRegion(regionId);
        if (r == null) throw new IllegalArgumentException("Region not found: " + regionId);

        // The flag is resolved by WorldGuard's fuzzy lookup in the global flag registry rather
        // than by exact key; no match throws.
        Flag<?> flag = Flags.fuzzyMatchFlag(
                WorldGuard.getInstance().getFlagRegistry(), flagName);
        if (flag == null) throw new IllegalArgumentException("Unknown flag: " + flagName);

        try {
            // A null or empty value removes the flag from the region instead of parsing it.
            if (value == null || value.isEmpty()) {
                r.setFlag(flag, null);
                try { rm.save(); } catch (Exception e) { throw new RuntimeException("Failed to save: " + e.getMessage()); }
                return "Cleared flag '" + flag.getName() + "' on region '" + regionId + "'";
            }
            FlagContext ctx =
                    FlagContext.create().setInput(value).build();
            // The raw cast lets the parsed value, whose type is known only as a wildcard capture,
            // be set on the same flag.
            r.setFlag((Flag) flag, flag.parseInput(ctx));
            try { rm.save(); } catch (Exception e) { throw new RuntimeException("Failed to save: " + e.getMessage()); }
            return "Set flag '" + flag.getName() + "' = '" + value + "' on region '" + regionId + "'";
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid flag value: " + e.getMessage());
        }
    }

    /** Add a member to a region. */
    public static String addMember(World w, String regionId, String playerName, String role) {
        RegionManager rm = getRM(w);
        ProtectedRegion r = rm.getRegion(regionId);
        if (r == null) throw new IllegalArgumentException("Region not found: " + regionId);

        // Only the role owner, ignoring case, targets the owner set; any other role, null
        // included, adds to members while the reply still echoes the given role.
        if ("owner".equalsIgnoreCase(role)) {
            r.getOwners().addPlayer(playerName);
        } else {
            r.getMembers().addPlayer(playerName);
        }
        try { rm.save(); } catch (Exception e) { throw new RuntimeException("Failed to save: " + e.getMessage()); }
        return "Added '" + playerName + "' as " + role + " to region '" + regionId + "'";
    }

    /** Remove a member from a region. */
    public static String removeMember(World w, String regionId, String playerName, String role) {
        RegionManager rm = getRM(w);
        ProtectedRegion r = rm.getRegion(regionId);
        if (r == null) throw new IllegalArgumentException("Region not found: " + regionId);

        // Role matching mirrors addMember: anything but owner removes the name from the member
        // set.
        if ("owner".equalsIgnoreCase(role)) {
            r.getOwners().removePlayer(playerName);
        } else {
            r.getMembers().removePlayer(playerName);
        }
        try { rm.save(); } catch (Exception e) { throw new RuntimeException("Failed to save: " + e.getMessage()); }
        return "Removed '" + playerName + "' as " + role + " from region '" + regionId + "'";
    }

    /** List members of a region. */
    public static String listMembers(World w, String regionId) {
        RegionManager rm = getRM(w);
        ProtectedRegion r = rm.getRegion(regionId);
        if (r == null) throw new IllegalArgumentException("Region not found: " + regionId);
        // Returns the members' players string as is, with no header or region id.
        return r.getMembers().toPlayersString();
    }

    /** List owners of a region. */
    public static String listOwners(World w, String regionId) {
        RegionManager rm = getRM(w);
        ProtectedRegion r = rm.getRegion(regionId);
        if (r == null) throw new IllegalArgumentException("Region not found: " + regionId);
        return r.getOwners().toPlayersString();
    }
}
