/*
 * Exposes the server's plugin integrations as string-returning tool methods: WorldGuard,
 * LuckPerms, Vault chat, Oraxen, Citizens, holograms, NBT, PlaceholderAPI, CoreProtect, Skript,
 * several console-command plugins and nametags, plus a raw JDBC query tool. Most methods follow
 * one sequence. They check a config flag and throw IllegalStateException when it is off, return a
 * plain message when the backing plugin is absent, call requireConfirm for changing actions, then
 * hand the work to SchedulerHelper and block on a CompletableFuture for up to 30 seconds. Inside
 * the task, most tools complete the future with a message or an "Error: ..." string, while the
 * Citizens, hologram and NBT tools complete it exceptionally, so the failure surfaces from get.
 * The Oraxen authoring tools and the Skript listing, reading, creating and deleting tools work on
 * YAML and script files below the server root on the calling thread. The Skript runtime tools
 * reach Skript classes through reflection.
 */
package com.alvovio.tools;

import com.alvovio.CitizensHelper;
import com.alvovio.CoreProtectHelper;
import com.alvovio.HologramHelper;
import com.alvovio.LuckPermsHelper;
import com.alvovio.NbtHelper;
import com.alvovio.SchedulerHelper;
import com.alvovio.UnlimitedNameTagsHelper;
import com.alvovio.VaultHelper;
import com.alvovio.WorldGuardHelper;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import io.th0rgal.oraxen.api.OraxenItems;
import io.th0rgal.oraxen.items.ItemBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Each public method is one tool. The ctx inherited from BaseTools supplies the config flags, the
 * plugin handle with its has... presence checks, and the server root that every file path below is
 * resolved against.
 */
public class IntegrationTools extends BaseTools {

    /**
     * Only forwards the context to BaseTools. The class declares no fields of its own, so every
     * call reads the current config and plugin state through ctx.
     */
    public IntegrationTools(ToolContext ctx) { super(ctx); }

    // ═══════════════════════════════════════════════════════════════
    //  WORLDGUARD
    // ═══════════════════════════════════════════════════════════════

    public String wgListRegions(String worldName) throws Exception {
        // The config check comes first and throws, so a disabled tool fails even when WorldGuard
        // is missing. The presence check after it returns a message instead of throwing.
        if (!ctx.getConfig().canWgListRegions()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        // The future carries the result from the scheduled task back to this caller thread.
        CompletableFuture<String> f = new CompletableFuture<>();
        // The world and region lookups run inside the task handed to SchedulerHelper.runTask.
        // Every path through the lambda, including the catch, completes f.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // An empty name selects the first entry of Bukkit.getWorlds(). With no worlds
                // loaded that gives null, which reports "Not found". A null worldName throws here
                // and is caught below as an "Error: ..." result.
                World w = worldName.isEmpty() ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0)) : Bukkit.getWorld(worldName);
                if (w == null) { f.complete("Not found"); return; }
                com.sk89q.worldedit.world.World weWorld = BukkitAdapter.adapt(w);
                // The region manager is looked up per WorldEdit world via BukkitAdapter. A null
                // manager means regions are unavailable for that world.
                RegionManager rm = WorldGuard.getInstance().getPlatform().getRegionContainer().get(weWorld);
                if (rm == null) { f.complete("No regions"); return; }
                // Region ids are sorted alphabetically and joined one per line. For example,
                // regions spawn and arena give "arena\nspawn". An empty world yields "" and
                // becomes "No regions".
                String r = rm.getRegions().keySet().stream().sorted().collect(Collectors.joining("\n"));
                f.complete(r.isEmpty() ? "No regions" : r);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        // Blocks the caller for up to 30 seconds. If the task has not completed f by then, get
        // throws TimeoutException. Interruption throws InterruptedException instead.
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Reports one region as key=value lines under a "=== id ===" header: its type, priority,
     * owners, members, and flags as name:value pairs joined by commas.
     */
    public String wgGetRegionInfo(String worldName, String id) throws Exception {
        if (!ctx.getConfig().canWgGetRegionInfo()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = worldName.isEmpty() ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0)) : Bukkit.getWorld(worldName);
                if (w == null) { f.complete("Not found"); return; }
                com.sk89q.worldedit.world.World weWorld = BukkitAdapter.adapt(w);
                RegionManager rm = WorldGuard.getInstance().getPlatform().getRegionContainer().get(weWorld);
                if (rm == null) { f.complete("No regions"); return; }
                // getRegion returns null for an unknown id, which is reported as "Region not
                // found." rather than as an error.
                ProtectedRegion rg = rm.getRegion(id);
                if (rg == null) { f.complete("Region not found."); return; }
                StringBuilder sb = new StringBuilder("=== " + id + " ===\n");
                sb.append("type=").append(rg.getType()).append("\n");
                sb.append("priority=").append(rg.getPriority()).append("\n");
                sb.append("owners=").append(rg.getOwners().toPlayersString()).append("\n");
                sb.append("members=").append(rg.getMembers().toPlayersString()).append("\n");
                // Only flags set on the region appear. A region with no flags prints "flags="
                // followed directly by the newline.
                sb.append("flags=").append(rg.getFlags().entrySet().stream()
                    .map(e -> e.getKey().getName() + ":" + e.getValue())
                    .collect(Collectors.joining(", "))).append("\n");
                f.complete(sb.toString());
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Creates a cuboid region from two opposite corners, which may be given in any order.
     */
    public String wgCreateRegion(String worldName, String id, int x1, int y1, int z1, int x2, int y2, int z2, boolean confirm) throws Exception {
        if (!ctx.getConfig().canWgCreateRegion()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        // requireConfirm runs on the caller thread after the config and presence checks, before
        // anything is scheduled.
        requireConfirm(confirm, "wg_create_region");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = worldName.isEmpty() ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0)) : Bukkit.getWorld(worldName);
                if (w == null) { f.complete("Not found"); return; }
                com.sk89q.worldedit.world.World weWorld = BukkitAdapter.adapt(w);
                RegionManager rm = WorldGuard.getInstance().getPlatform().getRegionContainer().get(weWorld);
                if (rm == null) { f.complete("Region container unavailable."); return; }
                // An existing id is not replaced. The call ends with "Region exists." and leaves
                // that region unchanged.
                if (rm.hasRegion(id)) { f.complete("Region exists."); return; }
                // Corners are normalised per axis. For example, (10,64,-5) and (0,70,5) give min
                // (0,64,-5) and max (10,70,5), so the cuboid is the same whichever corner comes
                // first.
                BlockVector3 min = BlockVector3.at(Math.min(x1,x2), Math.min(y1,y2), Math.min(z1,z2));
                BlockVector3 max = BlockVector3.at(Math.max(x1,x2), Math.max(y1,y2), Math.max(z1,z2));
                ProtectedCuboidRegion rg = new ProtectedCuboidRegion(id, min, max);
                rm.addRegion(rg);
                f.complete("Created region: " + id);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Removes a region by id after confirmation. An unknown id reports "Region not found." and
     * removeRegion is never called.
     */
    public String wgDeleteRegion(String worldName, String id, boolean confirm) throws Exception {
        if (!ctx.getConfig().canWgDeleteRegion()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        requireConfirm(confirm, "wg_delete_region");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = worldName.isEmpty() ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0)) : Bukkit.getWorld(worldName);
                if (w == null) { f.complete("Not found"); return; }
                com.sk89q.worldedit.world.World weWorld = BukkitAdapter.adapt(w);
                RegionManager rm = WorldGuard.getInstance().getPlatform().getRegionContainer().get(weWorld);
                if (rm == null) { f.complete("Region container unavailable."); return; }
                if (!rm.hasRegion(id)) { f.complete("Region not found."); return; }
                rm.removeRegion(id);
                f.complete("Deleted region: " + id);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Hands flag parsing and application to WorldGuardHelper.setFlag along with the resolved
     * Bukkit world. The helper's returned string is the result.
     */
    public String wgSetFlag(String worldName, String id, String flagName, String flagValue, boolean confirm) throws Exception {
        if (!ctx.getConfig().canWgSetFlag()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        requireConfirm(confirm, "wg_set_flag");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // A missing world here reports "World not found." rather than the "Not found" text
            // used by the list, info, create and delete tools.
            World w = worldName.isEmpty() ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0)) : Bukkit.getWorld(worldName);
            if (w == null) { f.complete("World not found."); return; }
            // Any exception from the helper becomes an "Error: ..." string, so callers receive a
            // result instead of an exception.
            try { f.complete(WorldGuardHelper.setFlag(w, id, flagName, flagValue)); } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * The owner flag picks the role string handed to WorldGuardHelper: true gives "owner", false
     * gives "member".
     */
    public String wgAddMember(String worldName, String id, String playerName, boolean owner, boolean confirm) throws Exception {
        if (!ctx.getConfig().canWgAddMember()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        requireConfirm(confirm, "wg_add_member");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            World w = worldName.isEmpty() ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0)) : Bukkit.getWorld(worldName);
            if (w == null) { f.complete("World not found."); return; }
            try { f.complete(WorldGuardHelper.addMember(w, id, playerName, owner ? "owner" : "member")); } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Mirrors wgAddMember, passing the same "owner"/"member" role string to
     * WorldGuardHelper.removeMember.
     */
    public String wgRemoveMember(String worldName, String id, String playerName, boolean owner, boolean confirm) throws Exception {
        if (!ctx.getConfig().canWgRemoveMember()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        requireConfirm(confirm, "wg_remove_member");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            World w = worldName.isEmpty() ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0)) : Bukkit.getWorld(worldName);
            if (w == null) { f.complete("World not found."); return; }
            try { f.complete(WorldGuardHelper.removeMember(w, id, playerName, owner ? "owner" : "member")); } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  LUCKPERMS
    // ═══════════════════════════════════════════════════════════════

