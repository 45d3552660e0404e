package com.alvovio;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** J26-J31: world, block, entity, scoreboard, visual and warp tools on the stand-in worlds. */
class WorldToolsTest {
    static TestServer ts;
    static World world, nether;

    @BeforeAll
    static void up() throws Exception {
        ts = TestServer.start(n -> false, Map.of(),
                "worlds.list", "worlds.gamerules", "worlds.backup", "worlds.teleport-player",
                "entities.list", "entities.kill", "entities.spawn",
                "time-weather.get-time", "time-weather.set-time", "time-weather.set-weather",
                "scoreboards.list", "scoreboards.set-score", "scoreboards.create-objective", "teams.manage",
                "blocks.get", "blocks.set", "spawn.get", "spawn.set",
                "visual.particles", "visual.bossbar", "visual.resource-pack",
                "warps.manage", "warps.list", "warps.use");
        world = Bukkit.getWorld("world");
        nether = Bukkit.getWorld("world_nether");
        // Alex is the only player online; list_worlds expects players=1 in "world", and later
        // tools target him by name.
        ts.console("join Alex");
    }

    @AfterAll
    static void down() { ts.close(); }

    static Player alex() { return Bukkit.getPlayerExact("Alex"); }

    static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    @Test
    void j26WorldsTimeWeatherRulesSpawnAndTeleport() throws Exception {
        String worlds = ts.text("list_worlds");
        assertTrue(worlds.contains("world players=1 env=NORMAL"), worlds);
        assertTrue(worlds.contains("world_nether players=0 env=NETHER"), worlds);

        // Time and weather are set separately, but get_time reports both phase and weather.
        ts.text("set_time", "world", "world", "time", "night");
        ts.text("set_weather", "world", "world", "weather", "thunder", "duration", 60);
        String time = ts.text("get_time", "world", "world");
        assertTrue(time.contains("phase=night") && time.contains("weather=thunder"), time);

        assertEquals("Set keepInventory=true", ts.text("set_gamerule", "world", "world", "rule", "keepInventory", "value", "true"));
        assertTrue(world.getGameRuleValue(GameRule.KEEP_INVENTORY));

        ts.text("set_spawn", "world", "world", "x", 10, "y", 70, "z", -5);
        assertTrue(ts.text("get_spawn", "world", "world").contains("spawn=10.0,70.0,-5.0"));

        ts.text("teleport_player", "player", "Alex", "world", "world_nether", "x", 5, "y", 40, "z", 6);
        assertEquals(nether, alex().getWorld());
        assertEquals(6.0, alex().getLocation().getZ());
        // Moves Alex back to the overworld so other tests that use him do not start in the nether.
        alex().teleport(new Location(world, 0, 64, 0));
    }

    @Test
    void j27BlocksScansAndSigns() throws Exception {
        assertEquals("Set STONE at 100,64,100", ts.text("set_block", "world", "world", "x", 100, "y", 64, "z", 100, "material", "stone", "confirm", true));
        ts.text("set_block", "world", "world", "x", 100, "y", 66, "z", 100, "material", "gold_block", "confirm", true);
        String block = ts.text("get_block", "world", "world", "x", 100, "y", 64, "z", 100);
        assertTrue(block.startsWith("block=STONE") && block.contains("biome=PLAINS"), block);

        // The box spans 3 x 4 x 3 = 36 blocks (x 99..101, y 63..66, z 99..101). Only the stone at
        // y=64 and the gold at y=66 are non-air.
        JsonObject count = json(ts.text("count_blocks", "world", "world", "x1", 99, "y1", 63, "z1", 99, "x2", 101, "y2", 66, "z2", 101));
        assertEquals(36, count.get("totalBlocks").getAsInt());
        assertEquals(2, count.get("nonAirBlocks").getAsInt());
        // The column x=100, z=100 from y=60 to 70 holds just the two placed blocks. With full=true
        // both are listed, and the result is small enough to carry no truncated key.
        JsonObject scan = json(ts.text("scan_region", "world", "world", "x1", 100, "y1", 60, "z1", 100, "x2", 100, "y2", 70, "z2", 100, "full", true));
        assertEquals(2, scan.getAsJsonArray("blocks").size());
        assertFalse(scan.has("truncated"));
        // The first column entry is GOLD_BLOCK, the higher of the two blocks placed at this
        // column.
        JsonObject column = json(ts.text("scan_column", "world", "world", "x", 100, "z", 100));
        assertEquals("GOLD_BLOCK", column.getAsJsonArray("blocks").get(0).getAsJsonObject().get("block").getAsString());
        JsonObject found = json(ts.text("find_blocks", "world", "world", "x1", 90, "y1", 60, "z1", 90, "x2", 110, "y2", 70, "z2", 110, "block", "GOLD_BLOCK"));
        assertEquals(66, found.getAsJsonArray("positions").get(0).getAsJsonObject().get("y").getAsInt());

        ts.text("set_block", "world", "world", "x", 102, "y", 64, "z", 100, "material", "OAK_SIGN", "confirm", true);
        // The empty fourth line shows up on read_sign as nothing after the final newline, since
        // each line is followed by one.
        assertEquals("Sign updated.", ts.text("write_sign", "world", "world", "x", 102, "y", 64, "z", 100,
                "line1", "Welcome", "line2", "to", "line3", "spawn", "line4", "", "confirm", true));
        assertEquals("Welcome\nto\nspawn\n", ts.text("read_sign", "world", "world", "x", 102, "y", 64, "z", 100));
        // 100,64,100 holds the stone placed earlier, so it is refused as not a sign.
        assertEquals("Not a sign.", ts.text("read_sign", "world", "world", "x", 100, "y", 64, "z", 100));
    }

