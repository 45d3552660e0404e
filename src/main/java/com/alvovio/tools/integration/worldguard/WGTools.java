/*
 * Exposes WorldGuard region management as tools that return strings: listing, inspecting, creating
 * and deleting regions, setting flags, and editing or listing members and owners. Every method
 * follows one order. It checks a permission node in the config, throwing IllegalStateException
 * when it is absent, and returns a message if WorldGuard is not installed. The mutating methods
 * then call requireConfirm. Finally the world is resolved and WorldGuard is used inside a task
 * scheduled through SchedulerHelper, while the caller blocks up to 30 seconds on a future. Some
 * methods call the WorldGuard API directly; others delegate to WorldGuardHelper.
 */
package com.alvovio.tools.integration.worldguard;

import com.alvovio.SchedulerHelper;
import com.alvovio.integration.helpers.WorldGuardHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * WorldGuard integration tool handlers.
 *
 * <p>Covers region listing, creation, deletion, flag configuration,
 * membership, and member/owner listing via the WorldGuard API.
 */
public class WGTools extends BaseTools {

    public WGTools(ToolContext ctx) {
        super(ctx);
    }

    /**
     * List all regions in a world.
     */
    public String wgListRegions(String worldName) throws Exception {
        if (!ctx.getConfig().permissions().has("worldguard.list-regions"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";

        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // An empty world name selects the first world returned by Bukkit.getWorlds(), or
                // null when none is loaded. Any other name must match a loaded world, and a null
                // from either path leads to "Not found".
                World w = worldName.isEmpty()
                        ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0))
                        : Bukkit.getWorld(worldName);
                if (w == null) {
                    f.complete("Not found");
                    return;
                }
                // The Bukkit world is adapted to WorldEdit's world type because WorldGuard's
                // region container is looked up by that type.
                com.sk89q.worldedit.world.World weWorld = BukkitAdapter.adapt(w);
                RegionManager rm = WorldGuard.getInstance()
                        .getPlatform().getRegionContainer().get(weWorld);
                // A null manager means WorldGuard holds no region data for this world, and it is
                // reported the same way as a world with zero regions.
                if (rm == null) {
                    f.complete("No regions");
                    return;
                }
                // Region IDs are the map keys, sorted in natural string order and joined one per
                // line; an empty map yields an empty string, which becomes "No regions" below.
                String result = rm.getRegions().keySet().stream()
                        .sorted()
                        .collect(Collectors.joining("\n"));
                f.complete(result.isEmpty() ? "No regions" : result);
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        // Exceptions inside the task were already turned into "Error: " strings, so get throws
        // only on timeout or interruption; a timed-out task may still run afterwards.
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Get detailed information about a region.
     */
    public String wgGetRegionInfo(String worldName, String id) throws Exception {
        if (!ctx.getConfig().permissions().has("worldguard.get-region-info"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";

        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = worldName.isEmpty()
                        ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0))
                        : Bukkit.getWorld(worldName);
                if (w == null) {
                    f.complete("Not found");
                    return;
                }
                com.sk89q.worldedit.world.World weWorld = BukkitAdapter.adapt(w);
                RegionManager rm = WorldGuard.getInstance()
                        .getPlatform().getRegionContainer().get(weWorld);
                if (rm == null) {
                    f.complete("No regions");
                    return;
                }
                // The ID is passed to getRegion as given, and a miss yields "Region not found."
                // rather than an exception.
                ProtectedRegion region = rm.getRegion(id);
                if (region == null) {
                    f.complete("Region not found.");
                    return;
                }
                // Output is a header followed by one key=value line each for type, priority,
                // owners, members and flags, for example "=== spawn ===" then "type=..." on the
                // next line.
                StringBuilder sb = new StringBuilder("=== " + id + " ===\n");
                sb.append("type=").append(region.getType()).append("\n");
                sb.append("priority=").append(region.getPriority()).append("\n");
                sb.append("owners=").append(region.getOwners().toPlayersString()).append("\n");
                sb.append("members=").append(region.getMembers().toPlayersString()).append("\n");
                // Each flag is shown as its name, a colon and its value's string form, joined by
                // ", "; a region with no flags gives a bare "flags=" line.
                sb.append("flags=").append(region.getFlags().entrySet().stream()
                        .map(en -> en.getKey().getName() + ":" + en.getValue())
                        .collect(Collectors.joining(", "))).append("\n");
                f.complete(sb.toString());
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Create a cuboid region.
     */
    public String wgCreateRegion(String worldName, String id,
                                  int x1, int y1, int z1, int x2, int y2, int z2,
                                  boolean confirmDestructive) throws Exception {
        if (!ctx.getConfig().permissions().has("worldguard.create-region"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        // requireConfirm runs on the caller's thread before anything is scheduled, so an
        // unconfirmed create never reaches WorldGuard.
        requireConfirm(confirmDestructive, "wg_create_region");

        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = worldName.isEmpty()
                        ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0))
                        : Bukkit.getWorld(worldName);
                if (w == null) {
                    f.complete("Not found");
                    return;
                }
                com.sk89q.worldedit.world.World weWorld = BukkitAdapter.adapt(w);
                RegionManager rm = WorldGuard.getInstance()
                        .getPlatform().getRegionContainer().get(weWorld);
                // Unlike the read methods, a missing manager here is reported as an unavailable
                // container, since there is nowhere to add the region.
                if (rm == null) {
                    f.complete("Region container unavailable.");
                    return;
                }
                // An existing ID is rejected rather than replaced, so a second create with the
                // same ID leaves the first region untouched.
                if (rm.hasRegion(id)) {
                    f.complete("Region exists.");
                    return;
                }
                // Corners may be given in any order, because each axis takes the smaller value for
                // min and the larger for max. For example, (10,64,-5) and (0,70,5) give min
                // (0,64,-5) and max (10,70,5).
                BlockVector3 min = BlockVector3.at(
                        Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2));
                BlockVector3 max = BlockVector3.at(
                        Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
                ProtectedCuboidRegion region = new ProtectedCuboidRegion(id, min, max);
                // The new cuboid is registered with this world's manager under the ID that the
                // hasRegion check just found unused.
                rm.addRegion(region);
                f.complete("Created region: " + id);
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Delete a region.
     */
    public String wgDeleteRegion(String worldName, String id, boolean confirmDestructive) throws Exception {
        if (!ctx.getConfig().permissions().has("worldguard.delete-region"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        requireConfirm(confirmDestructive, "wg_delete_region");

        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = worldName.isEmpty()
                        ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0))
                        : Bukkit.getWorld(worldName);
                if (w == null) {
                    f.complete("Not found");
                    return;
                }
                com.sk89q.worldedit.world.World weWorld = BukkitAdapter.adapt(w);
                RegionManager rm = WorldGuard.getInstance()
                        .getPlatform().getRegionContainer().get(weWorld);
                if (rm == null) {
                    f.complete("Region container unavailable.");
                    return;
                }
                // Existence is checked first so an unknown ID returns a clear message and
                // removeRegion is only called for a region that is present.
                if (!rm.hasRegion(id)) {
                    f.complete("Region not found.");
                    return;
                }
                rm.removeRegion(id);
                f.complete("Deleted region: " + id);
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Set a WorldGuard flag.
     */
    public String wgSetFlag(String worldName, String regionId, String flagName,
                             String flagValue, boolean confirmDestructive) throws Exception {
        if (!ctx.getConfig().permissions().has("worldguard.set-flag"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        requireConfirm(confirmDestructive, "wg_set_flag");

        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Same world resolution as in the methods above, but a missing world is reported as
            // "World not found." and the region, flag name and value go to
            // WorldGuardHelper.setFlag as plain strings.
            World w = worldName.isEmpty()
                    ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0))
                    : Bukkit.getWorld(worldName);
            if (w == null) {
                f.complete("World not found.");
                return;
            }
            try {
                f.complete(WorldGuardHelper.setFlag(w, regionId, flagName, flagValue));
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Add a member (or owner) to a region.
     */
    public String wgAddMember(String worldName, String regionId, String playerName,
                               boolean isOwner, boolean confirmDestructive) throws Exception {
        if (!ctx.getConfig().permissions().has("worldguard.add-member"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        requireConfirm(confirmDestructive, "wg_add_member");

        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            World w = worldName.isEmpty()
                    ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0))
                    : Bukkit.getWorld(worldName);
            if (w == null) {
                f.complete("World not found.");
                return;
            }
            try {
                // The isOwner flag is turned into the role string "owner" or "member" that
                // WorldGuardHelper.addMember takes.
                f.complete(WorldGuardHelper.addMember(w, regionId, playerName, isOwner ? "owner" : "member"));
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Remove a member (or owner) from a region.
     */
    public String wgRemoveMember(String worldName, String regionId, String playerName,
                                  boolean isOwner, boolean confirmDestructive) throws Exception {
        if (!ctx.getConfig().permissions().has("worldguard.remove-member"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        requireConfirm(confirmDestructive, "wg_remove_member");

        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            World w = worldName.isEmpty()
                    ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0))
                    : Bukkit.getWorld(worldName);
            if (w == null) {
                f.complete("World not found.");
                return;
            }
            try {
                // Same role mapping as wgAddMember: isOwner true passes "owner", otherwise
                // "member".
                f.complete(WorldGuardHelper.removeMember(w, regionId, playerName, isOwner ? "owner" : "member"));
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * List members of a region.
     */
    public String wgListMembers(String worldName, String regionId) throws Exception {
        if (!ctx.getConfig().permissions().has("worldguard.list-members"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";

        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = worldName.isEmpty()
                        ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0))
                        : Bukkit.getWorld(worldName);
                if (w == null) {
                    f.complete("World not found.");
                    return;
                }
                // An empty helper result is shown as "none", for example "Members of region
                // 'spawn': none".
                String res = WorldGuardHelper.listMembers(w, regionId);
                f.complete("Members of region '" + regionId + "': "
                        + (res.isEmpty() ? "none" : res));
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * List owners of a region.
     */
    public String wgListOwners(String worldName, String regionId) throws Exception {
        if (!ctx.getConfig().permissions().has("worldguard.list-owners"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";

        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = worldName.isEmpty()
                        ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0))
                        : Bukkit.getWorld(worldName);
                if (w == null) {
                    f.complete("World not found.");
                    return;
                }
                // Mirrors wgListMembers but asks WorldGuardHelper for owners; an empty result
                // likewise becomes "none".
                String res = WorldGuardHelper.listOwners(w, regionId);
                f.complete("Owners of region '" + regionId + "': "
                        + (res.isEmpty() ? "none" : res));
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

}
