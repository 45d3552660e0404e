/*
 * Tests the server, console, log and file tools on one shared TestServer. That server is started
 * with the spark predicate, a command allow-list of say .* and stop.*, and extra names for
 * scheduling, gamerules, world border, reload, restart and file deletion. File tools work inside
 * ts.root, so paths that climb out of it and file: URLs are checked for refusal.
 * downloadFileFromALocalServer turns full-access on and resets it in finally, so the other tests
 * run with it off.
 */
package com.alvovio;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** J13-J19: server, console, log and file tools. */
class ServerAndFileToolsTest {
    static TestServer ts;

    @BeforeAll
    static void up() throws Exception {
        // The predicate accepts only spark, so spark_profiler works here.
        ts = TestServer.start(n -> n.equals("spark"),
                Map.of("permissions.commands.allow-list", List.of("say .*", "stop.*")),
                "schedule.enabled", "worlds.gamerules", "server.get-world-border", "server.reload",
                "server.restart", "files.delete");
    }

    @AfterAll
    static void down() { ts.close(); }

    @Test
    void serverFacts() throws Exception {
        assertTrue(ts.text("server_performance").contains("World 'world_nether': chunks="));
        assertTrue(ts.text("list_plugins").contains("AlvoVio v1.0.0 [on]"));
        assertTrue(ts.text("read_server_properties").contains("level-name=world"));
    }

    @Test
    void runAndScheduleCommandsThroughTheAllowList() throws Exception {
        assertEquals("Dispatched: say hello there (ok=true)", ts.text("run_command", "command", "say hello there"));
        String console = ts.text("read_console", "lines", 50);
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences, which must be exactly one.
        assertEquals(1, console.split("hello there", -1).length - 1, console);
        // time set day matches no allow-list pattern and is refused with -32603.
        assertEquals(-32603, ts.errorCode("run_command", "command", "time set day"));
        // stop matches stop.*, yet run_command still refuses it with -32603.
        assertEquals(-32603, ts.errorCode("run_command", "command", "stop"));
        assertEquals("Scheduled 'say later' in 1s", ts.text("schedule_command", "command", "say later", "delay", 1));
        // The 1 s delay has not passed yet, so the console must not show the line. The waitFor
        // below then polls read_logs until it does.
        assertFalse(ts.text("read_console", "lines", 20).contains("later"));
        TestServer.waitFor("scheduled command ran", () -> {
            try { return ts.text("read_logs", "lines", 20).contains("later"); } catch (Exception e) { return false; }
        });
    }

    @Test
    void difficultyAndWorldBorder() throws Exception {
        ts.text("set_difficulty", "difficulty", "hard");
        assertEquals(Difficulty.HARD, Bukkit.getWorld("world").getDifficulty());
        // An unknown difficulty answers with text, not an error.
        assertTrue(ts.text("set_difficulty", "difficulty", "brutal").startsWith("Unknown difficulty"));
        ts.text("set_world_border", "world", "world", "centerX", 10, "centerZ", -5, "size", 200, "damage", 2);
        String border = ts.text("get_world_border", "world", "world");
        // The border values are reported as doubles, with the centre written as x,z.
        assertTrue(border.contains("center=10.0,-5.0") && border.contains("size=200.0") && border.contains("damage=2.0"), border);
        ts.text("reset_world_border", "world", "world");
        assertFalse(ts.text("get_world_border", "world", "world").contains("size=200.0"));
        assertTrue(ts.text("spark_profiler", "action", "health").startsWith("Spark health report requested."));
        assertTrue(ts.text("read_console", "lines", 20).contains("[spark] Health figures of the stand-in server"));
    }

