/*
 * Covers the block-log tools, the script, function and variable tools of the Skript plug-in, and
 * query_database on SQLite files. One server is shared, with a plug-in filter that accepts only
 * CoreProtect and Skript. Block-log results are polled, since that log is written on another
 * thread, and Skript effects are also checked through Skript's own ScriptLoader and Variables
 * classes.
 */
package com.alvovio;

import ch.njol.skript.ScriptLoader;
import ch.njol.skript.variables.Variables;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** J44 CoreProtect, J45 Skript and J51 query_database through their stand-ins. */
class CoreProtectSkriptDatabaseTest {
    static TestServer ts;
    static Path scripts;

    @BeforeAll
    static void up() throws Exception {
        ts = TestServer.start(n -> n.equals("CoreProtect") || n.equals("Skript"), Map.of(), "blocks.set",
                "coreprotect.rollback", "skript.reload", "skript.enable", "database.query");
        // The scripts folder under the server root, used to check the files the tools create,
        // rename and delete.
        scripts = ts.root.resolve("plugins/Skript/scripts");
    }

    @AfterAll
    static void down() { ts.close(); }

    /** Polls a tool until its text contains the expected part (the block log is written off-thread). */
    static String await(String part, String tool, Object... args) throws Exception {
        // Tries up to 50 times with 100 ms between tries, about five seconds, and stops at the
        // first text that contains the part; the final assertion reports the last text seen.
        String t = "";
        for (int i = 0; i < 50 && !t.contains(part); i++, Thread.sleep(100)) t = ts.text(tool, args);
        assertTrue(t.contains(part), t);
        return t;
    }

