/*
 * Checks the building tools by calling them and reading the resulting blocks back from the world,
 * either directly with getBlockAt or through the count_blocks tool. One server is shared by all
 * tests, and the building tests use separate coordinate areas so their blocks do not mix. The
 * rules test checks refusals through ts.error, which gives the error message of a refused call.
 */
package com.alvovio;

import com.google.gson.JsonParser;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** J32-J34: region edits, shapes and structures, read back from the stand-in world. */
class ConstructionToolsTest {
    static TestServer ts;
    static World world;

    @BeforeAll
    static void up() throws Exception {
        ts = TestServer.start(n -> false, Map.of(), "blocks.get", "construction.scan", "construction.fill",
                "construction.replace", "construction.clone", "construction.sphere", "construction.cylinder");
        world = Bukkit.getWorld("world");
    }

    @AfterAll
    static void down() { ts.close(); }

    /**
     * Reads a single block's material straight from the world.
     */
    static Material at(int x, int y, int z) { return world.getBlockAt(x, y, z).getType(); }

    /** Non-air blocks in a cuboid, through count_blocks. */
    static int nonAir(int x1, int y1, int z1, int x2, int y2, int z2) throws Exception {
        // count_blocks answers with JSON text, and only its nonAirBlocks field is used.
        return JsonParser.parseString(ts.text("count_blocks", "world", "world", "x1", x1, "y1", y1, "z1", z1, "x2", x2, "y2", y2, "z2", z2))
                .getAsJsonObject().get("nonAirBlocks").getAsInt();
    }

    @Test
    void j32RegionEdits() throws Exception {
        // Corners are inclusive: 0..2 on each axis gives 3 × 3 × 3 = 27 blocks.
        assertEquals("Filled 27 blocks with STONE", ts.text("fill_area", "x1", 0, "y1", 64, "z1", 0, "x2", 2, "y2", 66, "z2", 2, "material", "stone", "confirm", true));
        // A box one block larger on every side still holds 27, so the fill wrote nothing outside
        // its corners.
        assertEquals(27, nonAir(-1, 63, -1, 3, 67, 3));
        // Only the top layer y = 66 is replaced: 3 × 3 = 9 glass, leaving 18 stone below.
        assertEquals("Replaced 9 blocks of STONE -> GLASS", ts.text("replace_blocks", "x1", 0, "y1", 66, "z1", 0, "x2", 2, "y2", 66, "z2", 2,
                "from", "STONE", "to", "GLASS", "confirm", true));
        assertTrue(ts.text("scan_area", "x1", 0, "y1", 64, "z1", 0, "x2", 2, "y2", 66, "z2", 2).contains("STONE: 18\nGLASS: 9"));

        world.getBlockAt(10, 64, 0).setType(Material.GOLD_BLOCK);
        // Mirroring on x over 10..14 maps x to 10 + 14 − x, so the block at x 10 moves to x 14 and
        // its old place turns to air.
        ts.text("mirror_region", "x1", 10, "y1", 64, "z1", 0, "x2", 14, "y2", 64, "z2", 0, "axis", "x");
        assertEquals(Material.AIR, at(10, 64, 0));
        assertEquals(Material.GOLD_BLOCK, at(14, 64, 0));

        world.getBlockAt(21, 64, 0).setType(Material.DIAMOND_BLOCK); // (1,0) in a 5x5 square turns to (0,3) at 90 degrees
        ts.text("rotate_region", "x1", 20, "y1", 64, "z1", 0, "x2", 24, "y2", 64, "z2", 4, "degrees", 90);
        assertEquals(Material.AIR, at(21, 64, 0));
        assertEquals(Material.DIAMOND_BLOCK, at(20, 64, 3));
        // A row of three at z 0 turned 90 degrees becomes a column along z at x 30 with its order
        // reversed: gold from x 32 lands at z 0, dirt stays in the middle and stone from x 30 ends
        // at z 2.
        world.getBlockAt(30, 64, 0).setType(Material.STONE);
        world.getBlockAt(31, 64, 0).setType(Material.DIRT);
        world.getBlockAt(32, 64, 0).setType(Material.GOLD_BLOCK);
        ts.text("rotate_region", "x1", 30, "y1", 64, "z1", 0, "x2", 32, "y2", 64, "z2", 0, "degrees", 90);
        // The box x 30..32, z 0..2 must hold exactly the three turned blocks, so nothing is left
        // on the old row beside (30, 64, 0).
        assertEquals(3, nonAir(30, 64, 0, 32, 64, 2));
        assertEquals(List.of(Material.GOLD_BLOCK, Material.DIRT, Material.STONE), List.of(at(30, 64, 0), at(30, 64, 1), at(30, 64, 2)));
    }