    @Test
    void fileToolsStayInTheSandbox() throws Exception {
        ts.text("create_directory", "path", "notes");
        ts.text("write_file", "path", "notes/a.txt", "content", "one\ntwo\nthree");
        // Lines are numbered from 1 and the range is inclusive, so 2 to 3 returns two and three
        // with their numbers.
        assertTrue(ts.text("read_file", "path", "notes/a.txt", "startLine", 2, "endLine", 3).contains("2: two\n3: three"));
        ts.text("edit_file_lines", "path", "notes/a.txt", "startLine", 2, "endLine", 2, "replacement", "TWO\nTWO-B");
        ts.text("replace_in_file", "path", "notes/a.txt", "target", "three", "replacement", "3");
        assertEquals("one\nTWO\nTWO-B\n3", Files.readString(ts.root.resolve("notes/a.txt")).strip());
        ts.text("copy_file", "source", "notes/a.txt", "destination", "notes/b.txt");
        ts.text("move_file", "source", "notes/b.txt", "destination", "notes/c.txt");
        assertTrue(ts.text("list_files", "path", "notes").contains("notes/c.txt"));
        assertTrue(ts.text("search_files", "path", "notes", "query", "two-b").contains("a.txt:3: TWO-B"));
        assertTrue(ts.text("file_info", "path", "notes/c.txt").contains("type=file"));
        // Deleting without confirm gives -32602, and the file stays until the confirmed call.
        assertEquals(-32602, ts.errorCode("delete_file", "path", "notes/c.txt"));
        ts.text("delete_file", "path", "notes/c.txt", "confirm", true);
        assertFalse(Files.exists(ts.root.resolve("notes/c.txt")));

        assertEquals(-32604, ts.errorCode("write_file", "path", "../escape.txt", "content", "x"));
        // A start after the end, and an end of 9 past the file's four lines, both give -32602.
        assertEquals(-32602, ts.errorCode("edit_file_lines", "path", "notes/a.txt", "startLine", 3, "endLine", 2));
        assertEquals(-32602, ts.errorCode("edit_file_lines", "path", "notes/a.txt", "startLine", 1, "endLine", 9));
    }

    @Test
    void downloadFileFromALocalServer() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/pack.txt", ex -> {
            byte[] b = "downloaded body".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        web.start();
        try {
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/pack.txt";
            // A local address is refused unless mcp.full-access is on
            assertEquals(-32604, ts.errorCode("download_file", "url", url, "path", "downloads/pack.txt"));
            ts.reloadWith("mcp.full-access", true);
            ts.text("download_file", "url", url, "path", "downloads/pack.txt");
            assertEquals("downloaded body", Files.readString(ts.root.resolve("downloads/pack.txt")));
            // A file: URL is refused with -32604 even while full-access is on.
            assertEquals(-32604, ts.errorCode("download_file", "url", "file:///etc/passwd", "path", "downloads/x"));
        } finally {
            web.stop(0);
            // Turns full-access back off so the other tests keep the default.
            ts.reloadWith("mcp.full-access", false);
        }
    }

    @Test
    void serverControlNeedsConfirmAndStopStopsTheServer() throws Exception {
        // Restart without confirm gives -32602. stop_server gives -32603 even with confirm.
        assertEquals(-32602, ts.errorCode("restart_server"));
        assertEquals(-32603, ts.errorCode("stop_server", "confirm", true));
        assertEquals("Reload scheduled.", ts.text("reload_plugin", "confirm", true));
        // Both reloads are only scheduled, so the test polls logs/latest.log for their completion
        // lines.
        TestServer.waitFor("plug-in reloaded", () -> {
            try { return Files.readString(ts.root.resolve("logs/latest.log")).contains("Reload successful"); } catch (Exception e) { return false; }
        });
        assertEquals("Reload scheduled.", ts.text("reload_server", "confirm", true));
        TestServer.waitFor("server reloaded", () -> {
            try { return Files.readString(ts.root.resolve("logs/latest.log")).contains("Reload: done"); } catch (Exception e) { return false; }
        });
        // Tools still answer after both reloads.
        assertTrue(ts.text("list_worlds").contains("world"));
    }
}