    @Test
    void blockChangesAreLoggedAndRolledBack() throws Exception {
        // A block placed through set_block is logged under the name AlvoVio, which the lookups and
        // the rollback below use.
        ts.text("set_block", "world", "world", "x", 5, "y", 70, "z", 7, "material", "diamond_block", "confirm", true);
        await("AlvoVio placed minecraft:diamond_block at 5,70,7", "co_lookup_block", "world", "world", "x", 5, "y", 70, "z", 7);
        await("placed minecraft:diamond_block at 5,70,7 in world", "co_lookup_player", "player", "AlvoVio");
        // time 600 appears as t:600s in the executed command, so it is read as seconds.
        assertTrue(ts.text("co_rollback", "player", "AlvoVio", "time", 600, "world", "world", "confirm", true)
                .startsWith("Executed: /co rollback u:AlvoVio t:600s w:world"));
        // The rollback removes the placed diamond block, leaving air, and the server log reports
        // one changed block.
        assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(5, 70, 7).getType());
        assertTrue(Files.readString(ts.root.resolve("logs/latest.log")).contains("1 block(s) changed"));
    }

    @Test
    void scriptsAndFunctions() throws Exception {
        // The function stores a list variable keyed by its argument and returns a greeting; both
        // effects are checked after sk_run_function.
        String body = "function greet(p: text) :: text:\n\tset {greeted::%{_p}%} to \"yes\"\n\treturn \"Hello %{_p}%\"\n";
        assertEquals("Created script: greet.sk", ts.text("sk_create_script", "name", "greet", "content", body, "confirm", true));
        assertTrue(ts.text("sk_list_scripts").contains("greet.sk ("));
        assertEquals(body, ts.text("sk_get_script", "name", "greet.sk"));
        assertEquals("Dispatched: sk reload all", ts.text("sk_reload_scripts", "name", "all"));
        assertTrue(ts.text("sk_script_info", "name", "greet").endsWith("status=loaded"));
        // The first line of sk_list_functions is a header, so the second line holds the match.
        assertEquals("  greet (greet.sk)", ts.text("sk_list_functions", "filter", "gre").lines().skip(1).findFirst().orElseThrow());
        assertTrue(ts.text("sk_get_function_info", "name", "greet").contains("p: text"));
        assertEquals("Function greet executed. Result: Hello Alex", ts.text("sk_run_function", "name", "greet", "args", "Alex"));
        // The variable set by the function is read straight from Skript's variable store.
        assertEquals("yes", Variables.getVariable("greeted::Alex", null, false));
        ts.text("sk_disable_script", "name", "greet");
        // Disabling renames the file with a leading '-', after which the function is no longer
        // found.
        assertTrue(Files.exists(scripts.resolve("-greet.sk")));
        assertEquals("Function not found: greet", ts.text("sk_get_function_info", "name", "greet"));
        ts.text("sk_enable_script", "name", "greet");
        assertTrue(ScriptLoader.isScriptLoaded(scripts.resolve("greet.sk").toFile()));
        assertEquals("Deleted script: greet.sk", ts.text("sk_delete_script", "name", "greet", "confirm", true));
    }

    @Test
    void variablesAndInfo() throws Exception {
        assertEquals("Set variable home::a = 1,2", ts.text("sk_set_variable", "name", "home::a", "value", "1,2", "confirm", true));
        ts.text("sk_set_variable", "name", "home::b", "value", "x", "confirm", true);
        assertEquals("home::a = 1,2", ts.text("sk_get_variable", "name", "home::a"));
        assertTrue(ts.text("sk_list_variables").lines().anyMatch("home::a = 1,2"::equals));
        assertTrue(ts.text("sk_list_variables_csv").contains("home::b,x,string"));
        // The members of home:: are listed by their index alone, one per line.
        assertEquals("a = 1,2\nb = x", ts.text("sk_list_list_variable", "name", "home"));
        // The count is taken before the delete, so the check holds however many other variables
        // exist.
        int before = Variables.numVariables();
        assertEquals("Deleted variable: home::b", ts.text("sk_delete_variable", "name", "home::b", "confirm", true));
        assertEquals("Total Skript variables: " + (before - 1), ts.text("sk_num_variables"));
        Files.createDirectories(ts.root.resolve("plugins/Skript/addons"));
        // An empty jar is enough: sk_list_addons shows the file by name.
        Files.write(ts.root.resolve("plugins/Skript/addons/skript-reflect.jar"), new byte[0]);
        assertTrue(ts.text("sk_list_addons").contains("skript-reflect.jar"));
        String info = ts.text("sk_info");
        assertTrue(info.contains("Version: 2.9.5-standin\n") && info.contains("Case sensitive: false"), info);
    }

    @Test
    void queryDatabaseReadsSqliteFile() throws Exception {
        // A relative jdbc:sqlite: path resolves against the working directory (the server folder when started).
        Path db = Path.of("target", "j51-" + System.nanoTime() + ".db");
        // The nanoTime suffix gives each run its own file name, and the finally block deletes the
        // file even when the assertion fails.
        Files.createDirectories(db.getParent());
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             Statement st = c.createStatement()) {
            st.execute("CREATE TABLE shop (item TEXT, price INTEGER)");
            st.execute("INSERT INTO shop VALUES ('apple', 3), ('bread', 5)");
        }
        try {
            // Column values come back as JSON strings, so price 5 is "5"; only bread passes price
            // > 4.
            assertEquals("Query returned 1 rows:\n[{\"item\":\"bread\",\"price\":\"5\"}]",
                    ts.text("query_database", "jdbcUrl", "jdbc:sqlite:" + db, "query", "SELECT item, price FROM shop WHERE price > 4"));
        } finally {
            Files.delete(db);
        }
    }

    @Test
    void queryDatabaseRefusesWritesAndOtherPlaces() throws Exception {
        // -32603 is the JSON-RPC internal-error code, given for a write statement; -32602, invalid
        // params, is given for a URL of another driver, a path that climbs with '..', a file: URI
        // with an absolute path and a URL with two hosts.
        assertEquals(-32603, ts.errorCode("query_database", "jdbcUrl", "jdbc:sqlite:target/shop.db", "query", "DELETE FROM shop"));
        assertEquals(-32602, ts.errorCode("query_database", "jdbcUrl", "jdbc:mysql://db.example.com/shop", "query", "SELECT 1"));
        assertEquals(-32602, ts.errorCode("query_database", "jdbcUrl", "jdbc:sqlite:../outside.db", "query", "SELECT 1"));
        assertEquals(-32602, ts.errorCode("query_database", "jdbcUrl", "jdbc:sqlite:file:" + Path.of("target/shop.db").toAbsolutePath(), "query", "SELECT 1"));
        assertEquals(-32602, ts.errorCode("query_database", "jdbcUrl", "jdbc:mysql://localhost:3306,db.example.com:3306/shop", "query", "SELECT 1"));
    }

    @Test
    void scriptNamesStayInTheScriptsFolder() throws Exception {
        // A name given without an extension gets .sk added in the reply.
        assertEquals("Script not found: nosuch.sk", ts.text("sk_get_script", "name", "nosuch"));
        ts.text("sk_reload_scripts", "name", "nosuch");
        // '../../escape' is cut down to its last part, so the script is created inside the scripts
        // folder, while '../' on its own is refused.
        assertEquals("Created script: escape.sk", ts.text("sk_create_script", "name", "../../escape", "content", "", "confirm", true));
        assertTrue(Files.exists(scripts.resolve("escape.sk")));
        assertEquals("Error: Invalid script name.", ts.text("sk_reload_scripts", "name", "../"));
        // Reloading a script that does not exist does not fail the call; a 'No script named' line
        // goes to the server log.
        assertTrue(Files.readString(ts.root.resolve("logs/latest.log")).contains("No script named 'nosuch'"));
        ts.text("sk_delete_script", "name", "escape", "confirm", true);
    }

    @Test
    void lookupWithoutDatabase() throws Exception {
        // The database file is moved aside atomically and put back in finally so later tests still
        // find it; the lookup must report the missing file.
        Path db = ts.root.resolve("plugins/CoreProtect/coreprotect.db"), aside = db.resolveSibling("aside.db");
        Files.move(db, aside, StandardCopyOption.ATOMIC_MOVE);
        try {
            assertTrue(ts.text("co_lookup_block", "world", "world", "x", 0, "y", 64, "z", 0)
                    .startsWith("CoreProtect error: CoreProtect database not found at "));
        } finally {
            Files.move(aside, db, StandardCopyOption.ATOMIC_MOVE);
        }
    }
}
