/*
 * Drives the console-command integration tools through one shared server and checks their effects
 * on players, worlds, bans, the economy and the console log. The server is started once before all
 * tests with a plug-in filter that accepts every name and the permissions listed below; two
 * players join it and stay for every test. Tests call tools by name with key/value arguments
 * through ts.text, then read state back from the server objects or from the last 60 console lines.
 * Because the tests share players, each test sets positions and health itself before asserting.
 * The server is closed after the last test.
 */
package com.alvovio;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.BanEntry;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.*;

/** J46-J49, J52: the console-command plug-ins (Essentials, GriefPrevention, MythicMobs, DiscordSRV). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandIntegrationsTest {
    /**
     * Shared by every test; created in up and closed in down.
     */
    static TestServer ts;
    static World world;
    static Player steve, alex;

    @BeforeAll
    static void up() throws Exception {
        // The filter n -> true accepts every plug-in name, unlike absentPlugInsAnswerNotInstalled,
        // whose filter accepts none and gets 'not installed' answers; the trailing strings are the
        // permissions this class's tools use.
        ts = TestServer.start(n -> true, Map.of(), "essentialsx.heal", "essentialsx.fly", "essentialsx.speed", "essentialsx.nick",
                "essentialsx.kit", "essentialsx.hat", "essentialsx.set-home", "essentialsx.home", "essentialsx.tppos",
                "essentialsx.back", "essentialsx.warp", "essentialsx.tp", "essentialsx.mute", "essentialsx.tempban",
                "essentialsx.balance-top", "griefprevention.create-claim", "griefprevention.delete-claim", "griefprevention.trust",
                "griefprevention.adjust-claim", "griefprevention.set-claim-flag", "mythicmobs.spawn-mob", "mythicmobs.reload",
                "discordsrv.broadcast");
        world = ts.server.getWorld("world");
        // Steve and Alex join once, so later tests see whatever position, health or inventory
        // earlier tests left behind.
        steve = ts.server.join("Steve");
        alex = ts.server.join("Alex");
    }

    @AfterAll
    static void down() { ts.close(); }

    /**
     * Many tools report through the console log rather than their return text, so assertions
     * search the last 60 lines for the marker the tool just logged.
     */
    static String console() throws Exception { return ts.text("read_console", "lines", 60); }

    static void at(Player p, double x, double y, double z) { p.teleport(new Location(world, x, y, z)); }

    /**
     * All three coordinates are compared in one call with a 1e-9 tolerance, and a failure message
     * shows the whole location.
     */
    static void assertAt(Player p, double x, double y, double z) {
        Location l = p.getLocation();
        assertArrayEquals(new double[]{x, y, z}, new double[]{l.getX(), l.getY(), l.getZ()}, 1e-9, p.getName() + " at " + l);
    }

    @Test
    void essentialsChangesThePlayer() throws Exception {
        // Health is lowered first so the heal has something to restore; the check compares against
        // getMaxHealth rather than a fixed value.
        steve.setHealth(5);
        // Changing tools are called with confirm=true; without it the call is refused, as
        // badNamesAndMissingConfirmAreRefused shows.
        assertEquals("Healed Steve", ts.text("ess_heal", "player", "Steve", "confirm", true));
        assertEquals(steve.getMaxHealth(), steve.getHealth());
        ts.text("ess_fly", "player", "Steve", "confirm", true);
        assertTrue(steve.getAllowFlight());
        ts.text("ess_speed", "player", "Steve", "type", "fly", "speed", 0.5, "confirm", true);
        assertEquals(0.5f, steve.getFlySpeed());
        ts.text("ess_nick", "player", "Steve", "nick", "Captain", "confirm", true);
        assertEquals("Captain", steve.getDisplayName());
        ts.text("ess_kit", "player", "Steve", "kit", "tools", "confirm", true);
        // Inventory contents can hold null slots, hence the nonNull filter before looking for the
        // pickaxe from the 'tools' kit.
        assertTrue(Arrays.stream(steve.getInventory().getContents()).filter(Objects::nonNull).anyMatch(i -> i.getType() == Material.STONE_PICKAXE));
        // The hat tool takes the held item, so a diamond block is put in the main hand first and
        // must end up as the helmet.
        steve.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_BLOCK));
        ts.text("ess_hat", "player", "Steve", "confirm", true);
        assertEquals(Material.DIAMOND_BLOCK, steve.getInventory().getHelmet().getType());
        ts.text("ess_list_kits");
        assertTrue(console().contains("Kits: tools, food"));
    }

    @Test
    void essentialsHomesWarpsAndBack() throws Exception {
        // Steve stands at (100, 70, 100) when the home is set, so 'base' records that spot, as the
        // home list shows.
        at(steve, 100, 70, 100);
        ts.text("ess_set_home", "player", "Steve", "name", "base", "confirm", true);
        ts.text("ess_tppos", "player", "Steve", "x", 0, "y", 80, "z", 0, "confirm", true);
        assertAt(steve, 0, 80, 0);
        ts.text("ess_list_homes", "player", "Steve");
        assertTrue(console().contains("base at world 100.0, 70.0, 100.0"));
        ts.text("ess_home", "player", "Steve", "home", "base");
        assertAt(steve, 100, 70, 100);
        // back returns to the position before the last teleport: tppos went to (0, 80, 0), then
        // home to (100, 70, 100), so back lands at (0, 80, 0).
        ts.text("ess_back", "player", "Steve", "confirm", true);
        assertAt(steve, 0, 80, 0);
        at(alex, -20, 65, 40);
        // The warp is set by a raw console command naming Alex, and Steve's warp then lands on
        // Alex's position at (-20, 65, 40).
        ts.console("essentials:setwarp arena Alex");
        ts.text("ess_warp", "player", "Steve", "warp", "arena", "confirm", true);
        assertAt(steve, -20, 65, 40);
        ts.text("ess_list_warps");
        assertTrue(console().contains("Warps: arena"));
        // Alex is moved away from the warp point so the tp check cannot pass by accident.
        at(alex, 1, 64, 1);
        ts.text("ess_tp", "player", "Steve", "target", "Alex", "confirm", true);
        assertAt(steve, 1, 64, 1);
    }

    @Test
    void essentialsMuteTempbanAndBalanceTop() throws Exception {
        // Notch joins only here; the tempban below removes him from the server.
        ts.server.join("Notch");
        ts.text("ess_mute", "player", "Notch", "minutes", 5, "reason", "spam", "confirm", true);
        // Chat from a muted player must not reach the console log.
        ts.server.chat("Notch", "buy cheap gold");
        assertFalse(console().contains("buy cheap gold"));
        ts.text("ess_tempban", "player", "Notch", "reason", "griefing", "days", 2, "confirm", true);
        assertNull(ts.server.getPlayerExact("Notch"));
        BanEntry ban = ts.server.getBanList(org.bukkit.BanList.Type.NAME).getBanEntries().stream()
                .filter(b -> b.getTarget().equals("Notch")).findFirst().orElseThrow();
        assertEquals("griefing", ban.getReason());
        // Two days are 2 × 86,400,000 = 172,800,000 ms; the ban's expiry minus now must be within
        // one minute of that, which allows for the time between ban and check.
        assertEquals(2 * 86_400_000L, ban.getExpiration().getTime() - System.currentTimeMillis(), 60_000);
        // The economy provider is fetched from the Bukkit services manager and credited directly,
        // so the top list has a known entry, shown with two decimals as 1234.50.
        Economy eco = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
        eco.depositPlayer(alex, 1234.5);
        ts.text("ess_balance_top", "page", 1);
        assertTrue(console().contains("1. Alex, 1234.50"));
    }

    @Test
    void griefPreventionClaims() throws Exception {
        // The corners are given high first, (10, 60, 10) and (0, 70, 0), to check that the claim
        // orders them itself.
        assertEquals("Creating claim for Steve", ts.text("gp_create_claim", "player", "Steve", "world", "world",
                "x1", 10, "y1", 60, "z1", 10, "x2", 0, "y2", 70, "z2", 0, "confirm", true));
        ts.text("gp_list_claims", "world", "world");
        // The claim is listed with sorted corners (0, 60, 0) to (10, 70, 10) and 11 × 11 = 121
        // blocks, so the size counts x and z inclusively and leaves out height.
        assertTrue(console().contains("#1 Steve world (0, 60, 0) to (10, 70, 10), 121 blocks"));
        ts.text("gp_trust", "player", "Alex", "claim_id", "1", "confirm", true);
        ts.text("gp_set_claim_flag", "claim_id", "1", "flag", "pvp", "value", "false", "confirm", true);
        // Only x and z corners are passed; the height 60 to 70 is kept, as the info line below
        // shows.
        ts.text("gp_adjust_claim", "claim_id", "1", "x1", -5, "z1", -5, "x2", 20, "z2", 20, "confirm", true);
        ts.text("gp_get_claim", "claim_id", "1");
        String info = console();
        assertTrue(info.contains("(-5, 60, -5) to (20, 70, 20)") && info.contains("Trusted: Alex") && info.contains("Flags: {pvp=false}"), info);
        ts.text("gp_delete_claim", "claim_id", "1", "confirm", true);
        ts.text("gp_player_claims", "player", "Steve");
        // After the delete, Steve owns no claims.
        assertTrue(console().contains("0 claim(s) for Steve"));
    }

    @Test
    void mythicMobsSpawnFromConfig() throws Exception {
        ts.text("mm_list_mobs");
        // mm_list_mobs shows each mob with its entity type in parentheses.
        assertTrue(console().contains("ZombieBrute (ZOMBIE"));
        // Fractional coordinates and a second world are used; two zombies must then appear in the
        // entity list of that world.
        assertEquals("Spawned 2x ZombieBrute", ts.text("mm_spawn_mob", "mob_name", "ZombieBrute", "world", "world_nether",
                "x", 5.7, "y", 64, "z", -3.2, "amount", 2, "confirm", true));
        assertTrue(ts.text("list_entities", "world", "world_nether").contains("ZOMBIE: 2"));
        ts.text("mm_mob_info", "mob_name", "ZombieBrute");
        assertTrue(console().contains("Health: 60.0"));
        // A new mob file is written under the server root and is only known after mm_reload, so
        // FrostWitch's info is read after the reload.
        Files.writeString(ts.root.resolve("plugins/MythicMobs/Mobs/Extra.yml"), "FrostWitch:\n  type: WITCH\n  health: 30\n");
        ts.text("mm_reload", "confirm", true);
        ts.text("mm_mob_info", "mob_name", "FrostWitch");
        assertTrue(console().contains("Type: WITCH"));
    }

    @Test
    void discordBroadcastIsLoggedAndLinksComeFromConfig() throws Exception {
        assertEquals("Broadcast sent", ts.text("ds_broadcast", "channel", "global", "message", "Restart in 5 minutes", "confirm", true));
        // The broadcast is written to the console with the channel and the message.
        assertTrue(console().contains("would send to #global (000000000000000000): Restart in 5 minutes"));
        Path cfg = ts.root.resolve("plugins/DiscordSRV/config.yml");
        // The config's empty LinkedAccounts map is replaced by one entry for Steve; no reload is
        // issued, so the lookups read the file at call time.
        Files.writeString(cfg, Files.readString(cfg).replace("LinkedAccounts: {}", "LinkedAccounts:\n  Steve: '123456789'"));
        ts.text("ds_lookup", "player", "Steve");
        ts.text("ds_lookup", "player", "Alex");
        String out = console();
        assertTrue(out.contains("Steve is linked to Discord user 123456789") && out.contains("Alex is not linked"), out);
    }

    @Test
    void listIntegrationsHooksEveryPlugIn() throws Exception {
        String list = ts.text("list_integrations");
        // No integration may carry the [NO] marker, and all 16 must report active.
        assertFalse(list.contains("[NO]"), list);
        assertTrue(list.contains("16/16 active"), list);
    }

    @Test
    void badNamesAndMissingConfirmAreRefused() throws Exception {
        // Player names with characters such as ';' or '!' and a home name of '../x' are refused
        // before any command runs.
        assertTrue(ts.text("ess_heal", "player", "St;eve!", "confirm", true).startsWith("Error: Invalid player name"));
        assertTrue(ts.text("ess_set_home", "player", "Steve", "name", "../x", "confirm", true).startsWith("Error: Invalid home/warp name"));
        assertEquals("Error: Invalid claim ID.", ts.text("gp_get_claim", "claim_id", "#!"));
        assertEquals("Error: Invalid mob name.", ts.text("mm_mob_info", "mob_name", "$$"));
        assertEquals("Error: Broadcast message is empty after sanitization.", ts.text("ds_broadcast", "message", ";|&", "confirm", true));
        // Alex's health is set to 3 so a refused heal is visible: it must still be 3 afterwards.
        alex.setHealth(3);
        assertEquals("Error: DESTRUCTIVE: 'ess_heal' requires confirm=true", ts.text("ess_heal", "player", "Alex"));
        assertEquals(3, alex.getHealth());
        assertEquals("Error: DESTRUCTIVE: 'mm_spawn_mob' requires confirm=true", ts.text("mm_spawn_mob", "mob_name", "CaveCrawler", "world", "world"));
        assertEquals("Error: DESTRUCTIVE: 'gp_create_claim' requires confirm=true", ts.text("gp_create_claim", "player", "Alex", "x2", 3, "z2", 3));
        assertEquals("Error: DESTRUCTIVE: 'ds_broadcast' requires confirm=true", ts.text("ds_broadcast", "message", "hi"));
        // The entity list of 'world' must hold no SPIDER after the refused spawn.
        assertFalse(ts.text("list_entities", "world", "world").contains("SPIDER"));
    }

    @Test
    @Order(Integer.MAX_VALUE) // a second server takes over Bukkit and the console log, so it comes last
    void absentPlugInsAnswerNotInstalled() throws Exception {
        // The second server's filter accepts no plug-in name and it has only two permissions;
        // try-with-resources closes it when the test ends.
        try (TestServer bare = TestServer.start(n -> false, Map.of(), "essentialsx.heal", "mythicmobs.spawn-mob")) {
            // Without the plug-in, the tool answers with plain 'not installed' text instead of an
            // error.
            assertEquals("Essentials not installed", bare.text("ess_heal", "player", "Steve", "confirm", true));
            assertEquals("Spark profiler plugin is not installed on this server.", bare.text("spark_profiler"));
            assertTrue(bare.text("list_integrations").contains("[NO] EssentialsX: NOT INSTALLED"));
        }
    }
}