    public String lpListGroups() throws Exception {
        if (!ctx.getConfig().canLpListGroups()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms()) return "LuckPerms not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                LuckPerms lp = LuckPermsProvider.get();
                // Only groups already loaded in the group manager are listed. A group without a
                // weight prints 0. For example, the output might read "admin (weight=100)" on one
                // line and "default (weight=0)" on the next.
                String res = lp.getGroupManager().getLoadedGroups().stream()
                    .map(g -> g.getName() + " (weight=" + g.getWeight().orElse(0) + ")")
                    .collect(Collectors.joining("\n"));
                f.complete(res.isEmpty() ? "No groups" : res);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Lists the group names a player inherits, read from the user's inheritance nodes.
     */
    public String lpGetPlayerGroups(String playerName) throws Exception {
        if (!ctx.getConfig().canLpGetPlayerGroups()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms()) return "LuckPerms not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        // Scheduled with runTaskAsynchronously rather than runTask. The join() below waits inside
        // that task until the user has been loaded.
        SchedulerHelper.runTaskAsynchronously(ctx.getPlugin(), () -> {
            try {
                LuckPerms lp = LuckPermsProvider.get();
                // getUser finds only users already loaded by LuckPerms. A null result falls
                // through to loading by UUID.
                User u = lp.getUserManager().getUser(playerName);
                if (u == null) {
                    // The UUID comes from Bukkit's offline-player lookup by name, so the load uses
                    // whichever UUID Bukkit returns for that name.
                    UUID uuid = Bukkit.getOfflinePlayer(playerName).getUniqueId();
                    u = lp.getUserManager().loadUser(uuid, playerName).join();
                }
                if (u == null) { f.complete("Player not found."); return; }
                // Only inheritance nodes are kept; permission and other node types are filtered
                // out. Group names are joined with ", ", for example "vip, builder".
                String res = u.getNodes().stream()
                    .filter(NodeType.INHERITANCE::matches)
                    .map(n -> ((InheritanceNode) n).getGroupName())
                    .collect(Collectors.joining(", "));
                // A user with no inheritance nodes yields the literal "default" rather than an
                // empty string.
                f.complete(res.isEmpty() ? "default" : res);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Resolves the player's UUID inside the scheduled task. The group change itself is done by
     * LuckPermsHelper.setPlayerGroup, whose message becomes the result.
     */
    public String lpSetPlayerGroup(String playerName, String group, boolean confirm) throws Exception {
        if (!ctx.getConfig().canLpSetPlayerGroup()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms()) return "LuckPerms not installed.";
        requireConfirm(confirm, "lp_set_player_group");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                UUID uuid = Bukkit.getOfflinePlayer(playerName).getUniqueId();
                f.complete(LuckPermsHelper.setPlayerGroup(playerName, group, uuid));
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String lpAddPermission(String target, String targetType, String perm, boolean confirm) throws Exception {
        if (!ctx.getConfig().canLpAddPermission()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms()) return "LuckPerms not installed.";
        requireConfirm(confirm, "lp_add_permission");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // A UUID is looked up only when targetType equals "player", ignoring case. For any
                // other type, null is passed to the helper along with the target name.
                UUID uuid = "player".equalsIgnoreCase(targetType) ? Bukkit.getOfflinePlayer(target).getUniqueId() : null;
                f.complete(LuckPermsHelper.addPermission(target, targetType, perm, uuid));
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Same target handling as lpAddPermission, delegated to LuckPermsHelper.removePermission.
     */
    public String lpRemovePermission(String target, String targetType, String perm, boolean confirm) throws Exception {
        if (!ctx.getConfig().canLpRemovePermission()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms()) return "LuckPerms not installed.";
        requireConfirm(confirm, "lp_remove_permission");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                UUID uuid = "player".equalsIgnoreCase(targetType) ? Bukkit.getOfflinePlayer(target).getUniqueId() : null;
                f.complete(LuckPermsHelper.removePermission(target, targetType, perm, uuid));
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String lpCheckPermission(String playerName, String perm) throws Exception {
        if (!ctx.getConfig().canLpCheckPermission()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms()) return "LuckPerms not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // Bukkit.getPlayer matches online players only. An offline player reports "Player
                // not online." rather than a stored permission value.
                Player p = Bukkit.getPlayer(playerName);
                // hasPermission gives the player's effective value through Bukkit, returned as the
                // text "true" or "false".
                if (p != null) { f.complete(String.valueOf(p.hasPermission(perm))); }
                else { f.complete("Player not online."); }
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  VAULT (Chat Prefix)
    // ═══════════════════════════════════════════════════════════════

    public String vaultGetPrefix(String playerName) throws Exception {
        if (!ctx.getConfig().canVaultGetPrefix()) throw new IllegalStateException("Disabled.");
        // The Vault chat provider is fetched as a plain Object on the caller thread. A null
        // provider ends the call before anything is scheduled.
        Object vc = ctx.getPlugin().getVaultChat();
        if (vc == null) return "Vault chat not available.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Player p = Bukkit.getPlayer(playerName);
                if (p == null) { f.complete("Not found."); return; }
                // The provider object is passed on untyped; VaultHelper does the work and its
                // string is the result.
                f.complete(VaultHelper.getPrefix(vc, p));
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Works only for online players, like vaultGetPrefix. type and value go unchanged to
     * VaultHelper.setPrefix.
     */
    public String vaultSetPrefix(String playerName, String type, String value, boolean confirm) throws Exception {
        if (!ctx.getConfig().canVaultSetPrefix()) throw new IllegalStateException("Disabled.");
        Object vc = ctx.getPlugin().getVaultChat();
        if (vc == null) return "Vault chat not available.";
        // Confirmation is checked after the provider lookup. A server without Vault chat therefore
        // returns its message even when confirm is false.
        requireConfirm(confirm, "vault_set_prefix");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Player p = Bukkit.getPlayer(playerName);
                if (p == null) { f.complete("Not found."); return; }
                f.complete(VaultHelper.setPrefix(vc, p, type, value));
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  ORAXEN
    // ═══════════════════════════════════════════════════════════════

    public String oraxenListItems() throws Exception {
        if (!ctx.getConfig().canOraxenListItems()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasOraxen()) return "Oraxen not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // Item ids come from OraxenItems.getItemNames. A null or empty array both report
                // "No items".
                String[] names = OraxenItems.getItemNames();
                if (names == null || names.length == 0) { f.complete("No items"); return; }
                // Ids are sorted and joined one per line.
                String res = Arrays.stream(names).sorted().collect(Collectors.joining("\n"));
                f.complete(res);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String oraxenGetItemInfo(String id) throws Exception {
        if (!ctx.getConfig().canOraxenGetItemInfo()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasOraxen()) return "Oraxen not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                ItemBuilder ib = OraxenItems.getItemById(id);
                if (ib == null) { f.complete("Not found."); return; }
                // build() turns the registered definition into an ItemStack, whose type and meta
                // are then reported.
                ItemStack it = ib.build();
                StringBuilder sb = new StringBuilder("=== " + id + " ===\n");
                sb.append("material=").append(it.getType()).append("\n");
                if (it.hasItemMeta()) {
                    ItemMeta im = it.getItemMeta();
                    // Each optional meta field is printed only when present. An item with meta but
                    // no name, lore or model data shows only material= and enchants=, and an item
                    // without meta shows only material=.
                    if (im.hasDisplayName()) sb.append("name=").append(im.getDisplayName()).append("\n");
                    // Lore lines are joined with "|", the same separator the create tools split
                    // lore on.
                    if (im.hasLore()) sb.append("lore=").append(String.join("|", im.getLore())).append("\n");
                    if (im.hasCustomModelData()) sb.append("cmd=").append(im.getCustomModelData()).append("\n");
                    // Enchantments print as name:level pairs joined by commas, using
                    // Enchantment.getName() for the name.
                    sb.append("enchants=").append(im.getEnchants().entrySet().stream().map(e -> e.getKey().getName()+":"+e.getValue()).collect(Collectors.joining(","))).append("\n");
                }
                f.complete(sb.toString());
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String oraxenGiveItem(String playerName, String id, int amount) throws Exception {
        if (!ctx.getConfig().canOraxenGiveItem()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasOraxen()) return "Oraxen not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Player p = Bukkit.getPlayer(playerName);
                if (p == null) { f.complete("Player not found."); return; }
                ItemBuilder ib = OraxenItems.getItemById(id);
                if (ib == null) { f.complete("Item not found."); return; }
                ItemStack it = ib.build();
                // The amount is clamped into 1..64, so one stack is given per call. For example, 0
                // becomes 1 and 200 becomes 64.
                it.setAmount(Math.max(1, Math.min(amount, 64)));
                // The stack goes into the online player's inventory, and the message repeats the
                // clamped amount.
                p.getInventory().addItem(it);
                f.complete("Gave " + it.getAmount() + "x " + id + " to " + playerName);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ── Oraxen YAML file generation ───────────────────────────────
    // Writes to plugins/Oraxen/items/ and plugins/Oraxen/recipes/
    // Changes take effect after /o reload

    public String oraxenCreateItem(String id, String mat, String name, String lore, String ench, int dur, int cmd, boolean confirm) throws Exception {
        // Writes or updates one item definition under key id in the item file resolved below.
        if (!ctx.getConfig().canOraxenCreateItem()) throw new IllegalStateException("Disabled.");
        // Confirmation is checked before the Oraxen presence check here, the reverse of the order
        // in the Vault tools.
        requireConfirm(confirm, "oraxen_create_item");
        if (!ctx.getPlugin().hasOraxen()) return "Oraxen not installed.";
        Path p = ctx.getServerRoot().resolve("plugins/Oraxen/items/alvovio.yml");
        // An existing file is loaded first and written back whole, so other items in it survive.
        // Keys of this id that are not set in this call keep their earlier values.
        YamlConfiguration yml = Files.exists(p) ? YamlConfiguration.loadConfiguration(p.toFile()) : new YamlConfiguration();
        // The material is upper-cased and defaults to PAPER when null or empty.
        String matUpper = (mat != null && !mat.isEmpty()) ? mat.toUpperCase() : "PAPER";
        yml.set(id + ".displayname", name);
        yml.set(id + ".material", matUpper);
        // Lore splits on "|" into a list, so "Sharp|Old" gives two lines. Empty lore writes no
        // key.
        if (lore != null && !lore.isEmpty()) yml.set(id + ".lore", Arrays.asList(lore.split("\\|")));
        // An empty enchantment string is treated like null, so no Enchantments section is written.
        ench = (ench != null && !ench.isEmpty()) ? ench : null;
        if (ench != null) {
            for (String e : ench.split(",")) {
                // Each comma-separated entry must be name:level. For example,
                // "sharpness:5,unbreaking:3" writes Enchantments.sharpness=5 and
                // Enchantments.unbreaking=3. Entries without exactly one colon are skipped. A
                // non-numeric level throws NumberFormatException before the file is saved.
                String[] kv = e.split(":");
                if (kv.length == 2) yml.set(id + ".Enchantments." + kv[0], Integer.parseInt(kv[1]));
            }
        }
        // Nothing reaches the disk until this save, so any earlier exception leaves the file
        // unchanged.
        yml.save(p.toFile());
        return "Created item " + id + " in Oraxen/items/alvovio.yml. Use /o reload to apply.";
    }

    /**
     * Shares the canOraxenCreateItem flag with the single-item tool and writes four leather pieces
     * into the armor file.
     */
    public String oraxenCreateArmor(String setId, String name, String color, String lore, String ench, int dur, int cmdStart, boolean confirm) throws Exception {
        if (!ctx.getConfig().canOraxenCreateItem()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "oraxen_create_armor");
        if (!ctx.getPlugin().hasOraxen()) return "Oraxen not installed.";
        Path p = ctx.getServerRoot().resolve("plugins/Oraxen/items/alvovio_armor.yml");
        YamlConfiguration yml = Files.exists(p) ? YamlConfiguration.loadConfiguration(p.toFile()) : new YamlConfiguration();
        // The two arrays are parallel: index i pairs a piece suffix with its leather material.
        String[] pts = {"helmet", "chestplate", "leggings", "boots"};
        String[] mats = {"LEATHER_HELMET", "LEATHER_CHESTPLATE", "LEATHER_LEGGINGS", "LEATHER_BOOTS"};
        for (int i = 0; i < 4; i++) {
            // Ids are setId plus the piece. For example, "ruby" gives ruby_helmet,
            // ruby_chestplate, ruby_leggings and ruby_boots.
            String id = setId + "_" + pts[i];
            // The piece name is capitalised for the display name, so "Ruby" with helmet gives
            // "Ruby Helmet".
            yml.set(id + ".displayname", name + " " + pts[i].substring(0,1).toUpperCase() + pts[i].substring(1));
            yml.set(id + ".material", mats[i]);
            if (color != null && !color.isEmpty()) yml.set(id + ".color", color);
            if (lore != null && !lore.isEmpty()) yml.set(id + ".lore", Arrays.asList(lore.split("\\|")));
            // Durability is written only when positive; zero or less leaves max_damage out.
            if (dur > 0) yml.set(id + ".Components.max_damage", dur);
            // Model data counts up from cmdStart by piece index. For example, 1000 gives 1000 for
            // the helmet through 1003 for the boots. cmdStart of 0 or less writes none.
            if (cmdStart > 0) yml.set(id + ".Pack.custom_model_data", cmdStart + i);
            if (ench != null && !ench.isEmpty()) {
                for (String e : ench.split(",")) {
                    String[] kv = e.split(":");
                    // Uses the same name:level parsing as oraxenCreateItem, applied to each piece,
                    // so a bad level aborts before any piece is saved.
                    if (kv.length == 2) yml.set(id + ".Enchantments." + kv[0], Integer.parseInt(kv[1]));
                }
            }
        }
        yml.save(p.toFile());
        return "Created armor set " + setId + " in Oraxen/items/alvovio_armor.yml. Use /o reload to apply.";
    }

    /**
     * Defines a note-block based custom block, with custom_variation always set, in the blocks
     * file.
     */
    public String oraxenCreateBlock(String id, String name, double hardness, String dropItem, int dropAmount, int lightLevel, int cmd, String bestTool, String lore, boolean confirm) throws Exception {
        if (!ctx.getConfig().canOraxenCreateItem()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "oraxen_create_block");
        if (!ctx.getPlugin().hasOraxen()) return "Oraxen not installed.";
        Path p = ctx.getServerRoot().resolve("plugins/Oraxen/items/alvovio_blocks.yml");
        YamlConfiguration yml = Files.exists(p) ? YamlConfiguration.loadConfiguration(p.toFile()) : new YamlConfiguration();
        yml.set(id + ".displayname", name);
        yml.set(id + ".material", "NOTE_BLOCK");
        yml.set(id + ".Mechanics.noteblock.custom_variation", true);
        // Hardness, luminance and model data are written only when positive.
        if (hardness > 0) yml.set(id + ".Mechanics.noteblock.hardness", hardness);
        if (lightLevel > 0) yml.set(id + ".Mechanics.noteblock.luminance", lightLevel);
        if (cmd > 0) yml.set(id + ".Pack.custom_model_data", cmd);
        if (lore != null && !lore.isEmpty()) yml.set(id + ".lore", Arrays.asList(lore.split("\\|")));
        if (dropItem != null && !dropItem.isEmpty()) {
            // The drop is written as a single loot entry under the section key "0", with
            // probability fixed at 1.0 and the given amount. It is written only when dropItem is
            // non-empty.
            yml.set(id + ".Mechanics.noteblock.drop.loots.0.oraxen_item", dropItem);
            yml.set(id + ".Mechanics.noteblock.drop.loots.0.probability", 1.0);
            yml.set(id + ".Mechanics.noteblock.drop.loots.0.amount", dropAmount);
        }
        if (bestTool != null && !bestTool.isEmpty()) {
            // The best tool is upper-cased into break_tools under key "0". An empty value leaves
            // it out.
            yml.set(id + ".Mechanics.noteblock.break_tools.0.type", bestTool.toUpperCase());
        }
        yml.save(p.toFile());
        return "Created block " + id + " in Oraxen/items/alvovio_blocks.yml. Use /o reload to apply.";
    }

    public String oraxenCreateFurniture(String id, String name, String mat, boolean barrier, boolean rotatable, boolean dropSelf, int lightLevel, int cmd, String lore, boolean confirm) throws Exception {
        if (!ctx.getConfig().canOraxenCreateItem()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "oraxen_create_furniture");
        if (!ctx.getPlugin().hasOraxen()) return "Oraxen not installed.";
        Path p = ctx.getServerRoot().resolve("plugins/Oraxen/items/alvovio_furniture.yml");
        YamlConfiguration yml = Files.exists(p) ? YamlConfiguration.loadConfiguration(p.toFile()) : new YamlConfiguration();
        yml.set(id + ".displayname", name);
        // The material defaults to PAPER when null or empty, as for plain items.
        yml.set(id + ".material", (mat != null && !mat.isEmpty()) ? mat.toUpperCase() : "PAPER");
        // barrier and rotatable are always written, true or false. drop_self is written only when
        // true.
        yml.set(id + ".Mechanics.furniture.barrier", barrier);
        yml.set(id + ".Mechanics.furniture.rotatable", rotatable);
        if (dropSelf) yml.set(id + ".Mechanics.furniture.drop_self", true);
        if (lightLevel > 0) yml.set(id + ".Mechanics.furniture.light_level", lightLevel);
        if (cmd > 0) yml.set(id + ".Pack.custom_model_data", cmd);
        if (lore != null && !lore.isEmpty()) yml.set(id + ".lore", Arrays.asList(lore.split("\\|")));
        yml.save(p.toFile());
        return "Created furniture " + id + " in Oraxen/items/alvovio_furniture.yml. Use /o reload to apply.";
    }

    public String oraxenCreateRecipe(String id, String type, String pattern, String ingredients, int amount, int cookTime, int exp, boolean confirm) throws Exception {
        if (!ctx.getConfig().canOraxenCreateItem()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "oraxen_create_recipe");
        if (!ctx.getPlugin().hasOraxen()) return "Oraxen not installed.";
        Path p = ctx.getServerRoot().resolve("plugins/Oraxen/recipes/alvovio_recipes.yml");
        YamlConfiguration yml = Files.exists(p) ? YamlConfiguration.loadConfiguration(p.toFile()) : new YamlConfiguration();
        // Recipes are keyed id + "_recipe", for example ruby_sword_recipe. The result is always
        // the Oraxen item id itself.
        String k = id + "_recipe";
        if (type.equalsIgnoreCase("shaped")) {
            yml.set(k + ".type", "shaped");
            yml.set(k + ".result.oraxen_item", id);
            // The result amount is written only above 1, so 1 or less leaves the key out.
            if (amount > 1) yml.set(k + ".result.amount", amount);
            // pattern holds the grid rows separated by commas, so "ABA,BCB,ABA" gives three shape
            // rows.
            yml.set(k + ".shape", Arrays.asList(pattern.split(",")));
            for (String i : ingredients.split(",")) {
                // Each ingredient is letter=item, for example "A=DIAMOND,B=oraxen:ruby". An
                // "oraxen:" prefix, 7 characters and removed by substring(7), marks an Oraxen
                // item; anything else is written as a vanilla item name. Entries without exactly
                // one "=" are ignored.
                String[] kv = i.split("=");
                if (kv.length == 2) {
                    if (kv[1].startsWith("oraxen:")) yml.set(k + ".ingredients." + kv[0] + ".oraxen_item", kv[1].substring(7));
                    else yml.set(k + ".ingredients." + kv[0] + ".minecraft_item", kv[1]);
                }
            }
        } else if (type.equalsIgnoreCase("shapeless")) {
            yml.set(k + ".type", "shapeless");
            yml.set(k + ".result.oraxen_item", id);
            if (amount > 1) yml.set(k + ".result.amount", amount);
            // Shapeless ingredients become a list of one-key maps, one per comma entry. For
            // example, "oraxen:ruby,STICK" gives [{oraxen_item: ruby}, {minecraft_item: STICK}].
            List<Map<String, String>> il = new ArrayList<>();
            for (String i : ingredients.split(",")) {
                Map<String, String> m = new HashMap<>();
                if (i.startsWith("oraxen:")) m.put("oraxen_item", i.substring(7));
                else m.put("minecraft_item", i);
                il.add(m);
            }
            yml.set(k + ".ingredients", il);
        } else if (type.equalsIgnoreCase("furnace")) {
            yml.set(k + ".type", "furnace");
            yml.set(k + ".result.oraxen_item", id);
            if (amount > 1) yml.set(k + ".result.amount", amount);
            // Furnace recipes take the whole ingredients string as one item, with the same
            // "oraxen:" prefix rule.
            if (ingredients.startsWith("oraxen:")) yml.set(k + ".ingredient.oraxen_item", ingredients.substring(7));
            else yml.set(k + ".ingredient.minecraft_item", ingredients);
            // experience and cooking_time are written as given, including zero.
            yml.set(k + ".experience", exp);
            yml.set(k + ".cooking_time", cookTime);
        } else {
            // An unknown type throws before save, so the recipes file is left untouched.
            throw new IllegalArgumentException("Unknown recipe type: " + type);
        }
        yml.save(p.toFile());
        return "Created recipe for " + id + " in Oraxen/recipes/alvovio_recipes.yml. Use /o reload to apply.";
    }

    public String oraxenDeleteItem(String id, boolean confirm) throws Exception {
        if (!ctx.getConfig().canOraxenDeleteItem()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "oraxen_delete_item");
        if (!ctx.getPlugin().hasOraxen()) return "Oraxen not installed.";
        // Scans the five files the create tools write to, each relative to the Oraxen plugin
        // folder.
        String[] fs = {"items/alvovio.yml", "items/alvovio_armor.yml", "items/alvovio_blocks.yml", "items/alvovio_furniture.yml", "recipes/alvovio_recipes.yml"};
        boolean del = false;
        for (String f : fs) {
            Path p = ctx.getServerRoot().resolve("plugins/Oraxen/" + f);
            if (Files.exists(p)) {
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(p.toFile());
                // Setting a path to null removes it, and the file is saved right after each
                // removal. Both the item key and its "_recipe" key are removed wherever found, so
                // one call can clear an item and its recipe from different files.
                if (yml.contains(id)) { yml.set(id, null); yml.save(p.toFile()); del = true; }
                if (yml.contains(id + "_recipe")) { yml.set(id + "_recipe", null); yml.save(p.toFile()); del = true; }
            }
        }
        // del turns true if any file held either key. Files that do not exist are skipped.
        return del ? "Deleted " + id + " from AlvoVio Oraxen files. Use /o reload." : "Item " + id + " not found in AlvoVio Oraxen files.";
    }


    /**
     * Runs one SQL statement against the JDBC URL the caller passes, opening a new connection on
     * each call.
     */
    public String queryDatabase(String jdbcUrl, String query, boolean confirm) throws Exception {
        if (!ctx.getConfig().canQueryDatabase()) throw new IllegalStateException("Database querying is disabled.");
        // Reads are recognised when the trimmed, upper-cased text starts with SELECT, SHOW or
        // DESCRIBE; everything else needs confirmation first. For example, "  select 1" counts as
        // a read, while "WITH x AS ..." does not.
        if (!query.trim().toUpperCase().startsWith("SELECT") && !query.trim().toUpperCase().startsWith("SHOW") && !query.trim().toUpperCase().startsWith("DESCRIBE")) {
            requireConfirm(confirm, "query_database (non-SELECT)");
        }
        // The connection and statement are closed by try-with-resources on every return path,
        // including exceptions.
        try (Connection conn = DriverManager.getConnection(jdbcUrl); Statement stmt = conn.createStatement()) {
            // The same prefix test picks executeQuery for reads and executeUpdate for everything
            // else.
            if (query.trim().toUpperCase().startsWith("SELECT") || query.trim().toUpperCase().startsWith("SHOW") || query.trim().toUpperCase().startsWith("DESCRIBE")) {
                try (ResultSet rs = stmt.executeQuery(query)) {
                    ResultSetMetaData md = rs.getMetaData();
                    int cols = md.getColumnCount();
                    List<String> h = new ArrayList<>();
                    // JDBC columns are 1-based, so header names are read from 1 through the column
                    // count.
                    for (int i=1; i<=cols; i++) h.add(md.getColumnName(i));
                    StringBuilder sb = new StringBuilder(String.join("\t", h)).append("\n");
                    int rc;
                    // The loop writes at most 100 data rows, each tab-separated. SQL NULL prints
                    // as "null" via String.valueOf.
                    for (rc = 0; rs.next() && rc < 100; rc++) {
                        List<String> r = new ArrayList<>();
                        for (int i=1; i<=cols; i++) r.add(String.valueOf(rs.getObject(i)));
                        sb.append(String.join("\t", r)).append("\n");
                    }
                    // Once rc reaches 100, one further next() decides whether the truncation note
                    // is appended.
                    if (rc == 100 && rs.next()) sb.append("... (limited to 100 rows)");
                    return sb.toString();
                }
            } else {
                // executeUpdate returns the update count, so an UPDATE touching 3 rows reports
                // "Rows affected: 3".
                int r = stmt.executeUpdate(query);
                return "Executed successfully. Rows affected: " + r;
            }
        }
    }

    /**
     * Dispatches pack generation from the console and completes at once. The result only says the
     * command was sent; its progress shows in the server log.
     */
    public String oraxenPackGenerate() throws Exception {
        if (!ctx.getConfig().canOraxenGiveItem()) throw new IllegalStateException("Disabled."); // Re-using giveItem as proxy for enabled
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "oraxen pack generate");
            f.complete("Dispatched 'oraxen pack generate' to console. Check server logs!");
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String oraxenSendPack(String player) throws Exception {
        if (!ctx.getConfig().canOraxenGiveItem()) throw new IllegalStateException("Disabled.");
        // getPlayerExact needs the exact name and runs on the caller thread. An offline player
        // throws IllegalArgumentException instead of returning a message.
        Player p = Bukkit.getPlayerExact(player);
        if (p == null) throw new IllegalArgumentException("Player not online.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // The name is placed into the console command exactly as given.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "oraxen pack send " + player);
            f.complete("Dispatched 'oraxen pack send'.");
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  CITIZENS
    // ═══════════════════════════════════════════════════════════════

    public String createNpc(String name, String skin, String worldName, int x, int y, int z) throws Exception {
        // Citizens tools complete the future exceptionally on failure. f.get then throws
        // ExecutionException wrapping the helper's exception instead of returning an "Error:"
        // string.
        if (!ctx.getConfig().canManageNpcs()) throw new IllegalStateException("Disabled.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // resolveWorld comes from BaseTools. A null world gives a plain message, not an
                // exception.
                World w = resolveWorld(worldName);
                if (w == null) { f.complete("World not found."); return; }
                // Block coordinates go straight to CitizensHelper with the resolved world.
                f.complete(CitizensHelper.createNpc(name, skin, w, x, y, z));
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Deletes by numeric NPC id; CitizensHelper's message is the result, and its failures surface
     * from get.
     */
    public String deleteNpc(int id) throws Exception {
        if (!ctx.getConfig().canManageNpcs()) throw new IllegalStateException("Disabled.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { f.complete(CitizensHelper.deleteNpc(id)); } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  DECENT HOLOGRAMS
    // ═══════════════════════════════════════════════════════════════

    public String createHologram(String name, String linesStr, String worldName, int x, int y, int z) throws Exception {
        // The same exceptional-completion pattern as the Citizens tools applies to holograms.
        if (!ctx.getConfig().canManageHolograms()) throw new IllegalStateException("Disabled.");
        // Lines are split on "|" on the caller thread, so "Welcome|to spawn" gives two hologram
        // lines. A null linesStr throws NullPointerException before anything is scheduled.
        List<String> lines = Arrays.asList(linesStr.split("\\|"));
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = resolveWorld(worldName);
                if (w == null) { f.complete("World not found."); return; }
                f.complete(HologramHelper.createHologram(name, lines, w, x, y, z));
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Deletes by hologram name through HologramHelper; failures surface from get as
     * ExecutionException.
     */
    public String deleteHologram(String name) throws Exception {
        if (!ctx.getConfig().canManageHolograms()) throw new IllegalStateException("Disabled.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { f.complete(HologramHelper.deleteHologram(name)); } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  NBT API
    // ═══════════════════════════════════════════════════════════════

    public String nbtModifyHeldItem(String playerName, String json) throws Exception {
        // The JSON text is not parsed here; it goes as is to NbtHelper.modifyHeldItemNbt with the
        // online player.
        if (!ctx.getConfig().canModifyNbt()) throw new IllegalStateException("Disabled.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Player p = Bukkit.getPlayer(playerName);
                // An offline player fails the future with IllegalArgumentException. f.get then
                // throws ExecutionException carrying "Player not online: name".
                if (p == null) { f.completeExceptionally(new IllegalArgumentException("Player not online: " + playerName)); return; }
                f.complete(NbtHelper.modifyHeldItemNbt(p, json));
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * radius and json go unchanged to NbtHelper.modifyNearestEntityNbt along with the online
     * player.
     */
    public String nbtModifyEntity(String playerName, double radius, String json) throws Exception {
        if (!ctx.getConfig().canModifyNbt()) throw new IllegalStateException("Disabled.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Player p = Bukkit.getPlayer(playerName);
                if (p == null) { f.completeExceptionally(new IllegalArgumentException("Player not online: " + playerName)); return; }
                f.complete(NbtHelper.modifyNearestEntityNbt(p, radius, json));
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String nbtGiveItem(String playerName, String materialName, int amount, String json) throws Exception {
        // Requires both the NBT flag and the item-giving flag; either one being off throws.
        if (!ctx.getConfig().canModifyNbt() || !ctx.getConfig().canGiveItems()) throw new IllegalStateException("Disabled.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Player p = Bukkit.getPlayer(playerName);
                if (p == null) { f.completeExceptionally(new IllegalArgumentException("Player not online: " + playerName)); return; }
                f.complete(NbtHelper.createItemWithNbt(p, materialName, amount, json));
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  PLUGIN DISCOVERY — scan all server plugins
    // ═══════════════════════════════════════════════════════════════

    public String listIntegrations() {
        // Builds a three-part report: a fixed table of known integrations, every other loaded
        // plugin, and a count of hooked integrations.
        StringBuilder sb = new StringBuilder("=== AlvoVio Plugin Integrations ===\n\n");

        // Each row is {name, status, description}. Status is "HOOKED", a "LOADED..." text or "NOT
        // INSTALLED". Some rows test the plugin manager by name, others the plugin's own has...
        // checks or its economy provider.
        String[][] known = {
            {"Citizens",    Bukkit.getPluginManager().getPlugin("Citizens") != null ? "HOOKED" : "NOT INSTALLED", "Interactive NPCs"},
            {"NBTAPI",      Bukkit.getPluginManager().getPlugin("NBTAPI") != null ? "HOOKED" : "NOT INSTALLED", "Advanced NBT Editor"},
            {"DecentHolograms", Bukkit.getPluginManager().getPlugin("DecentHolograms") != null ? "HOOKED" : "NOT INSTALLED", "Floating Texts"},
            {"Vault",       ctx.getPlugin().getEconomy() != null ? "HOOKED" : (Bukkit.getPluginManager().getPlugin("Vault") != null ? "LOADED (no economy)" : "NOT INSTALLED"), "Economy, permissions, chat prefix/suffix"},
            {"PlaceholderAPI", ctx.getPlugin().hasPAPI() ? "HOOKED" : "NOT INSTALLED", "Parse placeholders like %player_health%"},
            {"WorldGuard",  ctx.getPlugin().hasWorldGuard() ? "HOOKED" : "NOT INSTALLED", "Region protection: create, delete, flags, members"},
            {"WorldEdit",   Bukkit.getPluginManager().getPlugin("WorldEdit") != null ? "LOADED" : "NOT INSTALLED", "Required by WorldGuard"},
            {"LuckPerms",   ctx.getPlugin().hasLuckPerms() ? "HOOKED" : "NOT INSTALLED", "Permission groups, player perms"},
            {"Oraxen",      ctx.getPlugin().hasOraxen() ? "HOOKED" : "NOT INSTALLED", "Custom items, blocks, furniture"},
            {"CoreProtect", ctx.getPlugin().hasCoreProtect() ? "HOOKED" : "NOT INSTALLED", "Block lookup & rollback"},
            {"Skript",      ctx.getPlugin().hasSkript() ? "HOOKED" : "NOT INSTALLED", "Script management & variables"},
            {"EssentialsX", ctx.getPlugin().hasEssentials() ? "HOOKED" : "NOT INSTALLED", "Kits, warps, fly, heal, god, mute, tp"},
            {"GriefPrevention", ctx.getPlugin().hasGriefPrevention() ? "HOOKED" : "NOT INSTALLED", "Claim management"},
            {"MythicMobs",  ctx.getPlugin().hasMythicMobs() ? "HOOKED" : "NOT INSTALLED", "Custom mob spawning"},
            {"DiscordSRV",  ctx.getPlugin().hasDiscordSRV() ? "HOOKED" : "NOT INSTALLED", "Discord chat bridge integration"},
            {"UnlimitedNameTags", ctx.getPlugin().hasUnlimitedNameTags() ? "HOOKED" : "NOT INSTALLED", "Custom nametags with animations & glow"},
            {"spark",         Bukkit.getPluginManager().getPlugin("spark") != null ? "HOOKED" : "NOT INSTALLED", "Performance profiling and health metrics"},
        };

        sb.append("--- Integrated Plugins ---\n");
        for (String[] k : known) {
            // The icon follows the status prefix: HOOKED gives [OK], and LOADED gives [--], which
            // applies to WorldEdit or to Vault without an economy provider. Anything else gives
            // [NO].
            String icon = k[1].startsWith("HOOKED") ? "[OK]" : (k[1].startsWith("LOADED") ? "[--]" : "[NO]");
            sb.append(icon).append(" ").append(k[0]).append(": ").append(k[1]).append("\n");
            sb.append("     ").append(k[2]).append("\n");
        }

        // Also list ALL currently loaded plugins
        sb.append("\n--- All Server Plugins ---\n");
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            boolean isKnown = false;
            // A plugin is skipped when its name equals a table name ignoring case, so those
            // plugins appear only in the table.
            for (String[] k : known) if (k[0].equalsIgnoreCase(p.getName())) { isKnown = true; break; }
            if (!isKnown) {
                // Remaining plugins show [ON] or [OFF] from isEnabled and their version from the
                // plugin description.
                sb.append(p.isEnabled() ? "[ON]  " : "[OFF] ").append(p.getName()).append(" v").append(p.getDescription().getVersion()).append("\n");
            }
        }

        sb.append("\n--- Summary ---\n");
        // The total counts every loaded plugin, including those in the table.
        sb.append("Total plugins: ").append(Bukkit.getPluginManager().getPlugins().length).append("\n");
        // Only HOOKED rows count. The WorldEdit row can at most be LOADED, so with all 17 rows
        // present the summary reads 16/17 active.
        long hooked = Arrays.stream(known).filter(k -> k[1].startsWith("HOOKED")).count();
        sb.append("AlvoVio integrations: ").append(hooked).append("/").append(known.length).append(" active\n");

        return sb.toString();
    }

    // ═══════════════════════════════════════════════════════════════
    //  PLACEHOLDERAPI
    // ═══════════════════════════════════════════════════════════════

    public String parsePlaceholder(String player, String placeholder) throws Exception {
        if (!ctx.getConfig().canParsePlaceholders()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasPAPI()) return "PlaceholderAPI not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // getPlayer returns null when no online player matches, and that null is passed to
                // setPlaceholders unchanged.
                Player p = Bukkit.getPlayer(player);
                String result = PlaceholderAPI.setPlaceholders(p, placeholder);
                f.complete(result);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  COREPROTECT
    // ═══════════════════════════════════════════════════════════════

    public String coLookupBlock(String world, int x, int y, int z, int time) {
        // The CoreProtect tools call the helper directly on the calling thread, with no scheduler
        // and no timeout. time is passed through unchanged.
        if (!ctx.getConfig().canCoreProtectLookup()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCoreProtect()) return "CoreProtect not installed.";
        return CoreProtectHelper.lookupBlock(world, x, y, z, time);
    }

    /**
     * Same direct call, looking up by player name.
     */
    public String coLookupPlayer(String player, int time) {
        if (!ctx.getConfig().canCoreProtectLookup()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCoreProtect()) return "CoreProtect not installed.";
        return CoreProtectHelper.lookupPlayer(player, time);
    }

    /**
     * Rollback has its own flag, separate from the lookup flag, and checks confirmation after the
     * presence check. radius stays a string and goes to the helper together with the world.
     */
    public String coRollback(String player, int time, String radius, String world, boolean confirm) {
        if (!ctx.getConfig().canCoreProtectRollback()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCoreProtect()) return "CoreProtect not installed.";
        requireConfirm(confirm, "co_rollback");
        return CoreProtectHelper.performRollback(player, time, radius, world);
    }

    // ═══════════════════════════════════════════════════════════════
    //  SKRIPT
    // ═══════════════════════════════════════════════════════════════

    public String skListScripts() throws Exception {
        if (!ctx.getConfig().canSkriptList()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        // Reads the scripts folder below the server root directly on the calling thread.
        java.io.File scriptsDir = ctx.getServerRoot().resolve("plugins/Skript/scripts").toFile();
        if (!scriptsDir.isDirectory()) return "Skript scripts directory not found.";
        // Only names ending in ".sk" are listed. listFiles returns null on an I/O error, which is
        // reported like an empty folder.
        java.io.File[] files = scriptsDir.listFiles((d, n) -> n.endsWith(".sk"));
        if (files == null || files.length == 0) return "No .sk scripts found.";
        // File's natural order compares paths, which within one folder is alphabetical by file
        // name.
        java.util.Arrays.sort(files);
        StringBuilder sb = new StringBuilder();
        for (java.io.File f : files) {
            // Each entry is the name and its size, for example "shop.sk (1532 bytes)".
            sb.append(f.getName()).append(" (").append(f.length()).append(" bytes)\n");
        }
        // trim drops the final newline.
        return sb.toString().trim();
    }

    public String skReloadScripts(String name) throws Exception {
        if (!ctx.getConfig().canSkriptReload()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // A null, empty or "all" name, in any case, reloads every script. Any other name
            // becomes "sk reload <name>", so "shop" gives "sk reload shop".
            String cmd = (name != null && !name.isEmpty() && !name.equalsIgnoreCase("all")) ? "sk reload " + name : "sk reload all";
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            // The result only confirms the dispatch; the command's own output goes to the console
            // sender.
            f.complete("Dispatched: " + cmd);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Uses the canSkriptEnable flag, which also gates disable, create, delete, variable changes
     * and function calls.
     */
    public String skEnableScript(String name) throws Exception {
        if (!ctx.getConfig().canSkriptEnable()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        // An empty name is rejected on the caller thread before anything is scheduled.
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Script name required.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            String cmd = "sk enable " + name;
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            f.complete("Dispatched: " + cmd);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Same as skEnableScript but dispatches "sk disable <name>".
     */
    public String skDisableScript(String name) throws Exception {
        if (!ctx.getConfig().canSkriptEnable()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Script name required.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            String cmd = "sk disable " + name;
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            f.complete("Dispatched: " + cmd);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String skGetScript(String name) throws Exception {
        if (!ctx.getConfig().canSkriptList()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Script name required.");
        // ".sk" is appended when missing, so "shop" and "shop.sk" both read shop.sk.
        String fileName = name.endsWith(".sk") ? name : name + ".sk";
        // resolveScriptPath confines the path to the scripts folder before the file is checked or
        // read.
        java.nio.file.Path scriptPath = resolveScriptPath(fileName);
        if (!java.nio.file.Files.exists(scriptPath)) return "Script not found: " + fileName;
        // readString returns the whole file decoded as UTF-8.
        return java.nio.file.Files.readString(scriptPath);
    }

    public String skScriptInfo(String name) throws Exception {
        if (!ctx.getConfig().canSkriptList()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Script name required.");
        String fileName = name.endsWith(".sk") ? name : name + ".sk";
        java.nio.file.Path scriptPath = resolveScriptPath(fileName);
        // Existence is checked on the caller thread. Line counting and the loaded check run in the
        // scheduled task.
        if (!java.nio.file.Files.exists(scriptPath)) return "Script not found: " + fileName;
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                java.io.File file = scriptPath.toFile();
                long lines;
                // Files.lines is closed by try-with-resources. The count includes blank and
                // comment lines.
                try (java.util.stream.Stream<String> stream = java.nio.file.Files.lines(scriptPath)) { lines = stream.count(); }
                String loaded = "unknown";
                try {
                    // The loaded state comes from ScriptLoader.isScriptLoaded(File) via
                    // reflection. Any failure there, such as a missing class or method, reports
                    // "not available" rather than failing the call.
                    Class<?> sl = Class.forName("ch.njol.skript.ScriptLoader");
                    Method m = sl.getMethod("isScriptLoaded", java.io.File.class);
                    boolean isLoaded = (boolean) m.invoke(null, file);
                    loaded = isLoaded ? "loaded" : "not loaded";
                } catch (Exception ignored) { loaded = "not available"; }
                StringBuilder sb = new StringBuilder();
                sb.append("name=").append(file.getName()).append("\n");
                sb.append("size=").append(file.length()).append(" bytes\n");
                sb.append("lines=").append(lines).append("\n");
                sb.append("status=").append(loaded);
                f.complete(sb.toString());
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String skCreateScript(String name, String content, boolean confirm) throws Exception {
        if (!ctx.getConfig().canSkriptEnable()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        requireConfirm(confirm, "sk_create_script");
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Script name required.");
        String fileName = name.endsWith(".sk") ? name : name + ".sk";
        java.nio.file.Path scriptPath = resolveScriptPath(fileName);
        // An existing file is never overwritten; the call returns "Script already exists" instead.
        if (java.nio.file.Files.exists(scriptPath)) return "Script already exists: " + fileName;
        // writeString creates the file and writes content as UTF-8. Nothing in this method asks
        // Skript to load it.
        java.nio.file.Files.writeString(scriptPath, content);
        return "Created script: " + fileName;
    }

    /**
     * Deletes only the file after confirmation and the same name and path checks as skGetScript.
     */
    public String skDeleteScript(String name, boolean confirm) throws Exception {
        if (!ctx.getConfig().canSkriptEnable()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        requireConfirm(confirm, "sk_delete_script");
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Script name required.");
        String fileName = name.endsWith(".sk") ? name : name + ".sk";
        java.nio.file.Path scriptPath = resolveScriptPath(fileName);
        if (!java.nio.file.Files.exists(scriptPath)) return "Script not found: " + fileName;
        java.nio.file.Files.delete(scriptPath);
        return "Deleted script: " + fileName;
    }

    /**
     * Base and result are both absolute and normalised, so ".." segments collapse before the
     * containment test. For example, "sub/a.sk" stays inside and is allowed, while "../config.sk"
     * normalises to plugins/Skript/config.sk and is rejected.
     */
    private java.nio.file.Path resolveScriptPath(String fileName) {
        java.nio.file.Path base = ctx.getServerRoot().resolve("plugins/Skript/scripts").toAbsolutePath().normalize();
        java.nio.file.Path p = base.resolve(fileName).normalize();
        // Path.startsWith compares whole elements, so a sibling such as scripts2/x.sk does not
        // pass. The equals test rejects a name that resolves to the folder itself.
        if (!p.startsWith(base) || p.equals(base)) throw new IllegalArgumentException("Invalid script name: " + fileName);
        return p;
    }

    /**
     * Returns the raw variables.csv text as stored, with no parsing.
     */
    public String skListVariablesCsv() throws Exception {
        if (!ctx.getConfig().canSkriptList()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        java.nio.file.Path varPath = ctx.getServerRoot().resolve("plugins/Skript/variables.csv");
        if (!java.nio.file.Files.exists(varPath)) return "variables.csv not found.";
        return java.nio.file.Files.readString(varPath);
    }

    public String skListVariables() throws Exception {
        if (!ctx.getConfig().canSkriptList()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        java.nio.file.Path varPath = ctx.getServerRoot().resolve("plugins/Skript/variables.csv");
        if (!java.nio.file.Files.exists(varPath)) return "No variables.csv found. Use 'sk_list_variables_csv' for raw CSV output.";

        StringBuilder sb = new StringBuilder();
        // Reads the whole file into memory and prints one "key = value" line per data row.
        for (String line : java.nio.file.Files.readAllLines(varPath)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped before parsing.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // CSV format: "key","value" or key,value
            String[] parts = parseCsvLine(line);
            if (parts.length >= 1) {
                sb.append(parts[0]);
                // Only the first two fields are shown and later columns are dropped, so "a,b,c"
                // prints "a = b".
                if (parts.length >= 2) sb.append(" = ").append(parts[1]);
                sb.append("\n");
            }
        }
        String res = sb.toString();
        // An empty result becomes "No variables found."; otherwise the trailing newline is
        // trimmed.
        return res.isEmpty() ? "No variables found." : res.trim();
    }

    /**
     * Splits one CSV line on commas outside double quotes, where a doubled quote inside quotes
     * stands for one quote character. For example, "a,b","c""d" gives the fields a,b and c"d.
     */
    private String[] parseCsvLine(String line) {
        List<String> fields = new ArrayList<>();
        boolean inQuote = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A quote outside quotes opens a quoted section and is not copied; a quoted section
            // may start mid-field.
            if (c == '"' && !inQuote) { inQuote = true; }
            else if (c == '"' && inQuote) {
                // Inside quotes, "" emits one quote and skips the second character; a single quote
                // closes the section.
                if (i + 1 < line.length() && line.charAt(i+1) == '"') { cur.append('"'); i++; }
                else inQuote = false;
            }
            else if (c == ',' && !inQuote) { fields.add(cur.toString()); cur.setLength(0); }
            else { cur.append(c); }
        }
        // The field after the last comma is always added, so "a," gives ["a", ""] and an empty
        // line gives one empty field.
        fields.add(cur.toString());
        return fields.toArray(new String[0]);
    }

    /**
     * Reads one variable's live value from Skript instead of the CSV file.
     */
    public String skGetVariable(String name) throws Exception {
        if (!ctx.getConfig().canSkriptList()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Variable name required.");
        try {
            // Variables.getVariable(String) is looked up by reflection. Only a missing class
            // becomes a message; a missing method or a failed invoke propagates to the caller.
            Class<?> varsClass = Class.forName("ch.njol.skript.variables.Variables");
            Method getter = varsClass.getMethod("getVariable", String.class);
            // A static call with a null receiver. The name is used as given, for example
            // "home::Steve".
            Object val = getter.invoke(null, name);
            // A null value counts as unset and reads "Variable not set: name"; otherwise the
            // stored object's toString is shown.
            return val == null ? "Variable not set: " + name : name + " = " + val.toString();
        } catch (ClassNotFoundException e) {
            return "Skript variable API not available (old version?). Try 'sk_get_script' to read variables.csv manually.";
        }
    }

    /**
     * Writes a variable through Skript's API after confirmation, trying two setVariable signatures
     * in turn.
     */
    public String skSetVariable(String name, String value, boolean confirm) throws Exception {
        if (!ctx.getConfig().canSkriptEnable()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        requireConfirm(confirm, "sk_set_variable");
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Variable name required.");
        try {
            Class<?> varsClass = Class.forName("ch.njol.skript.variables.Variables");
            // Try setVariable(String, Object, boolean) first
            try {
                // The value is stored as the raw String and is never converted to a number or any
                // other type.
                Method setter = varsClass.getMethod("setVariable", String.class, Object.class, boolean.class);
                setter.invoke(null, name, value, false);
            } catch (NoSuchMethodException e) {
                // Fallback: setVariable(String, Object, Object, boolean)
                try {
                    Method setter = varsClass.getMethod("setVariable", String.class, Object.class, Object.class, boolean.class);
                    // This signature takes an extra Object argument, which is passed as null.
                    setter.invoke(null, name, value, null, false);
                } catch (NoSuchMethodException e2) {
                    // When neither signature exists, the variable is left untouched and a message
                    // is returned.
                    return "Skript variable API not available (old version?).";
                }
            }
            // Success is reported whenever invoke returned without throwing.
            return "Set variable " + name + " = " + value;
        } catch (ClassNotFoundException e) {
            return "Skript variable API not available (old version?).";
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  SKRIPT — ADVANCED (functions, list vars, addons)
    // ═══════════════════════════════════════════════════════════════

    /**
     * List all user-defined Skript functions by scanning .sk files for
     * 'function name(...)' patterns.  Optional filter narrows results.
     */
    public String skListFunctions(String filter) throws Exception {
        if (!ctx.getConfig().canSkriptList()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        java.io.File scriptsDir = ctx.getServerRoot().resolve("plugins/Skript/scripts").toFile();
        if (!scriptsDir.isDirectory()) return "Skript scripts directory not found.";
        java.io.File[] files = scriptsDir.listFiles((d, n) -> n.endsWith(".sk"));
        if (files == null || files.length == 0) return "No .sk scripts found.";
        java.util.Arrays.sort(files);
        StringBuilder sb = new StringBuilder();
        // Matches a line that starts, after indentation, with function, a name and a parenthesised
        // parameter list. For example, "function heal(p: player) :: number:" captures heal. The
        // trailing (?:::)? is optional, so find() succeeds on the prefix alone.
        Pattern funcPattern = Pattern.compile("^\\s*function\\s+(\\w+)\\s*\\(.*\\)\\s*(?:::)?");
        for (java.io.File f : files) {
            // Each script is read whole. An unreadable file throws IOException, which ends the
            // whole listing.
            List<String> lines = java.nio.file.Files.readAllLines(f.toPath());
            List<String> funcs = new ArrayList<>();
            for (String line : lines) {
                Matcher m = funcPattern.matcher(line);
                if (m.find()) {
                    String funcName = m.group(1);
                    // The filter is a case-insensitive substring test, so "Heal" matches healAll
                    // but not regen.
                    if (filter != null && !filter.isEmpty() && !funcName.toLowerCase().contains(filter.toLowerCase())) continue;
                    funcs.add("  " + funcName + " (" + f.getName() + ")");
                }
            }
            // Scripts with no matching functions are left out entirely.
            if (!funcs.isEmpty()) {
                sb.append(f.getName()).append(":\n");
                for (String func : funcs) sb.append(func).append("\n");
            }
        }
        String res = sb.toString();
        // The empty-result message names the filter when one was given, for example "No functions
        // found matching: shop.".
        return res.isEmpty() ? "No functions found" + (filter != null && !filter.isEmpty() ? " matching: " + filter : "") + "." : res.trim();
    }

    /**
     * Run a Skript user-defined function by name.
     * Calls Functions.callFunction() via reflection; falls back to a console
     * command if that method is missing.
     */
    public String skRunFunction(String name, String argsStr) throws Exception {
        if (!ctx.getConfig().canSkriptEnable()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Function name required.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Class<?> funcsClass = Class.forName("ch.njol.skript.lang.function.Functions");
                // Parse args: "arg1|arg2|arg3"
                String[] argParts = (argsStr != null && !argsStr.isEmpty()) ? argsStr.split("\\|") : new String[0];
                // Arguments stay Strings, so "5|Steve" gives {"5","Steve"}. arraycopy only widens
                // them into an Object[] for the reflective call.
                Object[] funcArgs = new Object[argParts.length];
                System.arraycopy(argParts, 0, funcArgs, 0, argParts.length);

                // Functions.callFunction(String name, Object[] args)
                Method callMethod = funcsClass.getMethod("callFunction", String.class, Object[].class);
                // The cast to Object makes funcArgs a single argument instead of letting invoke
                // spread it as varargs.
                Object result = callMethod.invoke(null, name, (Object) funcArgs);
                // A null return is shown as "void".
                f.complete("Function " + name + " executed. Result: " + (result != null ? result.toString() : "void"));
            } catch (NoSuchMethodException e) {
                // Fallback: use sk function call command
                String cmd = "sk function call " + name + (argsStr != null && !argsStr.isEmpty() ? " " + argsStr.replace("|", " ") : "");
                // Only a missing callFunction method reaches this branch. "|" separators become
                // spaces, so args "5|Steve" give "sk function call name 5 Steve".
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                f.complete("Dispatched: " + cmd);
            } catch (Exception e) {
                // Any other failure, including a missing Functions class, is returned as text
                // rather than thrown.
                f.complete("Error calling function: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Delete a Skript variable (sets it to null).
     */
    public String skDeleteVariable(String name, boolean confirm) throws Exception {
        if (!ctx.getConfig().canSkriptEnable()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        requireConfirm(confirm, "sk_delete_variable");
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Variable name required.");
        try {
            Class<?> varsClass = Class.forName("ch.njol.skript.variables.Variables");
            // Variables.deleteVariable(String, Event, boolean)
            try {
                Method deleteMethod = varsClass.getMethod("deleteVariable", String.class, Event.class, boolean.class);
                // Passes null for the Event parameter and false for the boolean parameter of
                // deleteVariable.
                deleteMethod.invoke(null, name, null, false);
            } catch (NoSuchMethodException e) {
                // Fallback: setVariable with a null value
                Method setter = varsClass.getMethod("setVariable", String.class, Object.class, Event.class, boolean.class);
                // The fallback sets the value to null through the four-argument setVariable. If
                // that signature is missing too, NoSuchMethodException propagates to the caller.
                setter.invoke(null, name, null, null, false);
            }
            return "Deleted variable: " + name;
        } catch (ClassNotFoundException e) {
            return "Skript variable API not available (old version?).";
        }
    }

    /**
     * Direct access to Variables.numVariables() — how many vars are currently loaded.
     */
    public String skNumVariables() throws Exception {
        if (!ctx.getConfig().canSkriptList()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        try {
            // Only a missing Variables class becomes a message. A missing numVariables method or a
            // failed invoke propagates to the caller.
            Class<?> varsClass = Class.forName("ch.njol.skript.variables.Variables");
            Method numMethod = varsClass.getMethod("numVariables");
            int count = (int) numMethod.invoke(null);
            return "Total Skript variables: " + count;
        } catch (ClassNotFoundException e) {
            return "Skript variable API not available (old version?).";
        }
    }

    /**
     * Get detailed info about the Skript plugin: version, scripts count,
     * total variables, addons and scripts folder.
     */
    public String skInfo() throws Exception {
        if (!ctx.getConfig().canSkriptList()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        // Each section has its own try, so one missing Skript method only replaces that line with
        // "unknown" or a default text.
        StringBuilder sb = new StringBuilder("=== Skript Info ===\n");

        // Version
        try {
            Class<?> skriptClass = Class.forName("ch.njol.skript.Skript");
            Method getVer = skriptClass.getMethod("getVersion");
            Object ver = getVer.invoke(null);
            sb.append("Version: ").append(ver).append("\n");
            // Version and Minecraft version share one try. If getMinecraftVersion is missing, the
            // real Version line stays and "Version: unknown" is appended after it.
            Method getMC = skriptClass.getMethod("getMinecraftVersion");
            Object mc = getMC.invoke(null);
            sb.append("Minecraft: ").append(mc).append("\n");
        } catch (Exception e) { sb.append("Version: unknown\n"); }

        // Variables count
        try {
            Class<?> varsClass = Class.forName("ch.njol.skript.variables.Variables");
            Method numMethod = varsClass.getMethod("numVariables");
            sb.append("Variables: ").append(numMethod.invoke(null)).append("\n");
        } catch (Exception e) { sb.append("Variables: unknown\n"); }

        // Scripts count
        java.io.File scriptsDir = ctx.getServerRoot().resolve("plugins/Skript/scripts").toFile();
        if (scriptsDir.isDirectory()) {
            java.io.File[] scripts = scriptsDir.listFiles((d, n) -> n.endsWith(".sk"));
            // The script count comes from the filesystem, not Skript. The line is left out when
            // the folder does not exist.
            sb.append("Scripts: ").append(scripts != null ? scripts.length : 0).append(" .sk files\n");
        }

        // Addons count
        try {
            Class<?> addonClass = Class.forName("ch.njol.skript.Skript");
            Method getAddons = addonClass.getMethod("getAddons");
            Collection<?> addons = (Collection<?>) getAddons.invoke(null);
            // Addons are only counted here; skListAddons prints their names.
            sb.append("Addons: ").append(addons != null ? addons.size() : 0).append(" registered\n");
        } catch (Exception e) { sb.append("Addons: unknown\n"); }

        // Scripts folder
        try {
            Class<?> skriptClass = Class.forName("ch.njol.skript.Skript");
            Method getInstance = skriptClass.getMethod("getInstance");
            Object instance = getInstance.invoke(null);
            // getDeclaredMethod also finds non-public methods but does not make them accessible. A
            // non-public getScriptsFolder therefore throws and falls back to the fixed path text.
            Method getFolder = skriptClass.getDeclaredMethod("getScriptsFolder");
            Object folder = getFolder.invoke(instance);
            sb.append("Scripts folder: ").append(folder).append("\n");
        } catch (Exception e) { sb.append("Scripts folder: plugins/Skript/scripts/\n"); }

        // Case sensitive?
        try {
            Field caseField = Class.forName("ch.njol.skript.variables.Variables").getField("caseInsensitiveVariables");
            // The field records case-insensitivity, so it is negated: a true field prints "Case
            // sensitive: false". A missing field omits the line.
            sb.append("Case sensitive: ").append(!caseField.getBoolean(null)).append("\n");
        } catch (Exception e) { /* field may not exist */ }

        return sb.toString().trim();
    }

    /**
     * Get a list variable by listing all its subkeys.
     * E.g. "home" returns all {home::*} entries.
     * Uses Variables.getVariableIterator() to properly query list children.
     */
    public String skListListVariable(String name) throws Exception {
        if (!ctx.getConfig().canSkriptList()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("List variable name required (e.g. 'home' for {home::*}).");
        // Ensure we query the list pattern
        String lookup = name.endsWith("::*") ? name : name + "::*";
        // The lookup always ends in "::*", so "home" and "home::*" both query home::*.
        try {
            Class<?> varsClass = Class.forName("ch.njol.skript.variables.Variables");
            Method iterMethod = varsClass.getMethod("getVariableIterator", String.class, boolean.class, Event.class);
            // A static call with false and a null event. A null or empty iterator reports that
            // there are no subkeys.
            Iterator<?> iter = (Iterator<?>) iterMethod.invoke(null, lookup, false, null);
            if (iter == null || !iter.hasNext()) return "No subkeys found for: " + name;
            StringBuilder sb = new StringBuilder();
            int count = 0;
            // Stops after 500 entries to keep the output bounded.
            while (iter.hasNext() && count < 500) {
                // The iterator yields variable name / value pairs; we parse the entries
                Object pair = iter.next();
                // Each element is read through reflective getFirst and getSecond, so any pair type
                // with those public methods works.
                String key = pair.getClass().getMethod("getFirst").invoke(pair).toString();
                Object val = pair.getClass().getMethod("getSecond").invoke(pair);
                sb.append(key).append(" = ").append(val != null ? val.toString() : "null").append("\n");
                count++;
            }
            // The note is appended whenever exactly 500 entries were written.
            if (count == 500) sb.append("... (limited to 500 entries)");
            return sb.toString().trim();
        } catch (ClassNotFoundException e) {
            return "Skript variable API not available (old version?).";
        }
    }

    /**
     * Get detailed info about a specific function from Skript's global signatures.
     * Shows parameters, return type, and whether it's local.
     */
    public String skGetFunctionInfo(String name) throws Exception {
        if (!ctx.getConfig().canSkriptList()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Function name required.");
        try {
            Class<?> funcsClass = Class.forName("ch.njol.skript.lang.function.Functions");
            Method getSig = funcsClass.getMethod("getGlobalSignature", String.class);
            // A null signature from getGlobalSignature is reported as "Function not found".
            Object sig = getSig.invoke(null, name);
            if (sig == null) return "Function not found: " + name;
            StringBuilder sb = new StringBuilder("=== ").append(name).append(" ===\n");
            // Try to extract info via reflection on the signature
            try {
                // Each property has its own try, so a signature lacking a method simply omits that
                // line.
                Method getName = sig.getClass().getMethod("getName");
                sb.append("name=").append(getName.invoke(sig)).append("\n");
            } catch (Exception e) { /* ignore */ }
            try {
                Method getParams = sig.getClass().getMethod("getParameters");
                // Parameters are printed with their own toString, one per indented line. A null or
                // empty array prints "parameters: none".
                Object[] params = (Object[]) getParams.invoke(sig);
                if (params != null && params.length > 0) {
                    sb.append("parameters (").append(params.length).append("):\n");
                    for (Object p : params) sb.append("  ").append(p).append("\n");
                } else {
                    sb.append("parameters: none\n");
                }
            } catch (Exception e) { /* ignore */ }
            try {
                Method getRet = sig.getClass().getMethod("getReturnType");
                Object ret = getRet.invoke(sig);
                // A null return type prints "none".
                sb.append("return type: ").append(ret != null ? ret.toString() : "none").append("\n");
            } catch (Exception e) { /* ignore */ }
            try {
                Method local = sig.getClass().getMethod("isLocal");
                sb.append("local: ").append(local.invoke(sig)).append("\n");
            } catch (Exception e) { /* ignore */ }
            return sb.toString().trim();
        } catch (ClassNotFoundException e) {
            return "Skript function API not available (old version?).";
        }
    }

    /**
     * List all Skript addons currently loaded and provide basic info from each.
     */
    public String skListAddons() throws Exception {
        if (!ctx.getConfig().canSkriptList()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        StringBuilder sb = new StringBuilder("=== Skript Addons ===\n");

        // Try to get addon JARs from plugins/Skript/addons/
        java.io.File addonsDir = ctx.getServerRoot().resolve("plugins/Skript/addons").toFile();
        if (addonsDir.isDirectory()) {
            // JAR files in the addons folder are listed first, sorted by path, but only when the
            // folder exists and holds any.
            java.io.File[] jars = addonsDir.listFiles((d, n) -> n.endsWith(".jar"));
            if (jars != null && jars.length > 0) {
                java.util.Arrays.sort(jars);
                sb.append("\n--- Addon JARs (").append(jars.length).append(") ---\n");
                for (java.io.File j : jars) sb.append(j.getName()).append("\n");
            }
        }

        // Try to list registered addons via Skript API
        try {
            Class<?> skriptClass = Class.forName("ch.njol.skript.Skript");
            Method getAddons = skriptClass.getMethod("getAddons");
            Collection<?> addons = (Collection<?>) getAddons.invoke(null);
            if (addons != null && !addons.isEmpty()) {
                sb.append("\n--- Registered Addons (").append(addons.size()).append(") ---\n");
                for (Object a : addons) {
                    String addonName = "?";
                    // An addon whose getName fails or returns null is shown as "?".
                    try { Method getName = a.getClass().getMethod("getName");
                        Object n = getName.invoke(a); if (n != null) addonName = n.toString();
                    } catch (Exception e) { /* ignore */ }
                    sb.append(addonName).append("\n");
                }
            }
        } catch (Exception ignored) {
            // API access not available — just showing file listing
            sb.append("\n(API not available — showing file listing only)\n");
        }

        String res = sb.toString();
        // The text equals the bare header only when no JARs were found and the API returned no
        // addons without throwing. That case becomes "No addons found.".
        return res.equals("=== Skript Addons ===\n") ? "No addons found." : res.trim();
    }

    // ═══════════════════════════════════════════════════════════════
    //  ESSENTIALSX
    // ═══════════════════════════════════════════════════════════════

    public String essListKits() throws Exception {
        if (!ctx.getConfig().canEssListKits()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // The console command's output goes to the console only; the returned text does
                // not include it.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:kit");
                f.complete("See kits output above");
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essKit(String player, String kit, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssKit()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_kit");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // kit comes before player in this command, for example "essentials:kit starter Steve".
            // Names are inserted as given.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:kit " + kit + " " + player);
            f.complete("Dispatched kit " + kit + " to " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Like essListKits, the warp list appears only on the console.
     */
    public String essListWarps() throws Exception {
        if (!ctx.getConfig().canEssListWarps()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:warps");
                f.complete("See warps output");
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essWarp(String player, String warp, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssWarp()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_warp");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Here the player comes before the warp name, for example "essentials:warp Steve
            // spawn". The message does not depend on the command's outcome.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:warp " + player + " " + warp);
            f.complete("Warped " + player + " to " + warp);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Only the player name is sent, with no on/off value, so the command decides the new state.
     */
    public String essFly(String player, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssFly()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_fly");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:fly " + player);
            f.complete("Toggled flight for " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Dispatched from the console sender, so the command runs with console permissions rather than
     * any player's.
     */
    public String essHeal(String player, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssHeal()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_heal");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:heal " + player);
            f.complete("Healed " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Like essFly, no on/off argument is sent, only the player name.
     */
    public String essGod(String player, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssGod()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_god");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:god " + player);
            f.complete("Toggled god mode for " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essFeed(String player, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssFeed()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_feed");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:feed " + player);
            f.complete("Fed " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essMute(String player, int minutes, String reason, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssMute()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_mute");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        // Minutes above zero become a duration such as "30m"; zero or less leaves the time out.
        String timeArg = minutes > 0 ? (minutes + "m") : "";
        String reasonArg = (reason != null && !reason.isEmpty()) ? " " + reason : "";
        // Optional parts are omitted together with their spaces. For example, player Steve, 30
        // minutes and reason "spam" give "essentials:mute Steve 30m spam", while 0 and no reason
        // give "essentials:mute Steve".
        String cmd = "essentials:mute " + player + (timeArg.isEmpty() ? "" : " " + timeArg) + reasonArg;
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.trim());
            f.complete("Muted " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essUnmute(String player, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssUnmute()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_unmute");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:unmute " + player);
            f.complete("Unmuted " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essClearInv(String player, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssClearInv()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_clear_inventory");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:clearinventory " + player);
            f.complete("Cleared inventory of " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Both names go into one tp command, which moves the first player to the second.
     */
    public String essTp(String player, String target, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssTp()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_tp");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:tp " + player + " " + target);
            f.complete("Teleported " + player + " to " + target);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essTphere(String player, String target, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssTphere()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_tphere");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:tp " + player + " " + target);
            f.complete("Teleported " + player + " to " + target);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essBroadcast(String message, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssBroadcast()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_broadcast");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // The whole message follows the command name, so its spaces are kept.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:broadcast " + message);
            f.complete("Broadcast sent");
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essTempban(String player, String reason, int days, String unit, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssTempban()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_tempban");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        // days above zero combine with unit, which defaults to "d". For example, 3 and "h" give
        // "3h", and 3 and null give "3d". Zero or less always gives "30d" and ignores unit.
        String time = days > 0 ? days + (unit != null ? unit : "d") : "30d";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // A null reason becomes "Banned".
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:tempban " + player + " " + time + " " + (reason != null ? reason : "Banned"));
            f.complete("Tempbanned " + player + " for " + time);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  GRIEFPREVENTION
    // ═══════════════════════════════════════════════════════════════

    public String gpListClaims(String world) throws Exception {
        if (!ctx.getConfig().canGpListClaims()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // A null or empty world lists claims without a world argument.
                String cmd = (world != null && !world.isEmpty()) ? "gp claim list " + world : "gp claim list";
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                f.complete("Claims listed");
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String gpGetClaim(String claimId) throws Exception {
        if (!ctx.getConfig().canGpGetClaim()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp claim info " + claimId);
                f.complete("Claim info for " + claimId);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String gpCreateClaim(String player, String world, int x1, int y1, int z1, int x2, int y2, int z2, boolean confirm) throws Exception {
        if (!ctx.getConfig().canGpCreateClaim()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "gp_create_claim");
        if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // A world is passed as "world:<name>". With none, the command ends in a trailing
                // space, for example "gp claim create Steve 0 60 0 10 80 10 ".
                String w = (world != null && !world.isEmpty()) ? "world:" + world : "";
                // Corners are sent in the order given; nothing here sorts them, unlike
                // wgCreateRegion.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp claim create " + player + " " + x1 + " " + y1 + " " + z1 + " " + x2 + " " + y2 + " " + z2 + " " + w);
                f.complete("Creating claim for " + player);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * The "Deleted" message is built without reading the command's result.
     */
    public String gpDeleteClaim(String claimId, boolean confirm) throws Exception {
        if (!ctx.getConfig().canGpDeleteClaim()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "gp_delete_claim");
        if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp claim delete " + claimId);
                f.complete("Deleted claim " + claimId);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * The player comes before claimId in the trust command; both are inserted as given.
     */
    public String gpTrust(String player, String claimId, boolean confirm) throws Exception {
        if (!ctx.getConfig().canGpTrust()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "gp_trust");
        if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp player trust " + player + " " + claimId);
                f.complete("Trusted " + player + " in claim " + claimId);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String gpUntrust(String player, String claimId, boolean confirm) throws Exception {
        if (!ctx.getConfig().canGpUntrust()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "gp_untrust");
        if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp player untrust " + player + " " + claimId);
                f.complete("Untrusted " + player + " from claim " + claimId);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  MYTHICMOBS
    // ═══════════════════════════════════════════════════════════════

    public String mmListMobs() throws Exception {
        if (!ctx.getConfig().canMmListMobs()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasMythicMobs()) return "MythicMobs not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mythicmobs list");
                f.complete("Mobs listed");
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String mmSpawnMob(String mobName, String world, double x, double y, double z, int amount, boolean confirm) throws Exception {
        if (!ctx.getConfig().canMmSpawnMob()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "mm_spawn_mob");
        if (!ctx.getPlugin().hasMythicMobs()) return "MythicMobs not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Coordinates are cast to int, which truncates toward zero, so -3.7 becomes -3. They
            // are joined with the world as "world,x,y,z".
            String coords = world + "," + (int)x + "," + (int)y + "," + (int)z;
            // amount is clamped to 1..100, so 0 gives 1 and 250 gives 100. One spawn command is
            // dispatched per mob, all within the same task.
            int amt = Math.max(1, Math.min(amount, 100));
            for (int i = 0; i < amt; i++) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mythicmobs spawn " + mobName + " " + coords);
            }
            f.complete("Spawned " + amt + "x " + mobName);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  DISCORDSRV
    // ═══════════════════════════════════════════════════════════════

    public String dsBroadcast(String channel, String message, boolean confirm) throws Exception {
        if (!ctx.getConfig().canDsBroadcast()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ds_broadcast");
        if (!ctx.getPlugin().hasDiscordSRV()) return "DiscordSRV not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // A non-empty channel sits between "discord broadcast" and the message; otherwise
                // the message follows directly.
                String cmd = (channel != null && !channel.isEmpty()) ? "discord broadcast " + channel + " " + message : "discord broadcast " + message;
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                f.complete("Broadcast sent");
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String dsLookup(String player) throws Exception {
        if (!ctx.getConfig().canDsLookup()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasDiscordSRV()) return "DiscordSRV not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "discord linked " + player);
                f.complete("Linked account lookup done for " + player);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  UNLIMITEDNAMETAGS
    // ═══════════════════════════════════════════════════════════════

    /** Helper: resolve player and call UNT method. Returns error if plugin missing. */
    private String unt(String action, String player) {
        // Checks presence after the caller's config check. Nothing is scheduled, so the helper
        // call runs on the calling thread.
        if (!ctx.getPlugin().hasUnlimitedNameTags()) return "UnlimitedNameTags not installed.";
        // getPlayerExact requires the full name, unlike the Bukkit.getPlayer lookups used by the
        // Vault and NBT tools.
        org.bukkit.entity.Player p = Bukkit.getPlayerExact(player);
        if (p == null) return "Player not found: " + player;
        // The action strings are fixed by the wrappers below; any other value returns "Unknown
        // action".
        switch (action) {
            case "refresh": return UnlimitedNameTagsHelper.forceRefresh(p);
            case "hide": return UnlimitedNameTagsHelper.hideNametag(p);
            case "show": return UnlimitedNameTagsHelper.showNametag(p);
            case "has_override": return UnlimitedNameTagsHelper.hasOverride(p);
            case "remove_override": return UnlimitedNameTagsHelper.removeOverride(p);
            default: return "Unknown action";
        }
    }

    /**
     * Each wrapper checks its own config flag, then hands a fixed action string to unt.
     */
    public String untRefresh(String player) throws Exception {
        if (!ctx.getConfig().canUntRefresh()) throw new IllegalStateException("Disabled.");
        return unt("refresh", player);
    }

    public String untShow(String player) throws Exception {
        if (!ctx.getConfig().canUntShow()) throw new IllegalStateException("Disabled.");
        return unt("show", player);
    }

    public String untHide(String player) throws Exception {
        if (!ctx.getConfig().canUntHide()) throw new IllegalStateException("Disabled.");
        return unt("hide", player);
    }

    public String untSetForcedNametag(String player, String text, boolean confirm) throws Exception {
        if (!ctx.getConfig().canUntForcedNametag()) throw new IllegalStateException("Disabled.");
        // The forced-nametag and property setters do not go through unt, so they repeat its
        // presence and exact-name checks after requireConfirm.
        requireConfirm(confirm, "unt_set_forced_nametag");
        if (!ctx.getPlugin().hasUnlimitedNameTags()) return "UnlimitedNameTags not installed.";
        org.bukkit.entity.Player p = Bukkit.getPlayerExact(player);
        if (p == null) return "Player not found: " + player;
        return UnlimitedNameTagsHelper.setForcedNametag(p, text);
    }

    /**
     * Clearing needs no confirmation, unlike setting.
     */
    public String untClearForcedNametag(String player) throws Exception {
        if (!ctx.getConfig().canUntForcedNametag()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasUnlimitedNameTags()) return "UnlimitedNameTags not installed.";
        org.bukkit.entity.Player p = Bukkit.getPlayerExact(player);
        if (p == null) return "Player not found: " + player;
        return UnlimitedNameTagsHelper.clearForcedNametag(p);
    }

    /**
     * Shares the canUntOverride flag with untRemoveOverride.
     */
    public String untHasOverride(String player) throws Exception {
        if (!ctx.getConfig().canUntOverride()) throw new IllegalStateException("Disabled.");
        return unt("has_override", player);
    }

    public String untRemoveOverride(String player) throws Exception {
        if (!ctx.getConfig().canUntOverride()) throw new IllegalStateException("Disabled.");
        return unt("remove_override", player);
    }

    public String untSetScale(String player, double scale, boolean confirm) throws Exception {
        if (!ctx.getConfig().canUntProperty()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "unt_set_scale");
        if (!ctx.getPlugin().hasUnlimitedNameTags()) return "UnlimitedNameTags not installed.";
        org.bukkit.entity.Player p = Bukkit.getPlayerExact(player);
        if (p == null) return "Player not found: " + player;
        // The double scale is narrowed to float for the helper, so 1.5 passes as 1.5f.
        return UnlimitedNameTagsHelper.setScale(p, (float) scale);
    }

    public String untSetSeeThrough(String player, boolean seeThrough, boolean confirm) throws Exception {
        if (!ctx.getConfig().canUntProperty()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "unt_set_seethrough");
        if (!ctx.getPlugin().hasUnlimitedNameTags()) return "UnlimitedNameTags not installed.";
        org.bukkit.entity.Player p = Bukkit.getPlayerExact(player);
        if (p == null) return "Player not found: " + player;
        return UnlimitedNameTagsHelper.setSeeThrough(p, seeThrough);
    }

    public String untSetShadowed(String player, boolean shadowed, boolean confirm) throws Exception {
        if (!ctx.getConfig().canUntProperty()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "unt_set_shadow");
        if (!ctx.getPlugin().hasUnlimitedNameTags()) return "UnlimitedNameTags not installed.";
        org.bukkit.entity.Player p = Bukkit.getPlayerExact(player);
        if (p == null) return "Player not found: " + player;
        return UnlimitedNameTagsHelper.setShadowed(p, shadowed);
    }

    /**
     * Version and API availability come from UnlimitedNameTagsHelper; the tool list line is fixed
     * text.
     */
    public String untInfo() throws Exception {
        if (!ctx.getPlugin().hasUnlimitedNameTags()) return "UnlimitedNameTags not installed.";
        return "UnlimitedNameTags v" + UnlimitedNameTagsHelper.getVersion() + "\n" +
            "API available: " + UnlimitedNameTagsHelper.isAvailable() + "\n" +
            "Tools: refresh, show, hide, forced nametag, overrides, scale, see-through, shadow, shift opacity";
    }

    // ═══════════════════════════════════════════════════════════════
    //  ESSENTIALSX — Additional commands
    // ═══════════════════════════════════════════════════════════════

    public String essHome(String player, String home) throws Exception {
        if (!ctx.getConfig().canEssHome()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // A null, empty or "*" home sends no home name, for example "essentials:home Steve";
            // otherwise a command such as "essentials:home Steve base" is sent.
            String cmd = "essentials:home " + player + (home != null && !home.isEmpty() && !home.equals("*") ? " " + home : "");
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            f.complete("Teleported " + player + " to home" + (home != null && !home.isEmpty() && !home.equals("*") ? " " + home : ""));
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essSetHome(String player, String name, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssSetHome()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_set_home");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // name is inserted by string concatenation, so a null name becomes the text "null" in
            // the command.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:sethome " + player + " " + name);
            f.complete("Set home '" + name + "' for " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essDelHome(String player, String home, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssDelHome()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_del_home");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:delhome " + player + " " + home);
            f.complete("Deleted home '" + home + "' for " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essListHomes(String player) throws Exception {
        if (!ctx.getConfig().canEssListHomes()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:listhomes " + player);
                f.complete("Homes listed for " + player);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essBack(String player, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssBack()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_back");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:back " + player);
            f.complete("Teleported " + player + " back");
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essTppos(String player, double x, double y, double z, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssTppos()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_tppos");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Doubles print with Java's default formatting, so 100 becomes "100.0".
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:tppos " + player + " " + x + " " + y + " " + z);
            f.complete("Teleported " + player + " to " + x + ", " + y + ", " + z);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essRepair(String player, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssRepair()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_repair");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:repair " + player);
            f.complete("Repaired items for " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essHat(String player, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssHat()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_hat");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:hat " + player);
            f.complete("Hat toggled for " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essSpeed(String player, String type, double speed, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssSpeed()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_speed");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        // Only "fly", in any case, selects flyspeed. Every other type, including null, selects
        // walkspeed.
        String cmd = "fly".equalsIgnoreCase(type) ? "essentials:flyspeed" : "essentials:walkspeed";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // speed is printed as a double, so 2 becomes "2.0".
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd + " " + player + " " + speed);
            f.complete("Set " + type + " speed for " + player + " to " + speed);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essNick(String player, String nick, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssNick()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_nick");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:nick " + player + " " + nick);
            f.complete("Set nick for " + player + " to " + nick);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essMsg(String player, String message) throws Exception {
        if (!ctx.getConfig().canEssMsg()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // The message is sent from the console to the named player.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:msg " + player + " " + message);
            f.complete("Messaged " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essAfk(String player, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssAfk()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_afk");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:afk " + player);
            f.complete("Toggled AFK for " + player);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essSpawn(String player, boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssSpawn()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_spawn");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:spawn " + player);
            f.complete("Teleported " + player + " to spawn");
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essSetSpawn(boolean confirm) throws Exception {
        if (!ctx.getConfig().canEssSetSpawn()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_set_spawn");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Dispatched from the console sender with no player or location argument.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:setspawn");
            f.complete("Spawn location set");
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essBalanceTop(int page) throws Exception {
        if (!ctx.getConfig().canEssBalanceTop()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // A page of 1 or less omits the page number, while 3 gives "essentials:baltop 3".
                String cmd = "essentials:baltop" + (page > 1 ? " " + page : "");
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                f.complete("Balance top listed (page " + page + ")");
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  LUCKPERMS — Additional commands
    // ═══════════════════════════════════════════════════════════════

    public String lpCreateGroup(String name, int weight, boolean confirm) throws Exception {
        if (!ctx.getConfig().canLpCreateGroup()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "lp_create_group");
        if (!ctx.getPlugin().hasLuckPerms()) return "LuckPerms not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // Both commands run in order within one task, so the group exists before its
                // weight is set. A weight of 0 or less skips the second command.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp creategroup " + name);
                if (weight > 0) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp group " + name + " setweight " + weight);
                }
                f.complete("Created group: " + name + (weight > 0 ? " (weight=" + weight + ")" : ""));
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String lpDeleteGroup(String name, boolean confirm) throws Exception {
        if (!ctx.getConfig().canLpDeleteGroup()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "lp_delete_group");
        if (!ctx.getPlugin().hasLuckPerms()) return "LuckPerms not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp deletegroup " + name);
                f.complete("Deleted group: " + name);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String lpListGroupPermissions(String group) throws Exception {
        if (!ctx.getConfig().canLpListGroupPermissions()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms()) return "LuckPerms not installed.";
        if (group == null || group.isEmpty()) throw new IllegalArgumentException("Group name required.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                LuckPerms lp = LuckPermsProvider.get();
                Group g = lp.getGroupManager().getGroup(group);
                if (g == null) { f.complete("Group not found: " + group); return; }
                StringBuilder sb = new StringBuilder("=== Permissions for group '" + group + "' ===\n");
                // Only PermissionNode entries are listed; inheritance and other node types are
                // skipped. Each line reads "perm [allow]" or "perm [deny]" from the node value.
                g.getNodes().stream()
                    .filter(n -> n instanceof PermissionNode)
                    .map(n -> (PermissionNode) n)
                    .forEach(n -> sb.append(n.getPermission()).append(" [").append(n.getValue() ? "allow" : "deny").append("]\n"));
                // The header ends in a newline that trim removes, so with no permission lines the
                // trimmed text contains no newline at all. That case returns "No permissions for
                // group: name".
                f.complete(!sb.toString().trim().contains("\n") ? "No permissions for group: " + group : sb.toString().trim());
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String lpSetGroupWeight(String group, int weight, boolean confirm) throws Exception {
        if (!ctx.getConfig().canLpSetGroupWeight()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "lp_set_group_weight");
        if (!ctx.getPlugin().hasLuckPerms()) return "LuckPerms not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp group " + group + " setweight " + weight);
                f.complete("Set weight of group '" + group + "' to " + weight);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String lpLogSearch(String query) throws Exception {
        if (!ctx.getConfig().canLpLogSearch()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms()) return "LuckPerms not installed.";
        // An empty query is rejected on the caller thread, before anything is scheduled.
        if (query == null || query.isEmpty()) throw new IllegalArgumentException("Query required.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp log search " + query);
                f.complete("Log search dispatched for: " + query);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * The file name is passed as the argument to "lp bulk update" after confirmation.
     */
    public String lpBulkUpdate(String file, boolean confirm) throws Exception {
        if (!ctx.getConfig().canLpBulkUpdate()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "lp_bulk_update");
        if (!ctx.getPlugin().hasLuckPerms()) return "LuckPerms not installed.";
        if (file == null || file.isEmpty()) throw new IllegalArgumentException("File name required.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp bulk update " + file);
                f.complete("Bulk update dispatched from: " + file);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  WORLDGUARD — Additional commands
    // ═══════════════════════════════════════════════════════════════

    public String wgListMembers(String worldName, String id) throws Exception {
        if (!ctx.getConfig().canWgListMembers()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = worldName.isEmpty() ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0)) : Bukkit.getWorld(worldName);
                if (w == null) { f.complete("World not found."); return; }
                // The helper's string is wrapped with the region id, and an empty string is shown
                // as "none".
                String res = WorldGuardHelper.listMembers(w, id);
                f.complete("Members of region '" + id + "': " + (res.isEmpty() ? "none" : res));
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String wgListOwners(String worldName, String id) throws Exception {
        if (!ctx.getConfig().canWgListOwners()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasWorldGuard()) return "WorldGuard not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = worldName.isEmpty() ? (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0)) : Bukkit.getWorld(worldName);
                if (w == null) { f.complete("World not found."); return; }
                String res = WorldGuardHelper.listOwners(w, id);
                f.complete("Owners of region '" + id + "': " + (res.isEmpty() ? "none" : res));
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  GRIEFPREVENTION — Additional commands
    // ═══════════════════════════════════════════════════════════════

    public String gpPlayerClaims(String player) throws Exception {
        // Reuses "gp claim list" with a player name, where gpListClaims passes a world.
        if (!ctx.getConfig().canGpPlayerClaims()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp claim list " + player);
                f.complete("Claims for " + player + " listed");
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String gpAdjustClaim(String claimId, int x1, int z1, int x2, int z2, boolean confirm) throws Exception {
        if (!ctx.getConfig().canGpAdjustClaim()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "gp_adjust_claim");
        if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // Only the x and z corners are sent; no y value is part of this command.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp claim extend " + claimId + " " + x1 + " " + z1 + " " + x2 + " " + z2);
                f.complete("Adjusting claim " + claimId);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String gpSetClaimFlag(String claimId, String flag, String value, boolean confirm) throws Exception {
        if (!ctx.getConfig().canGpSetClaimFlag()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "gp_set_claim_flag");
        if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp claim flag " + claimId + " " + flag + " " + value);
                f.complete("Set flag '" + flag + "' on claim " + claimId);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  MYTHICMOBS — Additional commands
    // ═══════════════════════════════════════════════════════════════

    public String mmMobInfo(String mobName) throws Exception {
        if (!ctx.getConfig().canMmMobInfo()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasMythicMobs()) return "MythicMobs not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mythicmobs info " + mobName);
                f.complete("Info for " + mobName);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Reload is dispatched only after confirmation, and the message does not depend on the
     * command's outcome.
     */
    public String mmReload(boolean confirm) throws Exception {
        if (!ctx.getConfig().canMmReload()) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "mm_reload");
        if (!ctx.getPlugin().hasMythicMobs()) return "MythicMobs not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mythicmobs reload");
                f.complete("MythicMobs reloaded");
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  CITIZENS — Additional commands
    // ═══════════════════════════════════════════════════════════════

    public String npcList() throws Exception {
        // Failures in CitizensHelper come back from get as ExecutionException.
        if (!ctx.getConfig().canManageNpcs()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCitizens()) return "Citizens not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { f.complete(CitizensHelper.listNpcs()); } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String npcInfo(int id) throws Exception {
        if (!ctx.getConfig().canManageNpcs()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCitizens()) return "Citizens not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { f.complete(CitizensHelper.npcInfo(id)); } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Resolves the world in the task like createNpc, then hands the id and block coordinates to
     * CitizensHelper.npcTeleport.
     */
    public String npcTeleport(int id, String worldName, int x, int y, int z) throws Exception {
        if (!ctx.getConfig().canManageNpcs()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCitizens()) return "Citizens not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = resolveWorld(worldName);
                if (w == null) { f.complete("World not found."); return; }
                f.complete(CitizensHelper.npcTeleport(id, w, x, y, z));
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String npcSpeak(int id, String message) throws Exception {
        if (!ctx.getConfig().canManageNpcs()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCitizens()) return "Citizens not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { f.complete(CitizensHelper.npcSpeak(id, message)); } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String npcPath(int id, String worldName, int x, int y, int z) throws Exception {
        if (!ctx.getConfig().canManageNpcs()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCitizens()) return "Citizens not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = resolveWorld(worldName);
                if (w == null) { f.complete("World not found."); return; }
                f.complete(CitizensHelper.npcPath(id, w, x, y, z));
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ═══════════════════════════════════════════════════════════════
    //  DECENTHOLOGRAMS — Additional commands
    // ═══════════════════════════════════════════════════════════════

    public String hologramList() throws Exception {
        // Failures in HologramHelper come back from get as ExecutionException.
        if (!ctx.getConfig().canManageHolograms()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasHolograms()) return "DecentHolograms not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { f.complete(HologramHelper.listHolograms()); } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String hologramEditLine(String name, int line, String text) throws Exception {
        if (!ctx.getConfig().canManageHolograms()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasHolograms()) return "DecentHolograms not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { f.complete(HologramHelper.editHologramLine(name, line, text)); } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * A missing world yields a message. Helper failures complete the future exceptionally, as in
     * the other hologram tools.
     */
    public String hologramMove(String name, String worldName, int x, int y, int z) throws Exception {
        if (!ctx.getConfig().canManageHolograms()) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasHolograms()) return "DecentHolograms not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = resolveWorld(worldName);
                if (w == null) { f.complete("World not found."); return; }
                f.complete(HologramHelper.moveHologram(name, w, x, y, z));
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }
}
