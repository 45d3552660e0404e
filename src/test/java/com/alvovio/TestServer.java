package com.alvovio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import standin.server.StandInServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Test harness: boots the stand-in server in a temp folder as the launcher does, loads the
 * stand-in plug-ins and AlvoVio from its plugin.yml, writes the config the test needs and talks
 * MCP over HTTP on 127.0.0.1.
 */
public final class TestServer implements AutoCloseable {
    public static final String TOKEN = "test-token";
    private static final String[] HEAVY_TOOLS = {"fill_area", "replace_blocks", "clone_area", "build_sphere",
            "build_cylinder", "build_pyramid", "hollow_out", "kill_entities", "backup_world",
            "restart_server", "stop_server", "run_command"};

    public final StandInServer server;
    public final Path root;
    public final int port;
    private final HttpClient http = HttpClient.newHttpClient();
    private String session;

    /** All stand-in plug-ins; the given permission keys ("category.key") turned on. */
    public static TestServer start(String... permissions) throws Exception {
        return start(name -> true, Map.of(), permissions);
    }

    /**
     * @param standIns which stand-in plug-ins load (by plug-in name)
     * @param config   dotted config paths set on top of the bundled config.yml
     */
    public static TestServer start(Predicate<String> standIns, Map<String, Object> config, String... permissions) throws Exception {
        Path root = Files.createTempDirectory("alvovio-test");
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = (int) config.getOrDefault("mcp.port", s.getLocalPort()); }
        Map<String, Object> yaml;
        try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) { yaml = new Yaml().load(in); }
        set(yaml, "mcp.port", port);
        set(yaml, "mcp.auth-token", TOKEN);
        set(yaml, "mcp.rate-limit.enabled", false);
        // The built-in per-tool limits (1 call a minute for heavy tools) would stop a test class.
        for (String tool : HEAVY_TOOLS) {
            set(yaml, "mcp.tool-rate-limits." + tool + ".max-per-minute", 100000);
            set(yaml, "mcp.tool-rate-limits." + tool + ".cooldown-seconds", 1);
        }
        for (String p : permissions) set(yaml, "permissions." + p, true);
        config.forEach((k, v) -> set(yaml, k, v));
        Files.createDirectories(root.resolve("plugins/AlvoVio"));
        write(root, yaml);
        return new TestServer(root, port, standIns);
    }

    private static void write(Path root, Map<String, Object> yaml) throws IOException {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer w = Files.newBufferedWriter(root.resolve("plugins/AlvoVio/config.yml"))) { new Yaml(o).dump(yaml, w); }
    }

    /** Sets one dotted config path in the plug-in's config.yml, then runs "alvovio reload". */
    public void reloadWith(String path, Object value) throws Exception {
        Map<String, Object> yaml;
        try (InputStream in = Files.newInputStream(root.resolve("plugins/AlvoVio/config.yml"))) { yaml = new Yaml().load(in); }
        set(yaml, path, value);
        write(root, yaml);
        console("alvovio reload");
    }

    @SuppressWarnings("unchecked")
    private static void set(Map<String, Object> map, String path, Object value) {
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = map.get(parts[i]);
            if (!(child instanceof Map)) { child = new LinkedHashMap<String, Object>(); map.put(parts[i], child); }
            map = (Map<String, Object>) child;
        }
        map.put(parts[parts.length - 1], value);
    }

    private TestServer(Path root, int port, Predicate<String> standIns) throws Exception {
        this.root = root;
        this.port = port;
        this.server = new StandInServer(root);
        server.loadStandInPlugins(standIns);
        try (InputStream in = TestServer.class.getResourceAsStream("/plugin.yml")) {
            server.loadPlugin(in, TestServer.class.getClassLoader());
        }
        server.enablePlugins();
    }

    public String url() { return "http://127.0.0.1:" + port + "/mcp"; }

    /** Raw POST to the MCP endpoint; headers as name, value pairs. */
    public HttpResponse<String> post(String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url()))
                .POST(HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** initialize plus notifications/initialized; returns the session id. */
    public String initialize() throws Exception {
        HttpResponse<String> r = post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{}}",
                "Authorization", "Bearer " + TOKEN);
        String sid = r.headers().firstValue("Mcp-Session-Id").orElseThrow();
        post("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}",
                "Authorization", "Bearer " + TOKEN, "Mcp-Session-Id", sid);
        return sid;
    }

    /** A JSON-RPC request in this harness's session; returns the whole response. */
    public JsonObject rpc(String method, JsonObject params) throws Exception {
        if (session == null) session = initialize();
        JsonObject req = new JsonObject();
        req.addProperty("jsonrpc", "2.0");
        req.addProperty("id", 7);
        req.addProperty("method", method);
        if (params != null) req.add("params", params);
        HttpResponse<String> r = post(req.toString(), "Authorization", "Bearer " + TOKEN, "Mcp-Session-Id", session);
        if (r.statusCode() == 400 && r.body().contains("Mcp-Session-Id")) {
            // A reload or on/off builds a new endpoint with new sessions.
            session = initialize();
            r = post(req.toString(), "Authorization", "Bearer " + TOKEN, "Mcp-Session-Id", session);
        }
        if (r.statusCode() != 200) throw new AssertionError("HTTP " + r.statusCode() + ": " + r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /** tools/call with arguments given as name, value pairs; returns the whole response. */
    public JsonObject call(String tool, Object... args) throws Exception {
        JsonObject a = new JsonObject();
        for (int i = 0; i < args.length; i += 2) {
            Object v = args[i + 1];
            if (v instanceof JsonElement e) a.add((String) args[i], e);
            else if (v instanceof Number n) a.addProperty((String) args[i], n);
            else if (v instanceof Boolean b) a.addProperty((String) args[i], b);
            else a.addProperty((String) args[i], String.valueOf(v));
        }
        JsonObject p = new JsonObject();
        p.addProperty("name", tool);
        p.add("arguments", a);
        return rpc("tools/call", p);
    }

    /** tools/call that must succeed; returns its text. */
    public String text(String tool, Object... args) throws Exception {
        JsonObject r = call(tool, args);
        if (r.has("error")) throw new AssertionError(tool + " failed: " + r.get("error"));
        return r.getAsJsonObject("result").getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
    }

    /** The error code of a tools/call that must fail. */
    public int errorCode(String tool, Object... args) throws Exception {
        JsonObject r = call(tool, args);
        if (!r.has("error")) throw new AssertionError(tool + " did not fail: " + r);
        return r.getAsJsonObject("error").get("code").getAsInt();
    }

    /** The error message of a tools/call that must fail. */
    public String error(String tool, Object... args) throws Exception {
        JsonObject r = call(tool, args);
        if (!r.has("error")) throw new AssertionError(tool + " did not fail: " + r);
        return r.getAsJsonObject("error").get("message").getAsString();
    }

    /** Waits up to 5 s for a condition that another thread makes true. */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(50);
        if (!cond.getAsBoolean()) throw new AssertionError("timed out: " + what);
    }

    /** A line typed on the stand-in server's console. */
    public void console(String line) {
        server.runConsoleLine(line);
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
