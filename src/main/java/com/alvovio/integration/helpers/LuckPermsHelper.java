/*
 * Wraps the LuckPerms API in static methods that list loaded groups, report a player's groups,
 * change a player's primary group, add or remove a permission node on a group or player, and check
 * a player's permission. Each of these returns a CompletableFuture of a readable message. Player
 * operations load the user by UUID, change its node data and save it through the user manager
 * before the message is produced. Group operations use the already loaded group and save it
 * through the group manager. An unknown group produces a failed future holding an
 * IllegalArgumentException rather than a thrown exception.
 */
package com.alvovio.integration.helpers;

import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.util.Tristate;

public class LuckPermsHelper {
    /** Default timeout for async LuckPerms operations in seconds. */
    private static final long DEFAULT_TIMEOUT_SECONDS = 5L;

    /**
     * Asks the provider for the API instance on every call instead of caching it, so each helper
     * uses whatever instance the provider currently holds.
     */
    public static LuckPerms get() { return LuckPermsProvider.get(); }

    /**
     * Runs on the common fork-join pool through supplyAsync and writes one line per group. Only
     * groups currently loaded in memory appear.
     */
    public static CompletableFuture<String> listGroups() {
        return CompletableFuture.supplyAsync(() -> {
            LuckPerms lp = get();
            StringBuilder sb = new StringBuilder("=== LuckPerms Groups ===\n");
            for (Group g : lp.getGroupManager().getLoadedGroups()) {
                // Falls back to the internal name when no display name is set, so a group without
                // one prints as "admin (display: admin, weight: none)".
                String display = g.getDisplayName() != null ? g.getDisplayName() : g.getName();
                OptionalInt weight = g.getWeight();
                sb.append(g.getName()).append(" (display: ").append(display)
                  .append(", weight: ").append(weight.isPresent() ? weight.getAsInt() : "none").append(")\n");
            }
            return sb.toString();
        });
    }

    /**
     * Only uuid selects the user; playerName appears solely in the message text.
     */
    public static CompletableFuture<String> getPlayerGroups(String playerName, UUID uuid) {
        LuckPerms lp = get();
        return lp.getUserManager().loadUser(uuid).thenApply(user -> {
            // Throwing inside thenApply completes the returned future exceptionally instead of
            // throwing to the caller.
            if (user == null) throw new IllegalArgumentException("Player not found in LuckPerms: " + playerName);
            String primary = user.getPrimaryGroup();
            StringBuilder sb = new StringBuilder("Player: " + playerName + "\nPrimary group: " + primary + "\nAll groups:\n");
            // Lists only the inheritance nodes held directly by the user, not groups reached
            // through other groups. The primary marker uses case-sensitive equality with the
            // primary group name.
            user.getNodes().stream()
                .filter(n -> n instanceof InheritanceNode)
                .map(n -> ((InheritanceNode)n).getGroupName())
                .forEach(g -> sb.append("  - ").append(g).append(g.equals(primary)?" (primary)":"").append('\n'));
            return sb.toString();
        });
    }

    /**
     * The group is checked synchronously before the user is loaded, so an unknown group fails
     * without the user ever being loaded.
     */
    public static CompletableFuture<String> setPlayerGroup(String playerName, String groupName, UUID uuid) {
        LuckPerms lp = get();
        if (lp.getGroupManager().getGroup(groupName) == null)
            return CompletableFuture.failedFuture(new IllegalArgumentException("Group not found: " + groupName));
        return lp.getUserManager().loadUser(uuid).thenCompose(user -> {
            // Removes any existing node for this group, matched case-insensitively, before one
            // fresh node is added, so repeated calls leave a single node. Nodes are collected into
            // a list first so the removal does not change the collection while it is being
            // streamed. Memberships in other groups are kept.
            user.getNodes().stream().filter(n -> n instanceof InheritanceNode)
                .filter(n -> ((InheritanceNode)n).getGroupName().equalsIgnoreCase(groupName))
                .collect(Collectors.toList()).forEach(user.data()::remove);
            user.data().add(InheritanceNode.builder(groupName).build());
            // Both the node change and the new primary group are persisted by the save below, and
            // the message is produced only after that save completes.
            user.setPrimaryGroup(groupName);
            return lp.getUserManager().saveUser(user).thenApply(v -> "Set " + playerName + "'s primary group to '" + groupName + "'");
        });
    }

    /**
     * A targetType of "group", in any case, selects the group path. Any other value, including
     * null, is treated as a player and uses uuid; in that case target only appears in the message.
     */
    public static CompletableFuture<String> addPermission(String target, String targetType, String permission, UUID uuid) {
        LuckPerms lp = get();
        // Built from the permission string alone, with no context or expiry added.
        Node node = Node.builder(permission).build();
        if ("group".equalsIgnoreCase(targetType)) {
            Group g = lp.getGroupManager().getGroup(target);
            if (g == null) return CompletableFuture.failedFuture(new IllegalArgumentException("Group not found: " + target));
            g.data().add(node);
            return lp.getGroupManager().saveGroup(g).thenApply(v -> "Added '" + permission + "' to group '" + target + "'");
        }
        return lp.getUserManager().loadUser(uuid).thenCompose(user -> {
            user.data().add(node);
            return lp.getUserManager().saveUser(user).thenApply(v -> "Added '" + permission + "' to player '" + target + "'");
        });
    }

    /**
     * Mirrors addPermission: the same targetType rule applies, and the node is built the same way
     * so it can match the one added there.
     */
    public static CompletableFuture<String> removePermission(String target, String targetType, String permission, UUID uuid) {
        LuckPerms lp = get();
        Node node = Node.builder(permission).build();
        if ("group".equalsIgnoreCase(targetType)) {
            Group g = lp.getGroupManager().getGroup(target);
            if (g == null) return CompletableFuture.failedFuture(new IllegalArgumentException("Group not found: " + target));
            // Removal matches by node equality, so a node on the group with different attributes
            // is not removed.
            g.data().remove(node);
            return lp.getGroupManager().saveGroup(g).thenApply(v -> "Removed '" + permission + "' from group '" + target + "'");
        }
        return lp.getUserManager().loadUser(uuid).thenCompose(user -> {
            user.data().remove(node);
            return lp.getUserManager().saveUser(user).thenApply(v -> "Removed '" + permission + "' from player '" + target + "'");
        });
    }

    /**
     * Reads the user's cached permission data rather than the stored nodes, so inherited and group
     * permissions count. The result name is TRUE, FALSE or UNDEFINED; UNDEFINED means nothing sets
     * the permission either way.
     */
    public static CompletableFuture<String> checkPermission(String playerName, String permission, UUID uuid) {
        LuckPerms lp = get();
        return lp.getUserManager().loadUser(uuid).thenApply(user -> {
            CachedPermissionData data = user.getCachedData().getPermissionData();
            Tristate result = data.checkPermission(permission);
            return "Player: " + playerName + "\nPermission: " + permission + "\nResult: " + result.name();
        });
    }
}