    @Test
    void j33Shapes() throws Exception {
        // A hollow sphere of radius 3 leaves its centre empty and has glass at distance 3 along x;
        // the solid one fills its centre.
        ts.text("build_sphere", "cx", 0, "cy", 100, "cz", 50, "radius", 3, "material", "glass", "hollow", true, "confirm", true);
        assertEquals(Material.AIR, at(0, 100, 50));
        assertEquals(Material.GLASS, at(3, 100, 50));
        ts.text("build_sphere", "cx", 20, "cy", 100, "cz", 50, "radius", 3, "material", "glass", "hollow", false, "confirm", true);
        assertEquals(Material.GLASS, at(20, 100, 50));

        // Size 4 gives square layers of side 7, 5, 3 and 1: 49 + 25 + 9 + 1 = 84 blocks, each
        // layer counted over a 9 × 9 box around (40, 50).
        assertEquals("Built pyramid (84 blocks)", ts.text("build_pyramid", "cx", 40, "cy", 100, "cz", 50, "size", 4, "material", "sandstone", "confirm", true));
        int[] layers = new int[4];
        for (int y = 0; y < 4; y++) layers[y] = nonAir(36, 100 + y, 46, 44, 100 + y, 54);
        assertArrayEquals(new int[] {49, 25, 9, 1}, layers);

        // shape_pyramid takes the base side and height directly: a base of 5 and height 3 give
        // layers 25, 9 and 1.
        ts.text("shape_pyramid", "cx", 60, "cy", 100, "cz", 50, "baseSize", 5, "height", 3, "block", "sandstone");
        for (int y = 0; y < 3; y++) layers[y] = nonAir(55, 100 + y, 45, 65, 100 + y, 55);
        assertArrayEquals(new int[] {25, 9, 1}, Arrays.copyOf(layers, 3));

        // Each column inside the circle x² + z² ≤ 25 must have a block somewhere between y 100 and
        // 105, so the dome covers its whole base, while the point two blocks above the centre
        // stays air.
        ts.text("build_dome", "cx", 80, "cy", 100, "cz", 50, "radius", 5, "block", "glass", "hollow", true);
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) if (x * x + z * z <= 25)
            assertTrue(nonAir(80 + x, 100, 50 + z, 80 + x, 105, 50 + z) > 0, "open column " + x + "," + z);
        assertEquals(Material.AIR, at(80, 102, 50));

