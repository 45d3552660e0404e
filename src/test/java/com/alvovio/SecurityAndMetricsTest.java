/*
 * Starts a fresh TestServer per test in try-with-resources with that test's own settings, so no
 * setting or counter carries over between tests. It covers resources and prompts and switching
 * them off, the token, host allow-list, CORS preflight and body-size limit, the global and
 * per-tool rate limits and auto-off, the command blacklist, and metrics with the size-rotated
 * audit log. INIT is posted raw with ts.post where a test needs the HTTP status itself.
 */
package com.alvovio;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J9 resources, J10 prompts, J11 security, J12 metrics and audit log. */
class SecurityAndMetricsTest {
    /**
     * Empty params; the request-size test pads it by replacing the {} text.
     */
    static final String INIT = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{}}";

    static JsonObject params(String k, String v) { JsonObject p = new JsonObject(); p.addProperty(k, v); return p; }

    @Test
    void resourcesAndPromptsShowTheServer() throws Exception {
        // The no-argument start, with no settings added.
        try (TestServer ts = TestServer.start()) {
            ts.server.join("Alex");
            String uris = ts.rpc("resources/list", null).toString();
            assertTrue(uris.contains("world://world_nether") && uris.contains("player://Alex/inventory"), uris);
            assertTrue(read(ts, "server://properties").contains("level-name=world"));
            assertTrue(read(ts, "log://tail").contains("Alex came online"));
            // The time is set before the read so the world resource must report 6000.
            org.bukkit.Bukkit.getWorld("world").setTime(6000);
            assertTrue(read(ts, "world://world").contains("\"time\":6000"));
            assertTrue(read(ts, "player://Alex/location").contains("\"health\":20.0"));
            // An unknown player in a resource URI gives -32010.
            assertEquals(-32010, ts.rpc("resources/read", params("uri", "player://Nobody/location"))
                    .getAsJsonObject("error").get("code").getAsInt());

            assertEquals(5, ts.rpc("prompts/list", null).getAsJsonObject("result").getAsJsonArray("prompts").size());
            JsonObject get = params("name", "help_player");
            // The player is given as <Alex>, yet the prompt text reads 'Alex', so the angle
            // brackets are removed.
            get.add("arguments", params("player", "<Alex>"));
            JsonObject content = ts.rpc("prompts/get", get).getAsJsonObject("result").getAsJsonArray("messages")
                    .get(0).getAsJsonObject().getAsJsonObject("content");
            assertEquals("text", content.get("type").getAsString());
            assertTrue(content.get("text").getAsString().contains("The player 'Alex' needs help"));
            // An unknown prompt name gives -32011.
            assertEquals(-32011, ts.rpc("prompts/get", params("name", "nope")).getAsJsonObject("error").get("code").getAsInt());
        }
    }

    @Test
    void resourcesAndPromptsCanBeSwitchedOff() throws Exception {
        // With both switched off, all four methods answer -32601, the same as an unknown method.
        try (TestServer ts = TestServer.start(n -> false, Map.of("mcp.enable-resources", false, "mcp.enable-prompts", false))) {
            for (String m : List.of("resources/list", "resources/read", "prompts/list", "prompts/get"))
                assertEquals(-32601, ts.rpc(m, new JsonObject()).getAsJsonObject("error").get("code").getAsInt());
        }
    }

    static String read(TestServer ts, String uri) throws Exception {
        return ts.rpc("resources/read", params("uri", uri)).getAsJsonObject("result").getAsJsonArray("contents")
                .get(0).getAsJsonObject().get("text").getAsString();
    }

    @Test
    void tokenHostCorsAndRequestSize() throws Exception {
        try (TestServer ts = TestServer.start(n -> false, Map.of("mcp.allowed-hosts", List.of("127.0.0.1"),
                "mcp.cors.enabled", true, "mcp.cors.allowed-origins", List.of("http://app.example"),
                "mcp.max-request-bytes", 2048))) {
            // No token and a wrong bearer token both get 401. The token sent in the X-MCP-Token
            // header is accepted with 200.
            assertEquals(401, ts.post(INIT).statusCode());
            assertEquals(401, ts.post(INIT, "Authorization", "Bearer wrong").statusCode());
            assertEquals(200, ts.post(INIT, "X-MCP-Token", TestServer.TOKEN).statusCode());

            HttpClient http = HttpClient.newHttpClient();
            // A CORS preflight from an allowed origin gets 204, with that origin echoed back.
            HttpResponse<String> pre = http.send(HttpRequest.newBuilder(URI.create(ts.url()))
                    .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Origin", "http://app.example").build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(204, pre.statusCode());
            assertEquals("http://app.example", pre.headers().firstValue("Access-Control-Allow-Origin").orElse(""));

            // The Host header is restricted by the JDK client, so the request goes to "localhost".
            HttpResponse<String> wrongHost = http.send(HttpRequest.newBuilder(URI.create(ts.url().replace("127.0.0.1", "localhost")))
                    .POST(HttpRequest.BodyPublishers.ofString(INIT)).header("X-MCP-Token", TestServer.TOKEN).build(),
                    HttpResponse.BodyHandlers.ofString());
            // localhost is not in mcp.allowed-hosts, so even a valid token gets 403.
            assertEquals(403, wrongHost.statusCode());

            // The 4000-byte padding takes the body past the 2048-byte limit. The server may answer
            // with a non-200 status or drop the connection, so an IOException also counts as
            // refused.
            String big = INIT.replace("{}", "{\"pad\":\"" + "x".repeat(4000) + "\"}");
            boolean refused;
            try { refused = ts.post(big, "X-MCP-Token", TestServer.TOKEN).statusCode() != 200; } catch (IOException e) { refused = true; }
            assertTrue(refused);
        }
    }

    @Test
    void rateLimitsAutoOffAndToolCooldown() throws Exception {
        try (TestServer ts = TestServer.start(n -> false, Map.of("mcp.rate-limit.enabled", true,
                "mcp.rate-limit.max-requests-per-minute", 30, "mcp.rate-limit.auto-off-after-errors", 3,
                "mcp.tool-rate-limits.server_info.max-per-minute", 1,
                "mcp.tool-rate-limits.server_info.cooldown-seconds", 30))) {
            ts.text("server_info");
            // max-per-minute 1 means the second server_info call in the same minute gets -32002.
            assertEquals(-32002, ts.errorCode("server_info"));
            // An error answer counts; a success resets the streak.
            assertEquals(-32602, ts.errorCode("no_tool"));
            assertEquals(-32602, ts.errorCode("no_tool"));
            ts.text("list_worlds");
            assertEquals(-32602, ts.errorCode("no_tool"));
            assertEquals(-32602, ts.errorCode("no_tool"));
            assertEquals(-32602, ts.errorCode("no_tool"));
            // Three error answers in a row after list_worlds reach auto-off-after-errors 3, so
            // even initialize now gets 429 with auto-disabled in the body.
            HttpResponse<String> off = ts.post(INIT, "X-MCP-Token", TestServer.TOKEN);
            assertEquals(429, off.statusCode());
            assertTrue(off.body().contains("auto-disabled"), off.body());
        }
        try (TestServer ts = TestServer.start(n -> false, Map.of("mcp.rate-limit.enabled", true,
                "mcp.rate-limit.max-requests-per-minute", 3))) {
            // The server is switched off and on from the console before the requests are counted.
            ts.console("alvovio off");
            ts.console("alvovio on");
            // With 3 requests per minute, the first three get 200 and the fourth gets 429.
            for (int i = 0; i < 3; i++) assertEquals(200, ts.post(INIT, "X-MCP-Token", TestServer.TOKEN).statusCode());
            assertEquals(429, ts.post(INIT, "X-MCP-Token", TestServer.TOKEN).statusCode());
        }
    }

    @Test
    void commandBlacklistMatchesAnyWordOfTheCommand() throws Exception {
        // The allow-list pattern .* lets every command pass, so only the blacklist decides.
        try (TestServer ts = TestServer.start(n -> false, Map.of("mcp.command-blacklist", List.of("deop"),
                "permissions.commands.allow-list", List.of(".*")))) {
            // DEOP is matched against deop, so the blacklist ignores case.
            assertTrue(ts.call("run_command", "command", "DEOP Steve").toString().contains("Command blacklisted: DEOP"));
            // deop after a semicolon is still caught, and the call fails with -32603.
            assertEquals(-32603, ts.errorCode("run_command", "command", "say hi;deop Steve"));
            // deopify is not the word deop, so the command is dispatched.
            assertTrue(ts.text("run_command", "command", "say deopify").startsWith("Dispatched"));
        }
    }

    @Test
    void metricsAndAuditLogWithSizeRotation() throws Exception {
        try (TestServer ts = TestServer.start(n -> false, Map.of("mcp.audit-log.rotation.mode", "size",
                "mcp.audit-log.rotation.max-size-mb", 1))) {
            Path audit = ts.root.resolve("plugins/AlvoVio/audit.log");
            ts.text("list_worlds");
            String metrics = ts.rpc("metrics", null).getAsJsonObject("result").toString();
            assertTrue(metrics.contains("\"tool\":\"list_worlds\""), metrics);

            // Prometheus-style metrics are served at /metrics on the same port and need the same
            // token.
            HttpResponse<String> prom = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + ts.port + "/metrics")).header("X-MCP-Token", TestServer.TOKEN).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, prom.statusCode());
            assertTrue(prom.body().contains("list_worlds"), prom.body());

            // The audit line is polled for, so it is not required to be written by the time the
            // call returns.
            TestServer.waitFor("audit line written", () -> {
                try { return Files.readString(audit).contains("list_worlds"); } catch (IOException e) { return false; }
            });
            // list_worlds answers a line a world; the audit entry stays on one line
            assertTrue(Files.readAllLines(audit).stream().allMatch(l -> l.startsWith("[")), Files.readString(audit));
            // Appending 1.1 MB takes the log past max-size-mb 1. The reload and the next tool call
            // then lead to rotation.
            Files.writeString(audit, "x".repeat(1_100_000), java.nio.file.StandardOpenOption.APPEND);
            ts.console("alvovio reload");
            ts.text("list_worlds");
            TestServer.waitFor("audit log rotated", () -> {
                try (Stream<Path> s = Files.list(audit.getParent())) {
                    // The rotated file is named audit- followed by a date, an underscore,
                    // anything, and .log.
                    return s.anyMatch(p -> p.getFileName().toString().matches("audit-\\d{4}-\\d\\d-\\d\\d_.*\\.log"));
                } catch (IOException e) { return false; }
            });
            // The new audit.log is under 100 000 bytes, so the padded content moved into the
            // rotated file.
            assertTrue(Files.size(audit) < 100_000);
        }
    }
}
