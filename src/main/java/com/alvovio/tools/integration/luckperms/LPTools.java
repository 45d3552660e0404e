/*
 * Exposes LuckPerms administration as text-returning tools. Each method checks its own config
 * permission key and that LuckPerms is present, and mutating methods also require a confirm flag
 * through requireConfirm. The work then runs on a scheduled task while the caller waits up to 30
 * seconds on a CompletableFuture. Failures inside a task become "Error: " text rather than
 * exceptional completion, so get throws mainly on timeout or interruption. Reads use the LuckPerms
 * API directly, while group creation, deletion, weight changes, log search and bulk update are
 * sent as console commands, so their result strings report only that a command was dispatched.
 */
package com.alvovio.tools.integration.luckperms;

import com.alvovio.SchedulerHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.Bukkit;

public class LPTools extends BaseTools {

    public LPTools(ToolContext ctx) {
        super(ctx);
    }

    /**
     * Lists only groups LuckPerms currently has loaded, one per line, and shows a missing weight
     * as 0. For example, groups admin and vip with weights 100 and none give "admin
     * (weight=100)\nvip (weight=0)"; no loaded groups give "No groups".
     */
    public String lpListGroups() throws Exception {
        if (!ctx.getConfig().permissions().has("luckperms.list-groups"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms())
            return "LuckPerms not installed.";
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                var luckPerms = LuckPermsProvider.get();
                var res = luckPerms.getGroupManager().getLoadedGroups().stream()
                        .map(group -> group.getName() + " (weight=" + group.getWeight().orElse(0) + ")")
                        .collect(Collectors.joining("\n"));
                future.complete(res.isEmpty() ? "No groups" : res);
            } catch (Exception e) {
                future.complete("Error: " + e.getMessage());
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Runs on an async task because loading an uncached user with join() blocks until the load
     * finishes. The name is sanitized before the permission check, so an invalid name fails
     * whatever the configuration.
     */
    public String lpGetPlayerGroups(String playerName) throws Exception {
        var safeName = sanitizePlayerName(playerName);
        if (!ctx.getConfig().permissions().has("luckperms.get-player-groups"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms())
            return "LuckPerms not installed.";
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTaskAsynchronously(ctx.getPlugin(), () -> {
            try {
                var luckPerms = LuckPermsProvider.get();
                var user = luckPerms.getUserManager().getUser(safeName);
                // A user not in the cache is loaded by the UUID Bukkit reports for that name; the
                // next null check covers a load that produces no user.
                if (user == null) {
                    var uuid = Bukkit.getOfflinePlayer(safeName).getUniqueId();
                    user = luckPerms.getUserManager().loadUser(uuid, safeName).join();
                }
                if (user == null) {
                    future.complete("Player not found.");
                    return;
                }

                // Only the user's own inheritance nodes are listed, so groups reached through
                // another group do not appear. An empty result is shown as the literal "default".
                var res = user.getNodes().stream()
                        .filter(NodeType.INHERITANCE::matches)
                        .map(node -> ((InheritanceNode) node).getGroupName())
                        .collect(Collectors.joining(", "));
                future.complete(res.isEmpty() ? "default" : res);
            } catch (Exception e) {
                future.complete("Error: " + e.getMessage());
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Here the LuckPerms presence check comes before requireConfirm, so a missing plugin is
     * reported even without confirmation. The UUID is looked up inside the scheduled task.
     */
    public String lpSetPlayerGroup(String playerName, String group, boolean confirm) throws Exception {
        var safeName = sanitizePlayerName(playerName);
        if (!ctx.getConfig().permissions().has("luckperms.set-player-group"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms())
            return "LuckPerms not installed.";
        requireConfirm(confirm, "lp_set_player_group");
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            var uuid = Bukkit.getOfflinePlayer(safeName).getUniqueId();
            // The helper's future is bridged into this one. A failed helper future, or the helper
            // throwing, becomes "Error: " text instead of an exceptional completion.
            try {
                com.alvovio.integration.helpers.LuckPermsHelper.setPlayerGroup(safeName, group, uuid)
                        .thenAccept(future::complete)
                        .exceptionally(ex -> { future.complete("Error: " + ex.getMessage()); return null; });
            } catch (Exception e) {
                future.complete("Error: " + e.getMessage());
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * A targetType of "player", in any case, sanitizes the target and resolves a UUID. Any other
     * type passes the target through unsanitized with a null UUID, leaving its meaning to
     * LuckPermsHelper; for example, "Player" counts as a player and "group" does not.
     */
    public String lpAddPermission(String target, String targetType, String perm, boolean confirm) throws Exception {
        var safeTarget = "player".equalsIgnoreCase(targetType) ? sanitizePlayerName(target) : target;
        if (!ctx.getConfig().permissions().has("luckperms.add-permission"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms())
            return "LuckPerms not installed.";
        requireConfirm(confirm, "lp_add_permission");
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            var uuid = "player".equalsIgnoreCase(targetType) ? Bukkit.getOfflinePlayer(safeTarget).getUniqueId() : null;
            try {
                com.alvovio.integration.helpers.LuckPermsHelper.addPermission(safeTarget, targetType, perm, uuid)
                        .thenAccept(future::complete)
                        .exceptionally(ex -> { future.complete("Error: " + ex.getMessage()); return null; });
            } catch (Exception e) {
                future.complete("Error: " + e.getMessage());
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Mirrors lpAddPermission: the same player/other split decides sanitizing and the UUID, and
     * the helper's future is bridged into the result the same way.
     */
    public String lpRemovePermission(String target, String targetType, String perm, boolean confirm) throws Exception {
        var safeTarget = "player".equalsIgnoreCase(targetType) ? sanitizePlayerName(target) : target;
        if (!ctx.getConfig().permissions().has("luckperms.remove-permission"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms())
            return "LuckPerms not installed.";
        requireConfirm(confirm, "lp_remove_permission");
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            var uuid = "player".equalsIgnoreCase(targetType) ? Bukkit.getOfflinePlayer(safeTarget).getUniqueId() : null;
            try {
                com.alvovio.integration.helpers.LuckPermsHelper.removePermission(safeTarget, targetType, perm, uuid)
                        .thenAccept(future::complete)
                        .exceptionally(ex -> { future.complete("Error: " + ex.getMessage()); return null; });
            } catch (Exception e) {
                future.complete("Error: " + e.getMessage());
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Reads the Bukkit permission check of an online player rather than querying LuckPerms data,
     * and returns "true" or "false" as text. An offline player gets "Player not online.", though
     * the method is still gated on LuckPerms being installed.
     */
    public String lpCheckPermission(String playerName, String perm) throws Exception {
        var safeName = sanitizePlayerName(playerName);
        if (!ctx.getConfig().permissions().has("luckperms.check-permission"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms())
            return "LuckPerms not installed.";
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                var player = Bukkit.getPlayer(safeName);
                if (player != null) {
                    future.complete(String.valueOf(player.hasPermission(perm)));
                } else {
                    future.complete("Player not online.");
                }
            } catch (Exception e) {
                future.complete("Error: " + e.getMessage());
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Confirmation is checked before LuckPerms presence, so an unconfirmed call throws even when
     * LuckPerms is absent. A weight of 0 or less is skipped: name "vip" with weight 10 sends "lp
     * creategroup vip" and then "lp group vip setweight 10", and reports "Created group: vip
     * (weight=10)".
     */
    public String lpCreateGroup(String name, int weight, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("luckperms.create-group"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "lp_create_group");
        if (!ctx.getPlugin().hasLuckPerms())
            return "LuckPerms not installed.";
        // Validate group names to prevent command-string injection
        if (!name.matches("^[a-zA-Z0-9._-]{1,64}$"))
            throw new IllegalArgumentException("Invalid group name: must be 1-64 chars of [a-zA-Z0-9._-].");
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // Both commands run in order in the same task, so setweight targets the group that
                // creategroup has just been asked to make. The outcome of the commands is not read
                // back.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp creategroup " + name);
                if (weight > 0) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp group " + name + " setweight " + weight);
                }
                future.complete("Created group: " + name + (weight > 0 ? " (weight=" + weight + ")" : ""));
            } catch (Exception e) {
                future.complete("Error: " + e.getMessage());
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Reports "Deleted group" once the command is dispatched, whether or not the group existed.
     */
    public String lpDeleteGroup(String name, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("luckperms.delete-group"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "lp_delete_group");
        if (!ctx.getPlugin().hasLuckPerms())
            return "LuckPerms not installed.";
        // Validate group names to prevent command-string injection
        if (name == null || !name.matches("^[a-zA-Z0-9._-]{1,64}$"))
            throw new IllegalArgumentException("Invalid group name: must be 1-64 chars of [a-zA-Z0-9._-].");
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp deletegroup " + name);
                future.complete("Deleted group: " + name);
            } catch (Exception e) {
                future.complete("Error: " + e.getMessage());
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * The group name is only checked for null or empty, not against the regex, because it is
     * looked up through the API rather than put into a command.
     */
    public String lpListGroupPermissions(String group) throws Exception {
        if (!ctx.getConfig().permissions().has("luckperms.list-group-permissions"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms())
            return "LuckPerms not installed.";
        if (group == null || group.isEmpty())
            throw new IllegalArgumentException("Group name required.");
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                var luckPerms = LuckPermsProvider.get();
                // getGroup finds only groups that are already loaded, so an existing but unloaded
                // group reads as not found.
                var groupInfo = luckPerms.getGroupManager().getGroup(group);
                if (groupInfo == null) {
                    future.complete("Group not found: " + group);
                    return;
                }
                var sb = new StringBuilder();
                sb.append("=== Permissions for group '").append(group).append("' ===\n");
                // Only PermissionNode entries are listed, so inheritance and other node types are
                // left out.
                groupInfo.getNodes().stream()
                        .filter(node -> node instanceof PermissionNode)
                        .map(node -> (PermissionNode) node)
                        .forEach(node -> sb.append(node.getPermission())
                                .append(" [").append(node.getValue() ? "allow" : "deny").append("]\n"));
                var res = sb.toString().trim();
                // After trim, the header is the only line when no node was added, so a string with
                // no newline means no permissions. For example, vip with fly.use=true gives "===
                // Permissions for group 'vip' ===\nfly.use [allow]".
                future.complete(!res.contains("\n") ? "No permissions for group: " + group : res);
            } catch (Exception e) {
                future.complete("Error: " + e.getMessage());
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * The weight is not range checked, so any int, including a negative one, goes into the
     * command.
     */
    public String lpSetGroupWeight(String group, int weight, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("luckperms.set-group-weight"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "lp_set_group_weight");
        if (!ctx.getPlugin().hasLuckPerms())
            return "LuckPerms not installed.";
        if (!group.matches("^[a-zA-Z0-9._-]{1,64}$"))
            throw new IllegalArgumentException("Invalid group name: must be 1-64 chars of [a-zA-Z0-9._-].");
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp group " + group + " setweight " + weight);
                future.complete("Set weight of group '" + group + "' to " + weight);
            } catch (Exception e) {
                future.complete("Error: " + e.getMessage());
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    public String lpLogSearch(String query) throws Exception {
        if (!ctx.getConfig().permissions().has("luckperms.log-search"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasLuckPerms())
            return "LuckPerms not installed.";
        if (query == null || query.isEmpty())
            throw new IllegalArgumentException("Query required.");
        // Strip control characters and shell-hostile chars from query before dispatching
        var safeQuery = query.replaceAll("[\\n\\r\\t\\x00-\\x1F;`$|&]", " ").trim();
        // A query made only of stripped characters, such as ";;", becomes blank after trim and is
        // rejected here. "foo;bar", by contrast, is sent as "foo bar".
        if (safeQuery.isEmpty())
            throw new IllegalArgumentException("Query cannot be empty after sanitization.");
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // Search output goes to the console, so the returned text only echoes the query
                // that was dispatched.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp log search " + safeQuery);
                future.complete("Log search dispatched for: " + safeQuery);
            } catch (Exception e) {
                future.complete("Error: " + e.getMessage());
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    public String lpBulkUpdate(String file, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("luckperms.bulk-update"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "lp_bulk_update");
        if (!ctx.getPlugin().hasLuckPerms())
            return "LuckPerms not installed.";
        if (file == null || file.isEmpty())
            throw new IllegalArgumentException("File name required.");
        // Enforce plain filename — no path traversal (handle both / and \ separators)
        var base = file;
        // Keeps only the text after the last slash or backslash: "../x/data.json" becomes
        // "data.json", while "dir/" becomes empty and then fails the regex below.
        int lastSlash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
        if (lastSlash >= 0) base = base.substring(lastSlash + 1);
        var safeFile = base;
        if (!safeFile.matches("^[a-zA-Z0-9._-]{1,64}$"))
            throw new IllegalArgumentException("Invalid file name: must be 1-64 chars of [a-zA-Z0-9._-].");
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // Only the bare file name is passed on; which directory it is read from is left to
                // the dispatched command.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp bulk update " + safeFile);
                future.complete("Bulk update dispatched from: " + safeFile);
            } catch (Exception e) {
                future.complete("Error: " + e.getMessage());
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }
}
