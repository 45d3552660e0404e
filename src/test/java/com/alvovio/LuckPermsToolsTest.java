/*
 * Starts one shared server with LuckPerms and Vault and the listed keys turned on, and joins
 * Steve. It drives the lp_* tools and the vault prefix tools and checks each reply against the
 * LuckPerms API, Vault's Chat provider, Steve's permissions, the console and files under the
 * server root. The methods run in @Order sequence because state carries over: groups created
 * earlier remain, and Steve keeps builder and his prefix. The last method closes the shared server
 * and starts one of its own.
 */
package com.alvovio;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.util.Tristate;
import net.milkbowl.vault.chat.Chat;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** J37 (the lp_* tools) and J38 (vault_get_prefix, vault_set_prefix) through the LuckPerms and Vault stand-ins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LuckPermsToolsTest {
    static TestServer ts;
    static Player steve;

    @BeforeAll
    static void up() throws Exception {
        ts = TestServer.start(n -> n.equals("LuckPerms") || n.equals("Vault"), Map.of(),
                "luckperms.set-player-group", "luckperms.add-permission", "luckperms.remove-permission",
                "luckperms.create-group", "luckperms.delete-group", "luckperms.set-group-weight",
                "luckperms.log-search", "luckperms.bulk-update", "vault-meta.set-prefix");
        steve = ts.server.join("Steve");
    }

    @AfterAll
    static void down() { ts.close(); }

    /**
     * The provider is looked up on each call rather than held in a field.
     */
    static LuckPerms lp() { return LuckPermsProvider.get(); }

    @Test
    @Order(1)
    void createWeighListAndDeleteGroups() throws Exception {
        // The reply repeats the weight. The Group read afterwards is the live object, so the later
        // weight change shows through it without a new lookup.
        assertEquals("Created group: vip (weight=20)", ts.text("lp_create_group", "name", "vip", "weight", 20, "confirm", true));
        Group vip = lp().getGroupManager().getGroup("vip");
        assertEquals(20, vip.getWeight().getAsInt());
        assertEquals("Set weight of group 'vip' to 50", ts.text("lp_set_group_weight", "group", "vip", "weight", 50, "confirm", true));
        assertEquals(50, vip.getWeight().getAsInt());
        // lines() with anyMatch requires one whole line to equal the entry, not just contain it.
        assertTrue(ts.text("lp_list_groups").lines().anyMatch("vip (weight=50)"::equals));
        ts.text("lp_create_group", "name", "temp", "confirm", true);
        assertEquals("Deleted group: temp", ts.text("lp_delete_group", "name", "temp", "confirm", true));
        assertNull(lp().getGroupManager().getGroup("temp"));
        // Changes are saved to storage.json, which holds the final weight of 50.
        assertTrue(Files.readString(ts.root.resolve("plugins/LuckPerms/storage.json")).contains("\"weight\": 50"));
    }

    @Test
    @Order(2)
    void playerGroupsAndPermissions() throws Exception {
        ts.text("lp_create_group", "name", "builder", "confirm", true);
        // Setting the primary group keeps the existing default membership, so the groups read
        // 'default, builder'.
        assertEquals("Set Steve's primary group to 'builder'", ts.text("lp_set_player_group", "player", "Steve", "group", "builder", "confirm", true));
        assertEquals("default, builder", ts.text("lp_get_player_groups", "player", "Steve"));
        assertEquals("builder", lp().getUserManager().getUser("Steve").getPrimaryGroup());

        assertEquals("Added 'worldedit.wand' to group 'builder'", ts.text("lp_add_permission", "target", "builder",
                "target_type", "group", "permission", "worldedit.wand", "confirm", true));
        assertEquals("=== Permissions for group 'builder' ===\nworldedit.wand [allow]", ts.text("lp_list_group_permissions", "group", "builder"));
        // Steve gets worldedit.wand through builder, and the tool answers with the plain string
        // true.
        assertEquals("true", ts.text("lp_check_permission", "player", "Steve", "permission", "worldedit.wand"));

        ts.text("lp_add_permission", "target", "Steve", "target_type", "player", "permission", "essentials.fly", "confirm", true);
        // A node set on the player shows through Bukkit's hasPermission on the joined Player.
        assertTrue(steve.hasPermission("essentials.fly"));
        assertEquals("Removed 'essentials.fly' from player 'Steve'", ts.text("lp_remove_permission", "target", "Steve",
                "target_type", "player", "permission", "essentials.fly", "confirm", true));
        assertEquals("false", ts.text("lp_check_permission", "player", "Steve", "permission", "essentials.fly"));
        // After removal the node is gone, so the cached check gives UNDEFINED rather than FALSE,
        // and the tool reports that as false.
        assertEquals(Tristate.UNDEFINED, lp().getUserManager().getUser("Steve").getCachedData().getPermissionData().checkPermission("essentials.fly"));
    }

    @Test
    @Order(3)
    void bulkUpdateAndLogSearch() throws Exception {
        // Each line is one command: it creates mod, grants kick.use, sets the weight to 30 and
        // makes mod Alex's parent, all checked below.
        Files.writeString(ts.root.resolve("plugins/LuckPerms/staff.txt"),
                "# moderators\ncreategroup mod\ngroup mod permission set kick.use\ngroup mod setweight 30\nuser Alex parent set mod\n");
        assertEquals("Bulk update dispatched from: staff.txt", ts.text("lp_bulk_update", "file", "../staff.txt", "confirm", true));
        Group mod = lp().getGroupManager().getGroup("mod");
        assertEquals(30, mod.getWeight().getAsInt());
        // A pattern-matching instanceof picks the permission node out of the group's nodes.
        assertTrue(mod.getNodes().stream().anyMatch(n -> n instanceof PermissionNode p && p.getPermission().equals("kick.use")));
        // Alex never joined, so his user exists only because of the bulk file.
        assertEquals("mod", lp().getUserManager().getUser("Alex").getPrimaryGroup());

        // The search runs as a command, so its result is read from the console, where the earlier
        // grant appears as a group log entry.
        assertEquals("Log search dispatched for: kick.use", ts.text("lp_log_search", "query", "kick.use"));
        assertTrue(ts.text("read_console", "lines", 40).contains("[G] mod: permission set kick.use true"));
    }

    @Test
    @Order(4)
    void setAndReadChatPrefixAndSuffix() throws Exception {
        // The trailing space in '[Admin] ' and the leading space in ' *' are kept, as the quoted
        // values below show.
        assertEquals("Set prefix for Steve to '[Admin] '", ts.text("vault_set_prefix", "player", "Steve", "type", "prefix", "value", "[Admin] ", "confirm", true));
        ts.text("vault_set_prefix", "player", "Steve", "type", "suffix", "value", " *", "confirm", true);
        assertEquals("[Admin] ", Bukkit.getServicesManager().getRegistration(Chat.class).getProvider().getPlayerPrefix(steve));
        assertEquals("Player: Steve\nPrefix: '[Admin] '\nSuffix: ' *'", ts.text("vault_get_prefix", "player", "Steve"));
    }

    @Test
    @Order(5)
    void unknownGroupsAndPlayers() throws Exception {
        assertTrue(ts.text("lp_set_player_group", "player", "Steve", "group", "nope", "confirm", true).contains("Group not found: nope"));
        assertTrue(ts.text("lp_add_permission", "target", "nope", "target_type", "group", "permission", "a.b", "confirm", true).contains("Group not found: nope"));
        long start = System.nanoTime();
        String empty = ts.text("lp_add_permission", "target", "default", "target_type", "group", "permission", "", "confirm", true);
        // An empty permission must fail with a real message, not 'Error: null', and within 10
        // seconds, since 10_000_000_000 ns is 10 s.
        assertTrue(empty.startsWith("Error: ") && !empty.equals("Error: null") && System.nanoTime() - start < 10_000_000_000L, empty);
        assertEquals("Group not found: nope", ts.text("lp_list_group_permissions", "group", "nope"));
        // A space makes the group name invalid.
        assertTrue(ts.text("lp_create_group", "name", "bad name", "confirm", true).startsWith("Error: Invalid group name"));
        ts.text("lp_delete_group", "name", "nope", "confirm", true);
        // The result of the delete is read from the console, where LuckPerms reports that there is
        // no such group.
        assertTrue(ts.text("read_console", "lines", 10).contains("No group named nope."));
        assertEquals("Player not online.", ts.text("lp_check_permission", "player", "Nobody", "permission", "a.b"));
        assertEquals("Not found.", ts.text("vault_get_prefix", "player", "Nobody"));
        // Ste is the start of Steve but not an exact name, so no player matches.
        assertEquals("Not found.", ts.text("vault_set_prefix", "player", "Ste", "type", "prefix", "value", "x", "confirm", true));
    }

    /** Last: a second server (no keys turned on) replaces the shared one as Bukkit's server. */
    @Test
    @Order(6)
    void keysThatAreOffAnswerDisabled() throws Exception {
        // The shared server is closed first so that a new server with no keys can take its place.
        ts.close();
        try (TestServer off = TestServer.start(n -> n.equals("LuckPerms") || n.equals("Vault"), Map.of())) {
            off.server.join("Steve");
            assertEquals("Error: Disabled.", off.text("lp_create_group", "name", "vip", "confirm", true));
            assertEquals("Error: Disabled.", off.text("vault_set_prefix", "player", "Steve", "type", "prefix", "value", "x", "confirm", true));
            // Reading a prefix needs no key, so it still answers while setting one is disabled.
            assertTrue(off.text("vault_get_prefix", "player", "Steve").startsWith("Player: Steve"));
        }
    }
}