    @Test
    void j28EntitiesLightningAndExplosions() throws Exception {
        // The type is given in lower case and still spawns a ZOMBIE. Zombies stand at x=300 and
        // x=330, and a cow at x=300.
        ts.text("spawn_entity", "world", "world_nether", "type", "zombie", "x", 300, "y", 40, "z", 300);
        assertEquals("Spawned ZOMBIE", ts.text("spawn_entity", "world", "world_nether", "type", "ZOMBIE", "x", 330, "y", 40, "z", 300));
        ts.text("spawn_entity", "world", "world_nether", "type", "COW", "x", 300, "y", 40, "z", 300);
        assertTrue(ts.text("list_entities", "world", "world_nether", "type", "zombie").contains("ZOMBIE: 2"));
        ts.server.join("Scout").teleport(new Location(nether, 300, 40, 300));
        // Scout stands at 300,40,300 with radius 5, so only the zombie there counts; the one at
        // x=330 is 30 blocks away.
        assertTrue(ts.text("list_entities", "player", "Scout", "radius", 5, "type", "zombie").contains("ZOMBIE: 1"));
        ts.server.quit("Scout");
        assertEquals("Removed 2 ZOMBIE", ts.text("kill_entities", "world", "world_nether", "type", "ZOMBIE", "confirm", true));
        String left = ts.text("list_entities", "world", "world_nether");
        assertTrue(left.contains("COW: 1") && !left.contains("ZOMBIE"), left);

        // Grass under the strike point gives fire room to appear at y=65.
        world.getBlockAt(200, 64, 200).setType(Material.GRASS_BLOCK);
        ts.text("strike_lightning", "world", "world", "x", 200, "y", 65, "z", 200, "confirm", true);
        assertEquals(Material.FIRE, world.getBlockAt(200, 65, 200).getType());

        // Builds a 7 x 7 x 7 stone cube from 217..223, 61..67, 197..203 around the blast centre.
        for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++) for (int z = -3; z <= 3; z++)
            world.getBlockAt(220 + x, 64 + y, 200 + z).setType(Material.STONE);
        ts.text("create_explosion", "world", "world", "x", 220, "y", 64, "z", 200, "power", 2, "confirm", true);
        assertEquals(Material.AIR, world.getBlockAt(220, 64, 200).getType());
        // With power 2, blocks 2 away along x are cleared while the block 3 away (x=223) stays
        // stone.
        assertEquals(Material.AIR, world.getBlockAt(222, 64, 200).getType());
        assertEquals(Material.STONE, world.getBlockAt(223, 64, 200).getType());
    }

    @Test
    void j29ScoreboardsAndTeams() throws Exception {
        assertEquals("Created kills", ts.text("create_objective", "name", "kills", "criteria", "dummy", "displaySlot", "sidebar"));
        ts.text("set_score", "objective", "kills", "player", "Alex", "score", 5);
        String boards = ts.text("list_scoreboards");
        // The listing shows criteria, slot in upper case, then each score indented on the next
        // line.
        assertTrue(boards.contains("kills criteria=dummy slot=SIDEBAR\n  Alex: 5"), boards);

        assertEquals("Created team: red", ts.text("manage_team", "action", "create", "teamName", "red", "color", "red"));
        ts.text("team_players", "action", "add", "teamName", "red", "player", "Alex");
        // The team colour appears as a section-sign colour code around the name, followed by the
        // member count.
        assertTrue(ts.text("manage_team", "action", "list").contains("red [\u00a7cred\u00a7r] - 1 members"));
        ts.text("team_players", "action", "remove", "teamName", "red", "player", "Alex");
        assertEquals("Deleted team: red", ts.text("manage_team", "action", "delete", "teamName", "red", "confirm", true));
        assertNull(Bukkit.getScoreboardManager().getMainScoreboard().getTeam("red"));
    }

    @Test
    void j30ParticlesBossBarsAndResourcePack() throws Exception {
        assertEquals("Spawned 5 FLAME particles.", ts.text("spawn_particles", "world", "world", "particle", "flame", "count", 5));
        // seconds=0 makes the bar permanent, as the reply states.
        assertEquals("Created boss bar 'Raid' [RED] for 1 player(s) (permanent)",
                ts.text("create_bossbar", "title", "Raid", "color", "red", "player", "Alex", "seconds", 0));
        assertEquals("Removed 1 boss bar(s) from Alex", ts.text("remove_bossbar", "player", "Alex"));
        assertEquals("Sent resource pack to Alex", ts.text("set_resource_pack", "player", "Alex", "url", "http://127.0.0.1/pack.zip"));
    }

    @Test
    void j31WarpsAndBackup() throws Exception {
        // Decimal coordinates are kept as given and shown back by list_warps.
        assertEquals("Created warp: market", ts.text("create_warp", "name", "market", "world", "world", "x", 12.5, "y", 70, "z", -3.5));
        assertTrue(ts.text("list_warps").contains("market (world 12.5,70.0,-3.5)"));
        assertEquals("Teleported Alex to warp market", ts.text("warp_player", "player", "Alex", "warpName", "market"));
        assertEquals(12.5, alex().getLocation().getX());
        assertEquals("Deleted warp: market", ts.text("delete_warp", "name", "market", "confirm", true));
        assertFalse(ts.text("list_warps").contains("market"));

        world.getBlockAt(5, 5, 5).setType(Material.DIAMOND_BLOCK);
        Path saved = ts.root.resolve("world/standin-blocks.txt");
        // The backup copies the saved world files, so this polls up to 100 x 100 ms until autosave
        // has written the diamond block to standin-blocks.txt.
        for (int i = 0; i < 100 && !Files.readString(saved).contains("5 5 5 DIAMOND_BLOCK"); i++) Thread.sleep(100); // autosave
        assertTrue(ts.text("backup_world", "world", "world", "confirm", true).startsWith("Backup: "));
        Path zip;
        // Takes the first file in backups; this test is the only one in the class that calls
        // backup_world.
        try (Stream<Path> s = Files.list(ts.root.resolve("backups"))) { zip = s.findFirst().orElseThrow(); }
        try (ZipFile z = new ZipFile(zip.toFile())) {
            assertNotNull(z.getEntry("level.txt"));
            String blocks = new String(z.getInputStream(z.getEntry("standin-blocks.txt")).readAllBytes());
            assertTrue(blocks.contains("5 5 5 DIAMOND_BLOCK"));
        }
    }

    @Test
    void rules() throws Exception {
        assertEquals("Invalid input: World not found: nowhere", ts.error("get_time", "world", "nowhere"));
        assertTrue(ts.error("get_block", "world", "world", "x", 0, "y", 400, "z", 0).contains("Y out of bounds: 400"));
        // No corners clamp this box: 101 x 11 x 101 = 112211 blocks, over the 100000 limit.
        assertTrue(ts.error("count_blocks", "x1", 0, "y1", 0, "z1", 0, "x2", 100, "y2", 10, "z2", 100).contains("exceeds max 100000"));
        assertEquals("Invalid material", ts.text("set_block", "x", 0, "y", 64, "z", 0, "material", "diamond_sword", "confirm", true));
        assertEquals("Unknown type: DRAGONFLY", ts.text("spawn_entity", "type", "DRAGONFLY"));
        // Player is refused as a kill type with a text reply, even with confirm=true.
        assertEquals("Cannot kill players.", ts.text("kill_entities", "type", "player", "confirm", true));
        ts.text("create_objective", "name", "deaths", "criteria", "deathCount");
        // A second objective with an existing name is refused as text, whatever its criteria.
        assertEquals("Exists: deaths", ts.text("create_objective", "name", "deaths", "criteria", "dummy"));
        // Unlike the wg_* refusals, a missing confirm on create_explosion arrives as a JSON-RPC
        // error with an "Invalid input" prefix.
        assertEquals("Invalid input: DESTRUCTIVE: 'create_explosion' requires confirm=true", ts.error("create_explosion", "x", 0, "y", 64, "z", 0));
    }
}
