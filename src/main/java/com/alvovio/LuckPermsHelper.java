/*
 * Reads and edits LuckPerms groups, users' group membership and permission nodes through the API
 * from LuckPermsProvider. User operations load the user by UUID and block for up to 5 seconds on
 * each asynchronous load or save, so slow storage surfaces as a TimeoutException. Player names are
 * only echoed in replies; the UUID decides which user is read or changed. Unknown group names
 * become IllegalArgumentException before anything is modified.
 */
package com.alvovio;

import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.util.Tristate;

public class LuckPermsHelper {

    /**
     * LuckPermsProvider throws IllegalStateException when the LuckPerms API is not loaded, so
     * every method here fails that way too.
     */
    public static LuckPerms get() {
        return LuckPermsProvider.get();
    }

    public static String listGroups() {
        LuckPerms lp = get();
        StringBuilder sb = new StringBuilder("=== LuckPerms Groups ===\n");
        // Only groups already loaded into memory are listed; a missing display name falls back to
        // the group name, and an unset weight prints "none".
        for (Group g : lp.getGroupManager().getLoadedGroups()) {
            String display = g.getDisplayName() != null ? g.getDisplayName() : g.getName();
            OptionalInt weight = g.getWeight();
            sb.append(g.getName()).append(" (display: ").append(display).append(", weight: ").append(weight.isPresent() ? weight.getAsInt() : "none").append(")\n");
        }
        return sb.toString();
    }

    public static String getPlayerGroups(String playerName, UUID uuid) throws Exception {
        LuckPerms lp = get();
        User user = lp.getUserManager().loadUser(uuid).get(5, TimeUnit.SECONDS);
        if (user == null) throw new IllegalArgumentException("Player not found in LuckPerms: " + playerName);
        String primary = user.getPrimaryGroup();
        StringBuilder sb = new StringBuilder("Player: " + playerName + "\nPrimary group: " + primary + "\nAll groups:\n");
        // Group memberships are the user's inheritance nodes; each one yields a line, and the
        // group equal to the primary group is tagged.
        user.getNodes().stream()
                .filter(n -> n instanceof InheritanceNode)
                .map(n -> ((InheritanceNode) n).getGroupName())
                .forEach(g -> sb.append("  - ").append(g).append(g.equals(primary) ? " (primary)" : "").append('\n'));
        return sb.toString();
    }

    public static String setPlayerGroup(String playerName, String groupName, UUID uuid) throws Exception {
        LuckPerms lp = get();
        // The group is checked before the user is loaded, so an unknown group leaves the user
        // untouched.
        if (lp.getGroupManager().getGroup(groupName) == null) {
            throw new IllegalArgumentException("Group not found: " + groupName);
        }
        User user = lp.getUserManager().loadUser(uuid).get(5, TimeUnit.SECONDS);
        // Existing inheritance nodes are collected into a list before any removal, so nothing is
        // removed while the node stream is still reading. Afterwards the user inherits only
        // groupName, which also becomes primary; saveUser then persists the change.
        user.getNodes().stream()
                .filter(n -> n instanceof InheritanceNode)
                .collect(Collectors.toList())
                .forEach(user.data()::remove);
        user.data().add(InheritanceNode.builder(groupName).build());
        user.setPrimaryGroup(groupName);
        lp.getUserManager().saveUser(user).get(5, TimeUnit.SECONDS);
        return "Set " + playerName + "'s primary group to '" + groupName + "'";
    }

    public static String addPermission(String target, String targetType, String permission, UUID uuid) throws Exception {
        LuckPerms lp = get();
        Node node = Node.builder(permission).build();
        // Any targetType other than "group", ignoring case, is handled as a player, identified by
        // uuid rather than by target.
        if ("group".equalsIgnoreCase(targetType)) {
            Group g = lp.getGroupManager().getGroup(target);
            if (g == null) throw new IllegalArgumentException("Group not found: " + target);
            g.data().add(node);
            lp.getGroupManager().saveGroup(g).get(5, TimeUnit.SECONDS);
            return "Added '" + permission + "' to group '" + target + "'";
        } else {
            User user = lp.getUserManager().loadUser(uuid).get(5, TimeUnit.SECONDS);
            user.data().add(node);
            lp.getUserManager().saveUser(user).get(5, TimeUnit.SECONDS);
            return "Added '" + permission + "' to player '" + target + "'";
        }
    }

    public static String removePermission(String target, String targetType, String permission, UUID uuid) throws Exception {
        LuckPerms lp = get();
        // The node is built just as in addPermission, so a permission added there is matched and
        // removed here.
        Node node = Node.builder(permission).build();
        if ("group".equalsIgnoreCase(targetType)) {
            Group g = lp.getGroupManager().getGroup(target);
            if (g == null) throw new IllegalArgumentException("Group not found: " + target);
            g.data().remove(node);
            lp.getGroupManager().saveGroup(g).get(5, TimeUnit.SECONDS);
            return "Removed '" + permission + "' from group '" + target + "'";
        } else {
            User user = lp.getUserManager().loadUser(uuid).get(5, TimeUnit.SECONDS);
            user.data().remove(node);
            lp.getUserManager().saveUser(user).get(5, TimeUnit.SECONDS);
            return "Removed '" + permission + "' from player '" + target + "'";
        }
    }

    public static String checkPermission(String playerName, String permission, UUID uuid) throws Exception {
        LuckPerms lp = get();
        User user = lp.getUserManager().loadUser(uuid).get(5, TimeUnit.SECONDS);
        // Uses the user's cached permission data; the printed Tristate name is TRUE, FALSE or
        // UNDEFINED.
        CachedPermissionData data = user.getCachedData().getPermissionData();
        Tristate result = data.checkPermission(permission);
        return "Player: " + playerName + "\nPermission: " + permission + "\nResult: " + result.name();
    }
}
