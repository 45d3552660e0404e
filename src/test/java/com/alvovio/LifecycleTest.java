/*
 * Checks how the plug-in starts and stops, giving each test a fresh server. A first enable writes
 * the default config; a start logs the endpoint URL and the security settings and answers an
 * authorised initialize with 200. After close the endpoint refuses connections, and stop_server
 * disables the plug-in. Each server is shut down in finally or by close, so the next test starts
 * clean.
 */
package com.alvovio;

import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import java.io.InputStream;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** J1 start and stop of the plug-in, and stop_server (J16); each test has a server of its own. */
class LifecycleTest {

    @Test
    void firstStartWritesTheDefaultConfig() throws Exception {
        // A new temp directory holds no config yet, so enabling the plug-in must create
        // config.yml.
        Path root = Files.createTempDirectory("alvovio-first");
        StandInServer s = new StandInServer(root);
        // The plug-in descriptor is read from the test classpath and loaded with the class loader
        // that holds the test classes.
        try (InputStream in = TestServer.class.getResourceAsStream("/plugin.yml")) {
            s.loadPlugin(in, TestServer.class.getClassLoader());
        }
        try {
            s.enablePlugins();
            String cfg = Files.readString(root.resolve("plugins/AlvoVio/config.yml"));
            assertTrue(cfg.contains("max-volume: 50000"), cfg);
        } finally {
            s.shutdown();
        }
    }

    @Test
    void startLogsUrlAndSecurityAndDisableStopsTheEndpoint() throws Exception {
        TestServer t = TestServer.start(n -> false, Map.of());
        String log = Files.readString(t.root.resolve("logs/latest.log"));
        assertTrue(log.contains("started at http://127.0.0.1:" + t.port + "/mcp"), log);
        assertTrue(log.contains("Security: rate-limit=off audit=on auto-off=10 errors"), log);
        // A JSON-RPC initialize that carries the bearer token gets HTTP 200.
        assertEquals(200, t.post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}",
                "Authorization", "Bearer " + TestServer.TOKEN).statusCode());
        t.close();
        // Once closed, the port refuses connections, which shows up as ConnectException.
        assertThrows(ConnectException.class, () -> t.post("{}"));
    }

    @Test
    void stopServerStopsTheServer() throws Exception {
        TestServer other = TestServer.start(n -> false, Map.of(), "server.stop");
        try {
            try {
                other.call("stop_server", "confirm", true);
            } catch (java.io.IOException expected) {
                // The endpoint may stop while it answers.
            }
            // The plug-in may be disabled only after the reply, so its state is polled.
            TestServer.waitFor("server stopped", () -> !other.server.getPluginManager().getPlugin("AlvoVio").isEnabled());
        } finally {
            other.close();
        }
    }
}
