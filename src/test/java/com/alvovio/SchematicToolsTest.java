/*
 * Tests save_schematic, paste_schematic and download_schematic around one 2×2×2 block pattern. The
 * pattern is built once, copied into Alex's WorldEdit clipboard by a console command, saved under
 * a name, then pasted at another spot and compared block by block. Methods run by @Order, and only
 * withoutWorldEdit carries one, pushed last because it replaces the shared server. The other tests
 * share the world, the clipboard and the schematics folder, and the full-access setting turned on
 * in downloadedSchematicPastes stays on afterwards.
 */
package com.alvovio;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** J35: save_schematic, paste_schematic and download_schematic through the WorldEdit stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SchematicToolsTest {
    /**
     * Index i maps to x = i & 1, z = (i >> 1) & 1 and y = i >> 2. For example, i = 6 (BRICKS) sits
     * at x 0, z 1, y 64 + 1 = 65.
     */
    static final Material[] PATTERN = {Material.STONE, Material.AIR, Material.GOLD_BLOCK, Material.GLASS,
            Material.OAK_PLANKS, Material.AIR, Material.BRICKS, Material.STONE}; // x fastest, then z, then y
    static TestServer ts;
    static World world;

    @BeforeAll
    static void up() throws Exception {
        // The predicate accepts only the name WorldEdit.
        ts = TestServer.start(n -> n.equals("WorldEdit"), Map.of());
        world = Bukkit.getWorld("world");
        for (int i = 0; i < PATTERN.length; i++) world.getBlockAt(i & 1, 64 + (i >> 2), (i >> 1) & 1).setType(PATTERN[i]);
        ts.console("join Alex");
        // The two corners, 1 65 1 and 0 64 0, span exactly the eight blocks placed above.
        ts.console("wecopy Alex world 1 65 1 0 64 0");
    }

    @AfterAll
    static void down() { ts.close(); }

    /** Puts Alex at x,y,z, pastes the schematic there and checks the pattern was reproduced. */
    static void pasteAndCheck(String name, int x, int y, int z) throws Exception {
        world.getBlockAt(x + 1, y, z).setType(Material.DIRT); // an air block of the pattern must overwrite it
        // The check below expects the pattern's low corner at the block under the player, so the
        // player stands at the block centre x + 0.5, z + 0.5.
        Bukkit.getPlayerExact("Alex").teleport(new Location(world, x + 0.5, y, z + 0.5));
        assertEquals("Pasted schematic (sync)", ts.text("paste_schematic", "player", "Alex", "filename", name, "confirm", true));
        for (int i = 0; i < PATTERN.length; i++)
            assertEquals(PATTERN[i], world.getBlockAt(x + (i & 1), y + (i >> 2), z + ((i >> 1) & 1)).getType(), "block " + i);
    }

    @Test
    void savedThenPastedSchematicReproducesTheBlocks() throws Exception {
        // The .schem extension is added to the given filename.
        assertEquals("Saved schematic to hut.schem", ts.text("save_schematic", "player", "Alex", "filename", "hut", "confirm", true));
        assertTrue(Files.size(ts.root.resolve("plugins/WorldEdit/schematics/hut.schem")) > 0);
        pasteAndCheck("hut", 40, 70, -20);
    }

    @Test
    void downloadedSchematicPastes() throws Exception {
        ts.text("save_schematic", "player", "Alex", "filename", "src", "confirm", true);
        byte[] bytes = Files.readAllBytes(ts.root.resolve("plugins/WorldEdit/schematics/src.schem"));
        // Port 0 lets the operating system pick a free port, which is read back to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/tower.schem", ex -> { ex.sendResponseHeaders(200, bytes.length); ex.getResponseBody().write(bytes); ex.close(); });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/tower.schem";
            // A local address is refused unless mcp.full-access is on
            assertTrue(ts.error("download_schematic", "url", url, "filename", "tower").contains("not allowed"));
            // full-access stays on for the rest of this class because nothing turns it back off.
            ts.reloadWith("mcp.full-access", true);
            assertEquals("Downloaded schematic: tower.schem", ts.text("download_schematic", "url", url, "filename", "tower"));
        } finally {
            // Stopped in finally so the listener closes even if an assertion fails. The paste only
            // needs the file already saved.
            http.stop(0);
        }
        pasteAndCheck("tower", -30, 80, 12);
    }

    @Test
    void refusals() throws Exception {
        // confirm=false is refused with this message, and no file is written.
        assertEquals("Invalid input: DESTRUCTIVE: 'save_schematic' requires confirm=true",
                ts.error("save_schematic", "player", "Alex", "filename", "x", "confirm", false));
        assertFalse(Files.exists(ts.root.resolve("plugins/WorldEdit/schematics/x.schem")));
        assertTrue(ts.error("paste_schematic", "player", "Alex", "filename", "missing", "confirm", true).endsWith("Schematic not found."));
        ts.console("join Bo");
        // Bo has copied nothing, so saving from Bo's empty clipboard fails.
        assertTrue(ts.error("save_schematic", "player", "Bo", "filename", "bo", "confirm", true).contains("clipboard is empty"));
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: swaps in a server without WorldEdit
    void withoutWorldEdit() throws Exception {
        // Replaces the shared server, and the @AfterAll method then closes the new one.
        ts.close();
        ts = TestServer.start(n -> false, Map.of());
        // Without WorldEdit, the tool answers with text, not an error.
        assertEquals("WorldEdit not installed.", ts.text("paste_schematic", "player", "Alex", "filename", "hut", "confirm", true));
    }
}
