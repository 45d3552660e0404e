/*
 * Exercises the /alvovio console command and its effect on the tool endpoint: help, status and tab
 * completion, turning the endpoint off and on, a start on a busy port, reloads of good and bad
 * configs, and HTTPS with an exported certificate. Each test starts and closes its own server, and
 * most results are checked by reading logs/latest.log under the server root.
 */
package com.alvovio;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import standin.player.StandInPlayer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** J2 help/status/tab completion, J3 off/on, J4 reload, J5 HTTPS and export-cert. */
class ConsoleCommandTest {

    /**
     * The whole log is read each time, so a check also sees lines logged by earlier steps of the
     * same test.
     */
    static String log(TestServer ts) throws Exception { return Files.readString(ts.root.resolve("logs/latest.log")); }

    @Test
    void helpStatusAndTabCompletion() throws Exception {
        try (TestServer ts = TestServer.start()) {
            ts.console("alvovio");
            assertTrue(log(ts).contains("v1.0.0 — Commands:"));
            ts.console("alvovio status");
            String log = log(ts);
            // The § sequences are Minecraft colour codes that stay in the logged status text.
            assertTrue(log.contains("RUNNING") && log.contains("Rate Limit: §fPer-IP (60/min)"), log);
            assertTrue(log.contains("Vault: §fStandIn"), log);
            // Completing the partial word 're' must offer only 'reload'.
            assertEquals(java.util.List.of("reload"), ts.server.tabComplete(Bukkit.getConsoleSender(), "alvovio re"));
        }
    }

    @Test
    void offAndOnNeedAdminAndStopTheEndpoint() throws Exception {
        try (TestServer ts = TestServer.start(n -> false, Map.of())) {
            StandInPlayer steve = (StandInPlayer) ts.server.join("Steve");
            // A player without admin rights is refused, and the endpoint keeps answering
            // afterwards, as the list_worlds call shows.
            Bukkit.dispatchCommand(steve, "alvovio off");
            assertTrue(steve.received().toString().contains("No permission"));
            ts.text("list_worlds");

            ts.console("alvovio off");
            // After 'off' the port accepts no connections, so a raw post fails to connect instead
            // of getting an error reply.
            assertThrows(ConnectException.class, () -> ts.post("{}"));
            ts.console("alvovio on");
            assertTrue(ts.text("list_worlds").contains("world"));
        }
    }

    @Test
    void aFailedStartLeavesTheEndpointStoppedUntilOn() throws Exception {
        // Binding port 0 takes a free port, which is then passed as mcp.port so the plug-in's own
        // bind fails at start and status shows STOPPED.
        ServerSocket taken = new ServerSocket(0);
        try (TestServer ts = TestServer.start(n -> false, Map.of("mcp.port", taken.getLocalPort()))) {
            ts.console("alvovio status");
            assertTrue(log(ts).contains("STOPPED"));
            // Freeing the port lets the later 'on' bind.
            taken.close();
            ts.console("alvovio on");
            assertTrue(ts.text("list_worlds").contains("world"));
        }
    }

    @Test
    void reloadSwapsInTheNewConfigAndKeepsTheOldOnABadOne() throws Exception {
        try (TestServer ts = TestServer.start(n -> false, Map.of())) {
            Path cfg = ts.root.resolve("plugins/AlvoVio/config.yml");
            String good = Files.readString(cfg);
            // Changing the limit from 60 to 42 gives a status line that proves the new config took
            // effect.
            Files.writeString(cfg, good.replace("max-requests-per-minute: 60", "max-requests-per-minute: 42"));
            ts.console("alvovio reload");
            ts.console("alvovio status");
            assertTrue(log(ts).contains("Per-IP (42/min)"));
            assertTrue(ts.text("list_worlds").contains("world"));

            // '(unclosed' makes the config invalid, so the whole reload is rejected: the limit of
            // 7 written in the same file must not appear, and the old endpoint keeps answering.
            Files.writeString(cfg, good.replace("allow-list: []", "allow-list: ['(unclosed']")
                    .replace("max-requests-per-minute: 60", "max-requests-per-minute: 7"));
            ts.console("alvovio reload");
            ts.console("alvovio status");
            String log = log(ts);
            assertFalse(log.contains("Per-IP (7/min)"), log);
            assertTrue(log.contains("Reload did not take effect"), log);
            assertTrue(ts.text("list_worlds").contains("world"));

            // A reload that disables the endpoint is refused as well, so the refusal message must
            // now appear twice.
            Files.writeString(cfg, good.replaceFirst("enabled: true", "enabled: false"));
            ts.console("alvovio reload");
            // split with limit -1 keeps trailing empty parts, so the number of parts minus one is
            // the number of occurrences even when the log ends with the marker.
            assertEquals(2, log(ts).split("Reload did not take effect", -1).length - 1);
            ts.server.join("Talker");
            // After the refused reloads, the console and chat buffers must still capture new
            // lines: the join line shows in read_console and the new chat line ends read_chat.
            ts.console("chat Talker after the reload");
            assertTrue(ts.text("read_console", "lines", 5).contains("Talker came online"));
            assertTrue(ts.text("read_chat", "lines", 5).endsWith("<Talker> after the reload"));
        }
    }

    @Test
    void httpsWithASelfSignedKeystore() throws Exception {
        // The directory name contains a space, so the keystore path the plug-in is given contains
        // one too.
        Path dir = Files.createTempDirectory("alvovio ssl");
        Path ks = dir.resolve("alvovio.p12");
        try (TestServer ts = TestServer.start(n -> false, Map.of("mcp.ssl.enabled", true,
                "mcp.ssl.keystore-path", ks.toString(), "mcp.ssl.keystore-password", "s3cret-pass"))) {
            Path pem = dir.resolve("AlvoVio-cert.pem");
            // The PEM file must already exist beside the keystore, since Files.delete throws if it
            // is absent; deleting it makes export-cert write it again.
            Files.delete(pem);
            ts.console("alvovio export-cert");
            assertTrue(Files.exists(pem));

            // A trust store holding only the exported certificate lets the client accept the
            // server's self-signed certificate.
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            try (InputStream in = Files.newInputStream(pem)) {
                trust.setCertificateEntry("alvovio", CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            // An initialize request with the token header must get HTTP 200 and an Mcp-Session-Id
            // header.
            HttpResponse<String> r = HttpClient.newBuilder().sslContext(ssl).build().send(
                    HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + ts.port + "/mcp"))
                            .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}"))
                            .header("X-MCP-Token", TestServer.TOKEN).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, r.statusCode());
            assertTrue(r.headers().firstValue("Mcp-Session-Id").isPresent());
        }
    }
}