        // a quarter turn per level: each level's four treads sit one block above the level before, not on top of it
        ts.text("build_spiral_staircase", "cx", 100, "cy", 100, "cz", 50, "radius", 2, "height", 4, "block", "oak_planks");
        // With radius 2 around (100, 50), each level has four blocks inside the 5 × 5 box.
        for (int y = 0; y < 4; y++) layers[y] = nonAir(98, 100 + y, 48, 102, 100 + y, 52);
        assertArrayEquals(new int[] {4, 4, 4, 4}, layers);
        assertEquals(List.of(Material.OAK_PLANKS, Material.AIR, Material.OAK_PLANKS), List.of(at(102, 100, 50), at(102, 101, 50), at(100, 101, 52)));
    }

    @Test
    void j34Structures() throws Exception {
        // A grass block under the trunk spot gives the tree soil; the rules test shows that
        // growing without soil fails.
        world.getBlockAt(0, 63, 80).setType(Material.GRASS_BLOCK);
        assertEquals("Grew TREE tree at 0,64,80", ts.text("build_tree", "x", 0, "y", 64, "z", 80, "treeType", "oak", "height", 5));
        // Height 5 gives logs from y 64 to 68, with leaves beside the top log.
        for (int y = 64; y < 69; y++) assertEquals(Material.OAK_LOG, at(0, y, 80));
        assertEquals(Material.OAK_LEAVES, at(1, 68, 80));

        String tower = ts.text("build_castle_tower", "x", 30, "y", 64, "z", 80, "radius", 3, "height", 6, "block", "stone_bricks", "crenellationBlock", "cobblestone");
        // The block count is parsed from the reply and must equal the non-air count of the 7 × 7
        // box of radius 3 around (30, 80) from y 64 to 70, so the tower places nothing outside it.
        int built = Integer.parseInt(tower.replaceAll("^Built castle tower \\((\\d+) blocks.*", "$1"));
        assertEquals(built, nonAir(27, 64, 77, 33, 70, 83));
        assertEquals(Material.AIR, at(30, 66, 80)); // hollow inside
        // x 33 lies at radius 3 from the centre, on the wall.
        assertEquals(Material.STONE_BRICKS, at(33, 66, 80));

        // The 2 × 6 × 2 box from y 64 to 69 has 24 places, and all of them must be non-air.
        assertEquals("Built chimney (24 blocks, height=5, width=2)", ts.text("build_chimney", "x", 60, "y", 64, "z", 80, "height", 5, "width", 2, "block", "bricks"));
        assertEquals(24, nonAir(60, 64, 80, 61, 69, 81));

        // The region spans two layers, y 64 and 65, and spacing 2.
        ts.text("build_redstone_floor", "x1", 0, "y1", 64, "z1", 100, "x2", 4, "y2", 65, "z2", 104, "spacing", 2);
        assertEquals(Material.REDSTONE_LAMP, at(0, 65, 100)); // lamps on the edge stay lamps
        assertEquals(Material.REDSTONE_WIRE, at(1, 64, 100));
    }

    @Test
    void rules() throws Exception {
        // A 100 × 10 × 100 box is 100,000 blocks, twice the 50,000 cap.
        assertEquals("Invalid input: Volume 100000 exceeds max 50000",
                ts.error("fill_area", "x1", 0, "y1", 0, "z1", 0, "x2", 99, "y2", 9, "z2", 99, "material", "stone", "confirm", true));
        assertEquals("Invalid input: Unknown material: unobtainium",
                ts.error("fill_area", "x1", 0, "y1", 0, "z1", 0, "x2", 1, "y2", 1, "z2", 1, "material", "unobtainium", "confirm", true));
        // Without confirm=true, the fill is refused before any block changes.
        assertEquals("Invalid input: DESTRUCTIVE: 'fill_area' requires confirm=true",
                ts.error("fill_area", "x1", 0, "y1", 0, "z1", 0, "x2", 1, "y2", 1, "z2", 1, "material", "stone"));
        assertTrue(ts.error("build_tree", "x", 60, "y", 64, "z", 80, "treeType", "birch").contains("Tree generation failed")); // no soil below
        // stack_region and rotate_region check the blocks they write, not only the given region
        assertEquals("Invalid input: Volume 64000 exceeds max 50000",
                ts.error("stack_region", "x1", 0, "y1", 0, "z1", 0, "x2", 9, "y2", 9, "z2", 9, "count", 64, "direction", "+x"));
        // Stacking the ten rows y 310..319 twice upward would write from y 320 up, so the call is
        // refused on Y bounds.
        assertTrue(ts.error("stack_region", "x1", 0, "y1", 310, "z1", 0, "x2", 0, "y2", 319, "z2", 0, "count", 2, "direction", "+y")
                .startsWith("Invalid input: Y out of bounds"));
        // The reported 90,000 equals 300 × 300, the square a 300-block row sweeps when turned a
        // quarter.
        assertEquals("Invalid input: Volume 90000 exceeds max 50000",
                ts.error("rotate_region", "x1", 0, "y1", 0, "z1", 0, "x2", 299, "y2", 0, "z2", 0, "degrees", 90));
        // Radius 200 gives an area of 401 × 401 = 160,801, the full square around the circle.
        assertEquals("Invalid input: Circle area 160801 exceeds max 50000",
                ts.error("build_circle", "cx", 0, "y", 64, "cz", 0, "radius", 200, "material", "stone", "confirm", true));
    }
}
