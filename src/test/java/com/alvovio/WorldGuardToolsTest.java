package com.alvovio;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** J36: the wg_* tools through the WorldGuard stand-in. */
class WorldGuardToolsTest {
    /**
     * Shared by every test in the class; set in up and closed in down.
     */
    static TestServer ts;

    @BeforeAll
    static void up() throws Exception {
        ts = TestServer.start(n -> n.equals("WorldEdit") || n.equals("WorldGuard"), Map.of(),
                "worldguard.create-region", "worldguard.delete-region", "worldguard.set-flag",
                "worldguard.add-member", "worldguard.remove-member");
    }

    @AfterAll
    static void down() { ts.close(); }

    /**
     * Reads regions straight from the WorldGuard API rather than through a tool, so assertions see
     * the state the tools actually stored.
     */
    static RegionManager regions() {
        return WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(Bukkit.getWorld("world")));
    }

    /**
     * The corners are given out of order (x1=10 > x2=0, y1=70 > y2=64). The create test then
     * expects minimum (0,64,-5) and maximum (10,70,5).
     */
    static void create(String id) throws Exception {
        assertEquals("Created region: " + id, ts.text("wg_create_region", "world", "world", "region", id,
                "x1", 10, "y1", 70, "z1", -5, "x2", 0, "y2", 64, "z2", 5, "confirm", true));
    }

    @Test
    void createListShowAndDeleteRegions() throws Exception {
        create("spawn");
        ProtectedRegion r = regions().getRegion("spawn");
        assertEquals(BlockVector3.at(0, 64, -5), r.getMinimumPoint());
        assertEquals(BlockVector3.at(10, 70, 5), r.getMaximumPoint());
        assertTrue(ts.text("wg_list_regions", "world", "world").lines().anyMatch("spawn"::equals));
        assertTrue(ts.text("wg_get_region_info", "world", "world", "region", "spawn").startsWith("=== spawn ===\ntype=CUBOID\n"));
        // A second create with an existing id, even without coordinates, comes back as the text
        // "Region exists." rather than as a JSON-RPC error.
        assertEquals("Region exists.", ts.text("wg_create_region", "world", "world", "region", "spawn", "confirm", true));
        assertEquals("Deleted region: spawn", ts.text("wg_delete_region", "world", "world", "region", "spawn", "confirm", true));
        assertFalse(regions().hasRegion("spawn"));
    }

    @Test
    void setFlagsParsedByTheirType() throws Exception {
        create("arena");
        // The flag name is given as "PVP" but reported as 'pvp'. The value is parsed by the flag's
        // type, so this state flag stores State.DENY while the greeting string flag keeps its
        // text.
        assertEquals("Set flag 'pvp' = 'deny' on region 'arena'", ts.text("wg_set_flag", "world", "world", "region", "arena",
                "flag", "PVP", "value", "deny", "confirm", true));
        ts.text("wg_set_flag", "world", "world", "region", "arena", "flag", "greeting", "value", "Welcome!", "confirm", true);
        Map<?, ?> flags = regions().getRegion("arena").getFlags();
        assertEquals(StateFlag.State.DENY, flags.get(Flags.PVP));
        assertEquals("Welcome!", flags.get(Flags.GREET_MESSAGE));
        assertTrue(ts.text("wg_get_region_info", "world", "world", "region", "arena").contains("pvp:DENY"));
        assertTrue(Files.readString(ts.root.resolve("plugins/WorldGuard/worlds/world/regions.yml")).contains("Welcome!"));
        // An empty value removes the flag instead of storing an empty string.
        ts.text("wg_set_flag", "world", "world", "region", "arena", "flag", "greeting", "value", "", "confirm", true);
        assertFalse(regions().getRegion("arena").getFlags().containsKey(Flags.GREET_MESSAGE));
    }

    @Test
    void membersAndOwners() throws Exception {
        create("farm");
        ts.text("wg_add_member", "world", "world", "region", "farm", "player", "Alex", "confirm", true);
        ts.text("wg_add_member", "world", "world", "region", "farm", "player", "Steve", "confirm", true);
        ts.text("wg_add_member", "world", "world", "region", "farm", "player", "Bo", "owner", true, "confirm", true);
        // Player names come back lower-cased. Bo, added with owner=true, is an owner only and so
        // is absent from the member list.
        assertEquals("Members of region 'farm': alex, steve", ts.text("wg_list_members", "world", "world", "region", "farm"));
        ts.text("wg_remove_member", "world", "world", "region", "farm", "player", "Alex", "confirm", true);
        assertEquals("steve", regions().getRegion("farm").getMembers().toPlayersString());
        assertEquals("Owners of region 'farm': bo", ts.text("wg_list_owners", "world", "world", "region", "farm"));
        // With owner=true, removal acts on the owner list, which then reads "none".
        ts.text("wg_remove_member", "world", "world", "region", "farm", "player", "Bo", "owner", true, "confirm", true);
        assertEquals("Owners of region 'farm': none", ts.text("wg_list_owners", "world", "world", "region", "farm"));
    }

    @Test
    void refusalsAndUnknowns() throws Exception {
        create("keep");
        assertTrue(ts.text("wg_delete_region", "world", "world", "region", "keep", "confirm", false).contains("requires confirm=true"));
        assertTrue(ts.text("wg_set_flag", "world", "world", "region", "keep", "flag", "pvp", "value", "deny").contains("requires confirm=true"));
        assertTrue(regions().hasRegion("keep") && regions().getRegion("keep").getFlags().isEmpty());
        assertEquals("Region not found.", ts.text("wg_get_region_info", "world", "world", "region", "nope"));
        assertEquals("Error: Region not found: nope", ts.text("wg_add_member", "world", "world", "region", "nope", "player", "A", "confirm", true));
        assertEquals("Error: Unknown flag: colour", ts.text("wg_set_flag", "world", "world", "region", "keep", "flag", "colour", "value", "x", "confirm", true));
        assertTrue(ts.text("wg_set_flag", "world", "world", "region", "keep", "flag", "pvp", "value", "maybe", "confirm", true)
                .startsWith("Error: Invalid flag value"));
        // An unknown world gives the plain text "Not found".
        assertEquals("Not found", ts.text("wg_list_regions", "world", "atlantis"));
    }
}
