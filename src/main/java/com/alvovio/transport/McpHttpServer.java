/*
 * Serves JSON-RPC over HTTP or HTTPS on the configured path, plus Prometheus-style text on
 * /metrics, and turns tool calls into calls on the server's tool classes. The constructor builds
 * one ToolContext shared by every tool object, and a McpDispatcher whose tool handler calls back
 * into toolCall. start binds the listener; stop closes it along with the executor, the rate
 * limiter and the session manager. A POST passes the concurrency gate and then the CORS, Host,
 * token, rate-limit, size, parse and session checks, in that order, before the method switch
 * answers it locally or dispatches it. toolCall maps a tool name onto one tool method and audits
 * and times each call.
 */
package com.alvovio.transport;

import com.alvovio.AuditLog;
import com.alvovio.ChatBuffer;
import com.alvovio.AlvoVioPlugin;
import com.alvovio.ErrorSanitizer;
import com.alvovio.LogBuffer;
import com.alvovio.McpConfig;
import com.alvovio.MetricsCollector;
import com.alvovio.PrometheusExporter;
import com.alvovio.RateLimiter;
import com.alvovio.SchedulerHelper;
import com.alvovio.mcp.McpDispatcher;
import com.alvovio.mcp.McpPromptHandler;
import com.alvovio.mcp.McpProtocolHandler;
import com.alvovio.mcp.McpResourceHandler;
import com.alvovio.mcp.McpSession;
import com.alvovio.mcp.McpSessionManager;
import com.alvovio.mcp.McpToolHandler;
import com.alvovio.tools.ConstructionTools;
import com.alvovio.tools.FileTools;
import com.alvovio.tools.PlayerTools;
import com.alvovio.tools.ServerTools;
import com.alvovio.tools.ToolContext;
import com.alvovio.tools.WorldTools;
import com.alvovio.tools.integration.IntegrationTools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bukkit.Bukkit;

public class McpHttpServer {
    /**
     * Gson with HTML escaping turned off, so characters such as <, > and = in tool output and in
     * audited arguments are written as they are rather than as unicode escapes. It is shared by
     * all request threads, which Gson instances allow.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final AlvoVioPlugin plugin;
    private final McpConfig config;
    private final LogBuffer logBuffer;
    private final ChatBuffer chatBuffer;
    private final AuditLog auditLog;
    private final RateLimiter rateLimiter;
    /**
     * Caps the number of main-endpoint requests in flight at maxConcurrentRequests. It is fair, so
     * waiting requests are admitted in arrival order. It is null when that setting is zero or
     * negative, and both places that use it check for null first.
     */
    private final Semaphore concurrencySemaphore;
    /**
     * Assigned by start as either a plain HttpServer or an HttpsServer. It stays null until then,
     * and stop checks for that.
     */
    private HttpServer server;

    /**
     * Virtual-thread-per-request executor. Each HTTP request gets its own lightweight
     * virtual thread.
     */
    private Executor virtualExecutor;

    /**
     * Resolve the "server root" used as the base for allow-roots and other relative
     * filesystem paths: two levels above the plugin data folder. Falls back to the
     * working directory (or the data folder itself when it has no parent) and logs a warning.
     */
    private static Path resolveServerRoot(AlvoVioPlugin plugin) {
        File dataFolder = plugin.getDataFolder();
        if (dataFolder == null) {
            plugin.getLogger().warning(
                    "[SECURITY] plugin.getDataFolder() returned null; using current working directory as server root.");
            return Paths.get("").toAbsolutePath().normalize();
        }
        File parent = dataFolder.getParentFile();
        if (parent == null) {
            plugin.getLogger().warning(
                    "[SECURITY] Data folder has no parent; using data folder as server root: " + dataFolder);
            return dataFolder.toPath().toAbsolutePath().normalize();
        }
        File grandParent = parent.getParentFile();
        // Example: a data folder of /srv/mc/plugins/AlvoVio resolves to /srv/mc. A relative folder
        // such as plugins/AlvoVio has the parent plugins but no grandparent, so it lands in this
        // branch and the working directory is used.
        if (grandParent == null) {
            plugin.getLogger().warning(
                    "[SECURITY] Data folder parent '" + parent + "' has no parent on disk; " +
                    "falling back to the server's working directory as the server root: " +
                    Paths.get("").toAbsolutePath().normalize());
            return Paths.get("").toAbsolutePath().normalize();
        }
        // The normalized absolute form means paths resolved against this root get no stray . or ..
        // segments from the root itself.
        return grandParent.toPath().toAbsolutePath().normalize();
    }

    /**
     * The base that relative allowed roots are resolved against. It is also handed to ToolContext,
     * so the tool classes see the same root.
     */
    private final Path serverRoot;
    /**
     * The allowed roots from the config, each made absolute and normalized. They keep the config's
     * order, and duplicates are kept too.
     */
    private final List<Path> allowedRoots;
    /**
     * A single context shared by every tool object below. It carries the plugin, the config, both
     * buffers, the audit log, the rate limiter and the server root.
     */
    private final ToolContext toolCtx;
    private final FileTools fileTools;
    private final ServerTools serverTools;
    private final PlayerTools playerTools;
    private final WorldTools worldTools;
    private final ConstructionTools constructionTools;
    private final IntegrationTools integrationTools;
    /**
     * Shared by three users: toolCall records each tool's time and outcome here, the "metrics"
     * method and tool read its summary, and the /metrics endpoint renders it through the exporter.
     */
    private final MetricsCollector metricsCollector;
    private final PrometheusExporter prometheusExporter;
    private final McpDispatcher mcpDispatcher;
    /**
     * Creates and looks up the sessions named by the Mcp-Session-Id header. It is handed to the
     * dispatcher and shut down in stop.
     */
    private final McpSessionManager mcpSessionManager;

    public McpHttpServer(AlvoVioPlugin plugin, McpConfig config, LogBuffer logBuffer, ChatBuffer chatBuffer, AuditLog auditLog, RateLimiter rateLimiter) {
        this.plugin = plugin;
        this.config = config;
        this.logBuffer = logBuffer;
        this.chatBuffer = chatBuffer;
        this.auditLog = auditLog;
        this.rateLimiter = rateLimiter;
        int maxConc = config.maxConcurrentRequests();
        // A limit of zero or less turns the gate off entirely. A Semaphore built with no permits
        // would instead block every request.
        this.concurrencySemaphore = (maxConc > 0) ? new Semaphore(maxConc, true) : null;
        // Assigned before allowedRoots because the mapping below resolves relative entries against
        // it.
        this.serverRoot = resolveServerRoot(plugin);
        this.allowedRoots = config.allowedRoots().stream()
                .map(r -> {
                    // Example: with serverRoot /srv/mc, "plugins" becomes /srv/mc/plugins,
                    // "../backups" normalizes to /srv/backups, and an absolute /data stays /data.
                    Path p = r.isAbsolute() ? r : serverRoot.resolve(r);
                    return p.toAbsolutePath().normalize();
                })
                .collect(Collectors.toList());
        // Built after serverRoot has been resolved, so every tool object created from this context
        // sees the resolved root.
        this.toolCtx = new ToolContext(plugin, config, logBuffer, chatBuffer, auditLog, rateLimiter, serverRoot);
        this.fileTools = new FileTools(toolCtx);
        this.serverTools = new ServerTools(toolCtx);
        this.playerTools = new PlayerTools(toolCtx);
        this.worldTools = new WorldTools(toolCtx);
        this.constructionTools = new ConstructionTools(toolCtx);
        this.integrationTools = new IntegrationTools(toolCtx);
        this.metricsCollector = new MetricsCollector();
        this.prometheusExporter = new PrometheusExporter();
        this.mcpSessionManager = new McpSessionManager();
        McpProtocolHandler protocol = new McpProtocolHandler(plugin);
        // The tool handler calls back into this class's toolCall with the request params and the
        // client address. A checked exception is rethrown unchecked, keeping the same message and
        // the original as its cause, so that it fits the lambda.
        McpToolHandler toolHandler = new McpToolHandler(
            (params, remoteAddr) -> {
                try {
                    return toolCall(params, remoteAddr);
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        );
        McpResourceHandler resourceHandler = new McpResourceHandler(plugin);
        McpPromptHandler promptHandler = new McpPromptHandler();
        // A feature switched off in the config is handed on as null, and the dispatcher refuses its methods.
        this.mcpDispatcher = new McpDispatcher(protocol, toolHandler, config.enableResources() ? resourceHandler : null,
                config.enablePrompts() ? promptHandler : null, mcpSessionManager);
    }

    public void start() throws Exception {
        // With SSL on, four steps run in order. The keystore is created if needed, then loaded as
        // PKCS12 with the configured password, then turned into an SSLContext, and only then is an
        // HttpsServer bound. The same password opens both the store and its key.
        if (config.sslEnabled()) {
            String keystorePassword = config.sslKeystorePassword();
            // Only the exact literal changeit triggers this warning, and startup continues either
            // way.
            if ("changeit".equals(keystorePassword)) {
                plugin.getLogger().warning("[SECURITY] Using default SSL keystore password 'changeit'. " +
                        "Change ssl.keystore-password in config.yml for production use to prevent exposure " +
                        "in process listings.");
            }
            // Must run before the keystore is loaded. It creates the file when self-signed mode is
            // on, and it throws when the file is missing and that mode is off.
            ensureKeystore();
            SSLContext sslCtx = SSLContext.getInstance("TLS");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (var in = Files.newInputStream(Path.of(config.sslKeystorePath()))) {
                ks.load(in, config.sslKeystorePassword().toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, config.sslKeystorePassword().toCharArray());
            // A null trust-manager array makes SSLContext fall back to its default trust managers.
            // The key managers supply the server's own certificate.
            sslCtx.init(kmf.getKeyManagers(), null, new SecureRandom());

            // A backlog of 0 lets the system choose the length of the accept queue.
            HttpsServer hs = HttpsServer.create(new InetSocketAddress(config.host(), config.port()), 0);
            hs.setHttpsConfigurator(new HttpsConfigurator(sslCtx));
            server = hs;
        } else {
            server = HttpServer.create(new InetSocketAddress(config.host(), config.port()), 0);
        }
        // The JDK server hands each request to the context with the longest matching path prefix.
        // So /metrics keeps its own handler even when the main path is /.
        server.createContext(config.path(), this::handleRequest);
        // Metrics endpoint for Prometheus scraping
        server.createContext("/metrics", this::handleMetrics);
        // If start runs a second time, the previous executor is shut down first so its threads are
        // not left running.
        if (virtualExecutor instanceof ExecutorService es) {
            es.shutdownNow();
        }
        // Virtual threads: one per request.
        virtualExecutor = Executors.newThreadPerTaskExecutor(
            Thread.ofVirtual().name("mcp-worker-", 0).factory());
        server.setExecutor(virtualExecutor);

        // Set socket timeouts against Slowloris attacks.
        // Both setTimeout(int) and setTimeout(Duration) are tried reflectively.
        boolean timeoutSet = false;
        // Looks up setTimeout by reflection, first with an int number of seconds and then with a
        // Duration. The first lookup that works is invoked with 30 seconds, and the other is then
        // skipped.
        try {
            java.lang.reflect.Method setTimeoutInt = server.getClass().getMethod("setTimeout", int.class);
            setTimeoutInt.invoke(server, 30); // 30 seconds
            timeoutSet = true;
        } catch (Exception ignored) {
            // Method not available — try Duration variant
        }
        if (!timeoutSet) {
            try {
                java.lang.reflect.Method setTimeoutDur = server.getClass().getMethod("setTimeout", Duration.class);
                setTimeoutDur.invoke(server, Duration.ofSeconds(30));
                timeoutSet = true;
            } catch (Exception ignored) {
                // Neither method available
            }
        }
        // Startup continues without any timeout. Only a warning records that neither call
        // succeeded.
        if (!timeoutSet) {
            plugin.getLogger().warning("[SECURITY] Could not set socket timeout (Slowloris protection unavailable): " +
                    "HttpServer.setTimeout(int) not found");
        }

        // Starts accepting connections only after the contexts, the executor and the timeout
        // attempt are all in place.
        server.start();
    }

    private void ensureKeystore() throws Exception {
        Path ksPath = Path.of(config.sslKeystorePath());
        // An existing file is used as it is, whatever its contents. Generation only happens when
        // the file is absent.
        if (Files.exists(ksPath)) return;
        // Without self-signed mode there is no way to obtain a keystore, so startup fails with the
        // expected path in the message.
        if (!config.sslSelfSigned()) {
            throw new IllegalStateException("SSL enabled but keystore not found at " + ksPath.toAbsolutePath());
        }
        // Build SAN from config + auto-detected local IP
        StringBuilder san = new StringBuilder();
        san.append("dns:localhost,ip:127.0.0.1");
        try {
            san.append(",ip:").append(java.net.InetAddress.getLocalHost().getHostAddress());
        } catch (Exception ignored) {}
        for (String ip : config.sslSanIps()) {
            if (!ip.isEmpty()) san.append(",ip:").append(ip);
        }
        plugin.getLogger().info("Generating self-signed SSL keystore with SANs: " + san + " ...");
        // Creates the keystore's folder so that keytool can write the new file into it.
        Files.createDirectories(ksPath.getParent());
        // keytool runs without prompts and makes an RSA 2048 key, valid for 3650 days, in PKCS12
        // form. It uses the alias AlvoVio, which exportCert must use to find the certificate
        // again. The store and the key share the configured password.
        List<String> cmd = new ArrayList<>(java.util.Arrays.asList("keytool", "-genkeypair", "-noprompt",
                "-keystore", quotePath(ksPath), "-storepass", config.sslKeystorePassword(),
                "-keypass", config.sslKeystorePassword(), "-alias", "AlvoVio",
                "-dname", "CN=AlvoVio, OU=Minecraft, O=AlvoVio, L=Unknown, ST=Unknown, C=XX",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-storetype", "PKCS12",
                "-ext", "SAN=" + san));
        // ProcessBuilder passes each argument to the process separately, with no shell, so paths
        // and passwords containing spaces reach keytool intact.
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Merging stderr into stdout lets the failure message below carry keytool's whole output
        // from a single stream.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Waits at most 30 seconds. A keytool that hangs is killed and reported as an IOException,
        // which aborts start.
        boolean finished = p.waitFor(30, TimeUnit.SECONDS);
        if (!finished) { p.destroyForcibly(); throw new java.io.IOException("keytool timed out"); }
        // A non-zero exit fails startup, reporting the exit code and everything keytool printed.
        if (p.exitValue() != 0) {
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            throw new java.io.IOException("keytool failed (exit " + p.exitValue() + "): " + out);
        }
        plugin.getLogger().info("Self-signed keystore created.");
        // A freshly generated keystore has its certificate exported as PEM right away. A keystore
        // that already existed is not exported here.
        exportCert(ksPath);
    }

    /** Export the keystore certificate to a .pem file so HTTP clients can trust it. */
    public Path exportCert() throws Exception {
        // Uses the configured keystore path, so it works both for a store generated here and for
        // one supplied by hand. The store must hold the alias AlvoVio and open with the configured
        // password.
        Path ksPath = Path.of(config.sslKeystorePath());
        return exportCert(ksPath);
    }

    private Path exportCert(Path ksPath) throws Exception {
        // The PEM file is placed beside the keystore under a fixed name. -rfc makes keytool write
        // the printable Base64 PEM form instead of binary DER.
        Path pemPath = ksPath.resolveSibling("AlvoVio-cert.pem");
        ProcessBuilder pb = new ProcessBuilder("keytool", "-exportcert", "-rfc",
                "-keystore", quotePath(ksPath), "-storepass", config.sslKeystorePassword(),
                "-alias", "AlvoVio", "-file", quotePath(pemPath));
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Follows the same pattern as generation, with a shorter 10-second limit. The caller gets
        // the PEM path only after keytool exits with 0.
        boolean finished = p.waitFor(10, TimeUnit.SECONDS);
        if (!finished) { p.destroyForcibly(); throw new java.io.IOException("keytool export timed out"); }
        if (p.exitValue() != 0) {
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            throw new java.io.IOException("keytool export failed: " + out);
        }
        plugin.getLogger().info("SSL certificate exported to: " + pemPath.toAbsolutePath());
        plugin.getLogger().info("Install this .pem file in your OS trust store to use HTTPS without warnings.");
        return pemPath;
    }

    /**
     * The absolute path as one keytool argument. ProcessBuilder passes each argument as it is,
     * with no shell, so spaces and quotes need no quoting.
     */
    private static String quotePath(Path p) {
        return p.toAbsolutePath().toString();
    }

    public void stop() {
        if (server != null) {
            // Waits half a second before closing. An interrupt cuts the wait short and is
            // swallowed.
            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
            // stop(0) closes the listener without waiting for exchanges that are still running.
            server.stop(0);
        }
        // shutdownNow interrupts any virtual threads still handling requests.
        if (virtualExecutor instanceof ExecutorService es) {
            es.shutdownNow();
        }
        // Besides its own session manager, stop also shuts down the rate limiter it was given in
        // the constructor.
        if (rateLimiter != null) rateLimiter.shutdown();
        if (mcpSessionManager != null) mcpSessionManager.shutdown();
    }

    /** Delegates bossbar cleanup to WorldTools. */
    public void cleanupBossBars() {
        if (worldTools != null) worldTools.cleanupBossBars();
    }

    // =====================================================================
    //  Main Handler
    // =====================================================================
    public static String extractBearerToken(String authHeader) {
        // The prefix is matched case-sensitively with exactly one space. "Bearer abc" gives abc,
        // while "bearer abc" or a bare token gives null, leaving the caller to try X-MCP-Token. A
        // header of just "Bearer " yields an empty string, not null.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            return authHeader.substring(7);
        }
        return null;
    }

    public static boolean validateToken(String providedToken, List<String> validTokens) {
        if (providedToken == null) return false;
        // Returns true on the first configured token whose UTF-8 bytes are equal, byte for byte. A
        // null token or an empty list gives false. The time MessageDigest.isEqual takes does not
        // depend on where the first differing byte lies.
        for (String token : validTokens) {
            if (MessageDigest.isEqual(
                    providedToken.getBytes(StandardCharsets.UTF_8),
                    token.getBytes(StandardCharsets.UTF_8))) {
                return true;
            }
        }
        return false;
    }

    private void handleRequest(HttpExchange ex) throws IOException {
        // Limit concurrent requests to prevent resource exhaustion
        if (concurrencySemaphore != null) {
            try {
                // Blocks until a permit is free. A virtual thread waiting here does not hold a
                // platform thread.
                concurrencySemaphore.acquire();
            } catch (InterruptedException e) {
                // An interrupt while waiting is answered with 503. The method returns before the
                // try, so it never releases a permit it did not take.
                Thread.currentThread().interrupt();
                writeRaw(ex, 503, "Server busy");
                return;
            }
        }
        try {
            handleRequestInner(ex);
        } finally {
            // Released in finally, so the permit goes back even when the inner handler throws, for
            // example on an oversized body.
            if (concurrencySemaphore != null) concurrencySemaphore.release();
        }
    }

    private void handleRequestInner(HttpExchange ex) throws IOException {
        // The client IP, without its port, keys the rate limits, the audit entries and the
        // auto-off counts.
        String remoteAddr = ex.getRemoteAddress().getAddress().getHostAddress();

        // ----- CORS preflight & headers -----
        if (config.corsEnabled()) {
            // CORS and security headers go on main-endpoint responses only when CORS is enabled.
            // With it off, none of these headers are sent.
            addCorsHeaders(ex);
            // A preflight OPTIONS ends here with 204 and no body. This happens before the Host,
            // token and rate checks, so a browser can preflight without a token.
            if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
                ex.getResponseHeaders().set("X-Frame-Options", "DENY");
                ex.sendResponseHeaders(204, -1);
                ex.close();
                return;
            }
        }

        // Host header validation (DNS rebinding protection)
        if (!config.allowedHosts().isEmpty()) {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host != null) {
                // The check applies only when an allow-list exists and a Host header is present.
                // The port is cut at the first colon and the name is compared case-insensitively,
                // so Play.MC.local:8080 matches play.mc.local. A request with no Host header
                // passes.
                String hostOnly = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
                if (config.allowedHosts().stream().noneMatch(h -> h.equalsIgnoreCase(hostOnly))) {
                    auditLog.logEvent(remoteAddr, "BLOCKED host: " + hostOnly);
                    writeRaw(ex, 403, "Host not allowed");
                    return;
                }
            }
        }

        // Only POST gets past this point. GET and other methods get 405 after the Host check;
        // OPTIONS gets 405 only when CORS is off.
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            writeRaw(ex, 405, "Method Not Allowed"); return;
        }

        // Token auth — use Bearer format: "Authorization: Bearer <token>"
        // Also falls back to the X-MCP-Token header
        if (config.requireToken()) {
            String headerAuth = ex.getRequestHeaders().getFirst("Authorization");
            String headerMcp = ex.getRequestHeaders().getFirst("X-MCP-Token");
            String providedToken = extractBearerToken(headerAuth);
            // A Bearer value in Authorization wins. X-MCP-Token is used only when no Bearer value
            // was found, so a wrong Bearer token is not rescued by a correct X-MCP-Token.
            if (providedToken == null && headerMcp != null) {
                providedToken = headerMcp;
            }
            // A failed check is audited and answered with 401 without any call to the rate
            // limiter.
            if (!validateToken(providedToken, config.authTokens())) {
                auditLog.logEvent(remoteAddr, "AUTH FAILED");
                writeRaw(ex, 401, "Unauthorized");
                return;
            }
        }

        // Rate limiting
        if (config.rateLimitEnabled()) {
            if (!rateLimiter.allowRequest(remoteAddr)) {
                // A refused request is told apart here. An IP that was auto-disabled by
                // consecutive errors gets its own log line and message; any other refusal is
                // reported as the per-minute limit.
                if (rateLimiter.isAutoDisabled(remoteAddr)) {
                    auditLog.logEvent(remoteAddr, "AUTO-DISABLED (too many errors)");
                    plugin.getLogger().severe("⛔ MCP AUTO-DISABLED for IP " + remoteAddr
                            + " after " + config.autoOffAfterErrors() + " consecutive errors!");
                    writeRaw(ex, 429, "Server auto-disabled for your IP due to errors.");
                    return;
                }
                auditLog.logEvent(remoteAddr, "RATE LIMITED");
                writeRaw(ex, 429, "Rate limit exceeded (" + config.maxRequestsPerMinute() + "/min)");
                return;
            }
        }

        // Stream read body with size limit (prevents OOM before checking size)
        byte[] body = readBounded(ex.getRequestBody(), config.maxRequestBytes());

        // Parse JSON-RPC
        JsonObject req;
        // id stays null until parsing succeeds, so every parse error is answered with a null id.
        JsonElement id = null;
        try {
            // The whole body is decoded as UTF-8. Valid JSON that is not an object, such as an
            // array, fails getAsJsonObject and is also reported as a parse error.
            req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            id = req.get("id");
        } catch (Exception e) {
            writeJson(ex, rpcError(id, -32700, "Parse error: " + e.getMessage())); return;
        }

        // A missing method becomes the empty string, which still has to pass the session check and
        // then falls to the dispatcher. params that are absent or not an object become an empty
        // object, so later optStr calls never see null.
        String method = optStr(req, "method", "");
        JsonObject params = req.has("params") && req.get("params").isJsonObject()
                ? req.getAsJsonObject("params") : new JsonObject();

        // Session validation (initialize is exempt)
        McpSession mcpSession = null;
        String headerSessionId = ex.getRequestHeaders().getFirst("Mcp-Session-Id");
        // Every method except initialize needs a known session, so even ping and metrics are
        // refused without the header. The header is read for initialize too, but only checked for
        // other methods.
        if (!"initialize".equals(method)) {
            if (headerSessionId == null || headerSessionId.isEmpty()) {
                writeRaw(ex, 400, "Missing Mcp-Session-Id header");
                return;
            }
            // The session found here is passed on to the dispatcher. For initialize it stays null.
            mcpSession = mcpSessionManager.get(headerSessionId);
            if (mcpSession == null) {
                writeRaw(ex, 400, "Invalid or expired Mcp-Session-Id");
                return;
            }
        }

        // Per-tool rate limiting
        if ("tools/call".equals(method)) {
            // Only tools/call to a tool with its own configured limit is checked here; other tools
            // rely on the per-IP limit above. A refusal is a JSON-RPC error -32002 sent with HTTP
            // 200, not a 429.
            String toolName = optStr(params, "name", "");
            if (config.hasToolRateLimit(toolName)) {
                RateLimiter.RateLimitResult toolResult = rateLimiter.allowToolRequest(remoteAddr, toolName);
                if (!toolResult.allowed()) {
                    auditLog.logEvent(remoteAddr, "TOOL RATE LIMITED: " + toolName);
                    writeJson(ex, rpcError(id, -32002,
                        "Rate limited: " + toolName + " — " + toolResult.message()));
                    return;
                }
            }
        }

        // The start time is used only for the error audit entry in the outer catch.
        long startTime = System.currentTimeMillis();
        JsonObject response;
        try {
            response = switch (method) {
                case "tools/call" -> {
                    try {
                        // The dispatcher's result passes through recordOutcome, so the auto-off
                        // count sees both error answers and thrown failures. A throw becomes a
                        // -32000 error carrying the sanitized message.
                        JsonObject result = mcpDispatcher.dispatch(method, params, id, remoteAddr, mcpSession);
                        recordOutcome(remoteAddr, result);
                        yield result;
                    } catch (Exception e) {
                        yield recordOutcome(remoteAddr, rpcError(id, -32000, ErrorSanitizer.sanitize(e, method, remoteAddr)));
                    }
                }
                // metrics and ping are answered here without the dispatcher and without touching
                // the error count.
                case "metrics" -> rpcResult(id, metricsCollector.getSummary());
                case "ping" -> rpcResult(id, text("pong"));
                // Dispatch through McpDispatcher to support resources/* and prompts/* endpoints.
                case "resources/list", "resources/read", "prompts/list", "prompts/get" -> {
                    try {
                        JsonObject result = mcpDispatcher.dispatch(method, params, id, remoteAddr, mcpSession);
                        recordOutcome(remoteAddr, result);
                        yield result;
                    } catch (Exception e) {
                        yield recordOutcome(remoteAddr, rpcError(id, -32000, ErrorSanitizer.sanitize(e, method, remoteAddr)));
                    }
                }
                // Other methods -> route through dispatcher
                default -> {
                    try {
                        // Everything else, initialize included, is left to the dispatcher to
                        // answer or reject.
                        JsonObject result = mcpDispatcher.dispatch(method, params, id, remoteAddr, mcpSession);
                        recordOutcome(remoteAddr, result);
                        yield result;
                    } catch (Exception e) {
                        yield recordOutcome(remoteAddr, rpcError(id, -32000, ErrorSanitizer.sanitize(e, method, remoteAddr)));
                    }
                }
            };
        } catch (Exception e) {
            // Catches whatever escapes the cases, such as a failure in metrics or ping, or in the
            // error handling inside a case. It counts one error, audits the exception class and
            // raw message, and sends only the sanitized text to the client.
            boolean triggerOff = rateLimiter.recordError(remoteAddr);
            String errMsg = ErrorSanitizer.sanitize(e, method, remoteAddr);
            String auditMsg = e.getClass().getSimpleName() + ": " + e.getMessage();
            auditLog.log(remoteAddr, "ERROR", method, auditMsg, System.currentTimeMillis() - startTime);
            if (triggerOff) {
                plugin.getLogger().severe("⛔ AUTO-OFF triggered for IP " + remoteAddr
                        + " after " + config.autoOffAfterErrors() + " consecutive errors!");
                // When the count trips, the broadcast to players is queued through SchedulerHelper
                // rather than sent from this worker thread.
                SchedulerHelper.runTask(plugin, () -> Bukkit.broadcastMessage(
                    "§c§l[AlvoVio] ⛔ IP AUTO-DISABLED por errores consecutivos."));
            }
            response = rpcError(id, -32000, errMsg);
        }

        // Add Mcp-Session-Id header on initialize response
        if ("initialize".equals(method) && response != null
                && response.has("result") && response.get("result").isJsonObject()) {
            // For initialize only, a primitive sessionId in the result is copied to the
            // Mcp-Session-Id response header. The client must send that value on every later call.
            JsonElement sid = response.getAsJsonObject("result").get("sessionId");
            if (sid != null && sid.isJsonPrimitive()) {
                ex.getResponseHeaders().add("Mcp-Session-Id", sid.getAsString());
            }
        }

        // Sent with HTTP 200 whether the response holds a result or an error.
        writeJson(ex, response);
    }

    /** An answer that is an error counts toward auto-off; any other answer resets the count. */
    private JsonObject recordOutcome(String remoteAddr, JsonObject result) {
        if (!result.has("error")) { rateLimiter.recordSuccess(remoteAddr); return result; }
        // Returns the same object so callers can yield it directly. A tripped auto-off is only
        // logged here; unlike the outer catch, nothing is broadcast to players.
        if (rateLimiter.recordError(remoteAddr)) {
            plugin.getLogger().severe("⛔ AUTO-OFF triggered for IP " + remoteAddr
                    + " after " + config.autoOffAfterErrors() + " consecutive errors!");
        }
        return result;
    }

    // =====================================================================
    //  CORS Headers
    // =====================================================================
    private void addCorsHeaders(HttpExchange ex) {
        List<String> allowedOrigins = config.allowedOrigins();
        String origin = ex.getRequestHeaders().getFirst("Origin");

        // With * in the list, every response gets Access-Control-Allow-Origin *. Otherwise a
        // listed Origin is echoed back together with Vary: Origin. An unlisted or missing Origin
        // gets no allow-origin header at all.
        if (origin != null && !allowedOrigins.contains("*")) {
            // Check if origin is allowed
            if (allowedOrigins.contains(origin)) {
                ex.getResponseHeaders().set("Access-Control-Allow-Origin", origin);
                ex.getResponseHeaders().set("Vary", "Origin");
            }
        } else if (allowedOrigins.contains("*")) {
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        }

        // The allowed headers come from the config, joined with commas. The Max-Age lets the
        // browser cache the preflight answer for 86400 seconds.
        ex.getResponseHeaders().set("Access-Control-Allow-Methods", "POST, OPTIONS");
        ex.getResponseHeaders().set("Access-Control-Allow-Headers", String.join(", ", config.allowedHeaders()));
        ex.getResponseHeaders().set("Access-Control-Max-Age", "86400");

        // Security headers
        ex.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        ex.getResponseHeaders().set("X-Frame-Options", "DENY");
        ex.getResponseHeaders().set("X-XSS-Protection", "1; mode=block");
        // Strict-Transport-Security is added only when SSL is on, since the header applies to
        // HTTPS connections.
        if (config.sslEnabled()) {
            ex.getResponseHeaders().set("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
        }
        ex.getResponseHeaders().set("Content-Security-Policy", "default-src 'none'; frame-ancestors 'none'");
    }

    // =====================================================================
    //  Metrics Endpoint (/metrics)
    // =====================================================================
    private void handleMetrics(HttpExchange ex) throws IOException {
        // /metrics accepts GET only and answers anything else with 405 plus an Allow header.
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Allow", "GET");
            writeRaw(ex, 405, "Method Not Allowed"); return;
        }
        // Metrics uses same auth as main endpoint
        if (config.requireToken()) {
            String headerAuth = ex.getRequestHeaders().getFirst("Authorization");
            String headerMcp = ex.getRequestHeaders().getFirst("X-MCP-Token");
            String providedToken = extractBearerToken(headerAuth);
            if (providedToken == null && headerMcp != null) {
                providedToken = headerMcp;
            }
            if (!validateToken(providedToken, config.authTokens())) {
                String remoteAddr = ex.getRemoteAddress().getAddress().getHostAddress();
                auditLog.logEvent(remoteAddr, "METRICS AUTH FAILED");
                writeRaw(ex, 401, "Unauthorized"); return;
            }
        }
        String remoteAddr = ex.getRemoteAddress().getAddress().getHostAddress();
        // Uses the same per-IP allowRequest check as JSON-RPC calls. No concurrency gate, Host
        // check, CORS or session applies to this endpoint.
        if (config.rateLimitEnabled() && !rateLimiter.allowRequest(remoteAddr)) {
            if (rateLimiter.isAutoDisabled(remoteAddr)) {
                auditLog.logEvent(remoteAddr, "METRICS AUTO-DISABLED");
                writeRaw(ex, 429, "Auto-disabled for your IP due to errors.");
                return;
            }
            auditLog.logEvent(remoteAddr, "METRICS RATE LIMITED");
            writeRaw(ex, 429, "Rate limit exceeded"); return;
        }
        // The exporter's text is sent as UTF-8 plain text, with headers telling caches not to
        // store it.
        String metricsOutput = prometheusExporter.generate(metricsCollector);
        byte[] body = metricsOutput.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store, must-revalidate");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private JsonObject toolCall(JsonObject params, String remoteAddr) throws Exception {
        String name = optStr(params, "name", "");
        // A missing or non-object arguments value becomes an empty object, so every opt call below
        // falls back to its default. The id used for error answers is taken from params, so it is
        // null unless the caller put an id inside params.
        JsonObject a = params.has("arguments") && params.get("arguments").isJsonObject() ? params.getAsJsonObject("arguments") : new JsonObject();
        JsonElement id = params.get("id");
        long start = System.currentTimeMillis();
        String resultText = "";
        // success turns true only after a tool returns, so the metrics count a tool that threw as
        // a failure.
        boolean success = false;
        try {
            // Each case reads its arguments by name, each with a default, and calls one tool
            // method that returns the text shown to the client. Omitted single-point coordinates
            // mostly default to x 0, y 64, z 0, and omitted region corners to 0.
            resultText = switch (name) {
                case "server_info" -> serverTools.serverInfo();
                case "list_plugins" -> serverTools.listPlugins();
                case "list_worlds" -> worldTools.listWorlds();
                case "run_command" -> serverTools.runCommand(optStr(a, "command", ""));
                case "read_console" -> serverTools.readConsole(optInt(a, "lines", 100));
                case "read_logs" -> serverTools.readLogs(optInt(a, "lines", 200));
                case "server_performance" -> serverTools.serverPerformance();
                case "list_files" -> fileTools.listFiles(optStr(a, "path", "."), optBool(a, "recursive", false), optInt(a, "maxDepth", 3));
                case "read_file" -> fileTools.readFile(optStr(a, "path", ""), optInt(a, "startLine", -1), optInt(a, "endLine", -1));
                case "write_file" -> fileTools.writeFile(optStr(a, "path", ""), optStr(a, "content", ""), optBool(a, "append", false));
                case "edit_file_lines" -> fileTools.editFileLines(optStr(a, "path", ""), optInt(a, "startLine", 1), optInt(a, "endLine", 1), optStr(a, "replacement", ""));
                // Every match is replaced unless replaceAll is sent as false.
                case "replace_in_file" -> fileTools.replaceInFile(optStr(a, "path", ""), optStr(a, "target", ""), optStr(a, "replacement", ""), optBool(a, "replaceAll", true));
                // Tools that take confirm default it to false here and pass on whatever value the
                // client sent.
                case "delete_file" -> fileTools.deleteFile(optStr(a, "path", ""), optBool(a, "confirm", false));
                case "download_file" -> fileTools.downloadFile(optStr(a, "url", ""), optStr(a, "path", ""), optBool(a, "overwrite", false));
                case "copy_file" -> fileTools.copyFile(optStr(a, "source", ""), optStr(a, "destination", ""), optBool(a, "overwrite", false));
                case "move_file" -> fileTools.moveFile(optStr(a, "source", ""), optStr(a, "destination", ""));
                case "search_files" -> fileTools.searchFiles(optStr(a, "path", "."), optStr(a, "query", ""), optBool(a, "regex", false), optInt(a, "maxResults", 50));
                case "create_directory" -> fileTools.createDirectory(optStr(a, "path", ""));
                case "file_info" -> fileTools.fileInfo(optStr(a, "path", ""));
                case "list_players" -> playerTools.listPlayers();
                case "get_player_info" -> playerTools.getPlayerInfo(optStr(a, "player", ""));
                case "kick_player" -> playerTools.kickPlayer(optStr(a, "player", ""), optStr(a, "reason", "Kicked"), optBool(a, "confirm", false));
                case "ban_player" -> playerTools.banPlayer(optStr(a, "player", ""), optStr(a, "reason", "Banned"), optBool(a, "confirm", false));
                case "manage_whitelist" -> playerTools.manageWhitelist(optStr(a, "action", "list"), optStr(a, "player", ""));
                case "send_message" -> playerTools.sendMessage(optStr(a, "player", ""), optStr(a, "message", ""));
                case "broadcast" -> playerTools.broadcast(optStr(a, "message", ""));
                case "set_gamerule" -> worldTools.setGamerule(optStr(a, "world", ""), optStr(a, "rule", ""), optStr(a, "value", ""));
                case "backup_world" -> worldTools.backupWorld(optStr(a, "world", ""), optBool(a, "confirm", false));
                case "teleport_player" -> worldTools.teleportPlayer(optStr(a, "player", ""), optStr(a, "world", ""), optDouble(a, "x", 0), optDouble(a, "y", 64), optDouble(a, "z", 0));
                case "reload_server" -> serverTools.reloadServer(optBool(a, "confirm", false));
                case "reload_plugin" -> serverTools.reloadPlugin(optBool(a, "confirm", false));
                case "restart_server" -> serverTools.restartServer(optBool(a, "confirm", false));
                case "stop_server" -> serverTools.stopServer(optBool(a, "confirm", false));
                case "get_inventory" -> playerTools.getInventory(optStr(a, "player", ""));
                case "give_item" -> playerTools.giveItem(optStr(a, "player", ""), optStr(a, "material", ""), optInt(a, "amount", 1));
                case "clear_inventory" -> playerTools.clearInventory(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "list_entities" -> worldTools.listEntities(optStr(a, "world", ""), optStr(a, "type", ""), optStr(a, "player", ""), optInt(a, "radius", 0));
                case "kill_entities" -> worldTools.killEntities(optStr(a, "world", ""), optStr(a, "type", ""), optBool(a, "confirm", false));
                case "spawn_entity" -> worldTools.spawnEntity(optStr(a, "world", ""), optStr(a, "type", ""), optDouble(a, "x", 0), optDouble(a, "y", 64), optDouble(a, "z", 0));
                case "get_time" -> worldTools.getTime(optStr(a, "world", ""));
                case "set_time" -> worldTools.setTime(optStr(a, "world", ""), optStr(a, "time", "day"));
                case "set_weather" -> worldTools.setWeather(optStr(a, "world", ""), optStr(a, "weather", "clear"), optInt(a, "duration", 300));
                case "list_scoreboards" -> worldTools.listScoreboards();
                case "set_score" -> worldTools.setScore(optStr(a, "objective", ""), optStr(a, "player", ""), optInt(a, "score", 0));
                case "create_objective" -> worldTools.createObjective(optStr(a, "action", "create"), optStr(a, "name", ""), optStr(a, "criteria", "dummy"), optStr(a, "displayName", ""), optStr(a, "displaySlot", ""));
                case "op_player" -> playerTools.opPlayer(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "deop_player" -> playerTools.deopPlayer(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "read_chat" -> playerTools.readChat(optInt(a, "lines", 50));
                // Block tools read whole-number coordinates with optInt, while entity, teleport
                // and spawn tools read doubles with optDouble.
                case "get_block" -> worldTools.getBlock(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 64), optInt(a, "z", 0));
                case "set_block" -> worldTools.setBlock(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 64), optInt(a, "z", 0), optStr(a, "material", ""), optBool(a, "confirm", false));
                case "scan_region" -> worldTools.scanRegion(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optInt(a, "limit", 500), optBool(a, "full", false));
                case "scan_column" -> worldTools.scanColumn(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "z", 0), optInt(a, "y1", -64), optInt(a, "y2", 320));
                case "find_blocks" -> worldTools.findBlocks(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optStr(a, "block", ""), optInt(a, "limit", 100));
                case "count_blocks" -> worldTools.countBlocks(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0));
                case "get_spawn" -> worldTools.getSpawn(optStr(a, "world", ""));
                case "set_spawn" -> worldTools.setSpawn(optStr(a, "world", ""), optDouble(a, "x", 0), optDouble(a, "y", 64), optDouble(a, "z", 0));
                case "read_server_properties" -> serverTools.readServerProperties();
                case "schedule_command" -> serverTools.scheduleCommand(optStr(a, "command", ""), optInt(a, "delay", 5));
                case "give_effect" -> playerTools.giveEffect(optStr(a, "player", ""), optStr(a, "effect", ""), optInt(a, "duration", 30), optInt(a, "amplifier", 0));
                case "remove_effect" -> playerTools.removeEffect(optStr(a, "player", ""), optStr(a, "effect", ""));
                case "get_balance" -> playerTools.getBalance(optStr(a, "player", ""));
                case "give_money" -> playerTools.giveMoney(optStr(a, "player", ""), optDouble(a, "amount", 0));
                case "take_money" -> playerTools.takeMoney(optStr(a, "player", ""), optDouble(a, "amount", 0));
                case "parse_placeholder" -> integrationTools.parsePlaceholder(optStr(a, "player", ""), optStr(a, "placeholder", ""));
                case "send_title" -> playerTools.sendTitle(optStr(a, "player", ""), optStr(a, "title", ""), optStr(a, "subtitle", ""), optInt(a, "fadeIn", 10), optInt(a, "stay", 70), optInt(a, "fadeOut", 20));
                case "send_actionbar" -> playerTools.sendActionbar(optStr(a, "player", ""), optStr(a, "message", ""));
                case "play_sound" -> playerTools.playSound(optStr(a, "player", ""), optStr(a, "sound", ""), optDouble(a, "volume", 1.0), optDouble(a, "pitch", 1.0));
                case "get_player_stats" -> playerTools.getPlayerStats(optStr(a, "player", ""));
                case "scan_area" -> constructionTools.scanArea(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0));
                case "fill_area" -> constructionTools.fillArea(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optStr(a, "material", ""), optBool(a, "confirm", false));
                case "replace_blocks" -> constructionTools.replaceBlocks(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optStr(a, "from", ""), optStr(a, "to", ""), optBool(a, "confirm", false));
                case "clone_area" -> constructionTools.cloneArea(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optInt(a, "dx", 0), optInt(a, "dy", 0), optInt(a, "dz", 0), optBool(a, "confirm", false));
                case "build_walls" -> constructionTools.buildWalls(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optStr(a, "material", ""), optBool(a, "roof", false), optBool(a, "floor", false), optBool(a, "confirm", false));
                // build_sphere and build_cylinder pass the negation of hollow, so an omitted
                // hollow sends true. The shape_ variants further down pass hollow unchanged, to
                // overloads that take no confirm.
                case "build_sphere" -> constructionTools.buildSphere(optStr(a, "world", ""), optInt(a, "cx", 0), optInt(a, "cy", 64), optInt(a, "cz", 0), optInt(a, "radius", 5), optStr(a, "material", ""), !optBool(a, "hollow", false), optBool(a, "confirm", false));
                case "build_cylinder" -> constructionTools.buildCylinder(optStr(a, "world", ""), optInt(a, "cx", 0), optInt(a, "cy", 64), optInt(a, "cz", 0), optInt(a, "radius", 5), optInt(a, "height", 10), optStr(a, "material", ""), !optBool(a, "hollow", false), optBool(a, "confirm", false));
                case "create_npc" -> integrationTools.createNpc(optStr(a, "name", ""), optStr(a, "skin", ""), optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 0), optInt(a, "z", 0));
                case "delete_npc" -> integrationTools.deleteNpc(optInt(a, "id", -1));
                case "npc_list" -> integrationTools.npcList();
                case "npc_info" -> integrationTools.npcInfo(optInt(a, "id", -1));
                case "npc_teleport" -> integrationTools.npcTeleport(optInt(a, "id", -1), optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 0), optInt(a, "z", 0));
                case "npc_speak" -> integrationTools.npcSpeak(optInt(a, "id", -1), optStr(a, "message", ""));
                case "npc_path" -> integrationTools.npcPath(optInt(a, "id", -1), optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 0), optInt(a, "z", 0));
                // build_pyramid reads size and uses the overload with confirm. shape_pyramid reads
                // baseSize and height instead.
                case "build_pyramid" -> constructionTools.buildPyramid(optStr(a, "world", ""), optInt(a, "cx", 0), optInt(a, "cy", 64), optInt(a, "cz", 0), optInt(a, "size", 10), optStr(a, "material", ""), optBool(a, "hollow", false), optBool(a, "confirm", false));
                case "build_platform" -> constructionTools.buildPlatform(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "z2", 0), optInt(a, "y", 64), optStr(a, "material", ""), optBool(a, "confirm", false));
                case "build_line" -> constructionTools.buildLine(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optStr(a, "material", ""), optBool(a, "confirm", false));
                case "build_circle" -> constructionTools.buildCircle(optStr(a, "world", ""), optInt(a, "cx", 0), optInt(a, "y", 64), optInt(a, "cz", 0), optInt(a, "radius", 5), optStr(a, "material", ""), optBool(a, "filled", false), optBool(a, "confirm", false));
                case "hollow_out" -> constructionTools.hollowOut(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optBool(a, "confirm", false));
                case "build_frame" -> constructionTools.buildFrame(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optStr(a, "material", ""), optBool(a, "confirm", false));
                case "shape_sphere" -> constructionTools.buildSphere(optStr(a, "world", ""), optInt(a, "cx", 0), optInt(a, "cy", 64), optInt(a, "cz", 0), optInt(a, "radius", 5), optStr(a, "block", ""), optBool(a, "hollow", false));
                case "shape_cylinder" -> constructionTools.buildCylinder(optStr(a, "world", ""), optInt(a, "cx", 0), optInt(a, "cy", 64), optInt(a, "cz", 0), optInt(a, "radius", 5), optInt(a, "height", 10), optStr(a, "block", ""), optBool(a, "hollow", false));
                case "shape_pyramid" -> constructionTools.buildPyramid(optStr(a, "world", ""), optInt(a, "cx", 0), optInt(a, "cy", 64), optInt(a, "cz", 0), optInt(a, "baseSize", 10), optInt(a, "height", 10), optStr(a, "block", ""), optBool(a, "hollow", false));
                case "shape_cone" -> constructionTools.buildCone(optStr(a, "world", ""), optInt(a, "cx", 0), optInt(a, "cy", 64), optInt(a, "cz", 0), optInt(a, "radius", 5), optInt(a, "height", 10), optStr(a, "block", ""));
                case "shape_torus" -> constructionTools.buildTorus(optStr(a, "world", ""), optInt(a, "cx", 0), optInt(a, "cy", 64), optInt(a, "cz", 0), optInt(a, "majorRadius", 8), optInt(a, "minorRadius", 2), optStr(a, "block", ""));
                case "fill_pattern" -> constructionTools.fillPattern(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optStr(a, "block1", ""), optStr(a, "block2", ""), optStr(a, "pattern", "checkerboard"));
                case "fill_gradient" -> constructionTools.fillGradient(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optStr(a, "fromBlock", ""), optStr(a, "toBlock", ""));
                case "scatter_blocks" -> constructionTools.scatterBlocks(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optStr(a, "block", ""), optInt(a, "density", 25));
                case "mirror_region" -> constructionTools.mirrorRegion(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optStr(a, "axis", "x"));
                case "rotate_region" -> constructionTools.rotateRegion(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optInt(a, "degrees", 90));
                case "stack_region" -> constructionTools.stackRegion(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optInt(a, "count", 1), optStr(a, "direction", "+x"));
                case "hollow_region" -> constructionTools.hollowRegion(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0));
                case "outline_region" -> constructionTools.outlineRegion(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optStr(a, "block", ""));
                case "flatten_region" -> constructionTools.flattenRegion(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "z2", 0), optInt(a, "yLevel", 64), optStr(a, "fillBlock", ""));
                case "smooth_region" -> constructionTools.smoothRegion(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optInt(a, "iterations", 1), optStr(a, "fillBlock", ""));
                case "build_tree" -> constructionTools.buildTree(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 64), optInt(a, "z", 0), optStr(a, "treeType", "oak"), optInt(a, "height", 5));
                case "build_bridge" -> constructionTools.buildBridge(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 64), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 64), optInt(a, "z2", 0), optInt(a, "width", 3), optStr(a, "block", ""), optBool(a, "withRails", false));
                case "place_torches" -> constructionTools.placeTorches(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optInt(a, "spacing", 8), optStr(a, "torchType", "TORCH"));
                case "generate_garden" -> constructionTools.generateGarden(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optInt(a, "flowerDensity", 15), optInt(a, "grassDensity", 10));
                case "generate_ruins" -> constructionTools.generateRuins(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optInt(a, "density", 40));
                case "scatter_trees" -> constructionTools.scatterTrees(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "z2", 0), optInt(a, "count", 10), optStr(a, "treeType", "oak"));
                case "build_pillar" -> constructionTools.buildPillar(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 64), optInt(a, "z", 0), optInt(a, "height", 10), optInt(a, "radius", 1), optStr(a, "block", ""), optStr(a, "capBlock", ""));
                case "build_arch" -> constructionTools.buildArch(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 64), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 64), optInt(a, "z2", 0), optInt(a, "width", 3), optInt(a, "height", 5), optStr(a, "block", ""));
                case "build_spiral_staircase" -> constructionTools.buildSpiralStaircase(optStr(a, "world", ""), optInt(a, "cx", 0), optInt(a, "cy", 64), optInt(a, "cz", 0), optInt(a, "radius", 3), optInt(a, "height", 10), optStr(a, "block", ""), optStr(a, "railingBlock", ""));
                // postSpacing is read as a string, defaulting to "4", and is handed on in that
                // form.
                case "build_fence" -> constructionTools.buildFence(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 64), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 64), optInt(a, "z2", 0), optStr(a, "postSpacing", "4"), optStr(a, "fenceType", "OAK_FENCE"));
                case "build_wall_pattern" -> constructionTools.buildWallPattern(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 64), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 64), optInt(a, "z2", 0), optStr(a, "block", ""), optStr(a, "windowBlock", "GLASS"), optInt(a, "windowSpacing", 3));
                case "build_road" -> constructionTools.buildRoad(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 64), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 64), optInt(a, "z2", 0), optInt(a, "width", 3), optStr(a, "surfaceBlock", ""), optStr(a, "edgeBlock", ""));
                case "build_arched_bridge" -> constructionTools.buildArchedBridge(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 64), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 64), optInt(a, "z2", 0), optInt(a, "width", 3), optInt(a, "archHeight", 3), optStr(a, "block", ""));
                case "build_redstone_floor" -> constructionTools.buildRedstoneFloor(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 64), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 64), optInt(a, "z2", 0), optInt(a, "spacing", 3), optStr(a, "lampBlock", ""));
                case "build_dome" -> constructionTools.buildDome(optStr(a, "world", ""), optInt(a, "cx", 0), optInt(a, "cy", 64), optInt(a, "cz", 0), optInt(a, "radius", 5), optStr(a, "block", ""), optBool(a, "hollow", false));
                case "build_stepped_pyramid" -> constructionTools.buildSteppedPyramid(optStr(a, "world", ""), optInt(a, "cx", 0), optInt(a, "cy", 64), optInt(a, "cz", 0), optInt(a, "baseSize", 11), optInt(a, "steps", 5), optInt(a, "stepHeight", 2), optStr(a, "block", ""));
                case "build_castle_wall" -> constructionTools.buildCastleWall(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 64), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 64), optInt(a, "z2", 0), optInt(a, "height", 5), optStr(a, "block", ""), optStr(a, "crenellationBlock", ""));
                case "build_castle_tower" -> constructionTools.buildCastleTower(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 64), optInt(a, "z", 0), optInt(a, "radius", 3), optInt(a, "height", 10), optStr(a, "block", ""), optStr(a, "crenellationBlock", ""));
                case "build_moat" -> constructionTools.buildMoat(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "z2", 0), optInt(a, "width", 3), optInt(a, "depth", 2), optStr(a, "waterBlock", ""));
                case "build_nether_portal" -> constructionTools.buildNetherPortal(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 64), optInt(a, "z", 0), optBool(a, "withFlintSteel", false));
                case "build_end_portal_frame" -> constructionTools.buildEndPortalFrame(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 64), optInt(a, "z", 0));
                case "build_lighthouse" -> constructionTools.buildLighthouse(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 64), optInt(a, "z", 0), optInt(a, "height", 20), optStr(a, "block", ""), optStr(a, "lightBlock", ""));
                case "build_glass_greenhouse" -> constructionTools.buildGlassGreenhouse(optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 64), optInt(a, "z2", 0), optStr(a, "frameBlock", ""), optStr(a, "glassBlock", ""));
                case "build_well" -> constructionTools.buildWell(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 64), optInt(a, "z", 0), optInt(a, "radius", 2), optInt(a, "height", 3), optStr(a, "block", ""), optStr(a, "waterBlock", ""));
                case "build_fountain" -> constructionTools.buildFountain(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 64), optInt(a, "z", 0), optInt(a, "radius", 4), optInt(a, "height", 3), optStr(a, "block", ""), optStr(a, "waterBlock", ""));
                case "build_chimney" -> constructionTools.buildChimney(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 64), optInt(a, "z", 0), optInt(a, "height", 10), optInt(a, "width", 2), optStr(a, "block", ""));
                case "wg_list_regions" -> integrationTools.wgListRegions(optStr(a, "world", ""));
                case "wg_get_region_info" -> integrationTools.wgGetRegionInfo(optStr(a, "world", ""), optStr(a, "region", ""));
                case "wg_create_region" -> integrationTools.wgCreateRegion(optStr(a, "world", ""), optStr(a, "region", ""), optInt(a, "x1", 0), optInt(a, "y1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 0), optInt(a, "z2", 0), optBool(a, "confirm", false));
                case "wg_delete_region" -> integrationTools.wgDeleteRegion(optStr(a, "world", ""), optStr(a, "region", ""), optBool(a, "confirm", false));
                case "wg_set_flag" -> integrationTools.wgSetFlag(optStr(a, "world", ""), optStr(a, "region", ""), optStr(a, "flag", ""), optStr(a, "value", ""), optBool(a, "confirm", false));
                case "wg_add_member" -> integrationTools.wgAddMember(optStr(a, "world", ""), optStr(a, "region", ""), optStr(a, "player", ""), optBool(a, "owner", false), optBool(a, "confirm", false));
                case "wg_remove_member" -> integrationTools.wgRemoveMember(optStr(a, "world", ""), optStr(a, "region", ""), optStr(a, "player", ""), optBool(a, "owner", false), optBool(a, "confirm", false));
                case "wg_list_members" -> integrationTools.wgListMembers(optStr(a, "world", ""), optStr(a, "region", ""));
                case "wg_list_owners" -> integrationTools.wgListOwners(optStr(a, "world", ""), optStr(a, "region", ""));
                case "lp_list_groups" -> integrationTools.lpListGroups();
                case "lp_get_player_groups" -> integrationTools.lpGetPlayerGroups(optStr(a, "player", ""));
                case "lp_set_player_group" -> integrationTools.lpSetPlayerGroup(optStr(a, "player", ""), optStr(a, "group", ""), optBool(a, "confirm", false));
                case "lp_add_permission" -> integrationTools.lpAddPermission(optStr(a, "target", ""), optStr(a, "target_type", "player"), optStr(a, "permission", ""), optBool(a, "confirm", false));
                case "lp_remove_permission" -> integrationTools.lpRemovePermission(optStr(a, "target", ""), optStr(a, "target_type", "player"), optStr(a, "permission", ""), optBool(a, "confirm", false));
                case "lp_check_permission" -> integrationTools.lpCheckPermission(optStr(a, "player", ""), optStr(a, "permission", ""));
                case "lp_create_group" -> integrationTools.lpCreateGroup(optStr(a, "name", ""), optInt(a, "weight", 0), optBool(a, "confirm", false));
                case "lp_delete_group" -> integrationTools.lpDeleteGroup(optStr(a, "name", ""), optBool(a, "confirm", false));
                case "lp_list_group_permissions" -> integrationTools.lpListGroupPermissions(optStr(a, "group", ""));
                case "lp_set_group_weight" -> integrationTools.lpSetGroupWeight(optStr(a, "group", ""), optInt(a, "weight", 0), optBool(a, "confirm", false));
                case "lp_log_search" -> integrationTools.lpLogSearch(optStr(a, "query", ""));
                case "lp_bulk_update" -> integrationTools.lpBulkUpdate(optStr(a, "file", ""), optBool(a, "confirm", false));
                case "vault_get_prefix" -> integrationTools.vaultGetPrefix(optStr(a, "player", ""));
                case "vault_set_prefix" -> integrationTools.vaultSetPrefix(optStr(a, "player", ""), optStr(a, "type", "prefix"), optStr(a, "value", ""), optBool(a, "confirm", false));
                case "oraxen_list_items" -> integrationTools.oraxenListItems();
                case "oraxen_get_item_info" -> integrationTools.oraxenGetItemInfo(optStr(a, "item_id", ""));
                case "oraxen_give_item" -> integrationTools.oraxenGiveItem(optStr(a, "player", ""), optStr(a, "item_id", ""), optInt(a, "amount", 1));
                case "oraxen_create_item" -> integrationTools.oraxenCreateItem(optStr(a, "item_id", ""), optStr(a, "material", "PAPER"), optStr(a, "display_name", ""), optStr(a, "lore", ""), optStr(a, "enchantments", ""), optInt(a, "durability", 0), optInt(a, "custom_model_data", 0), optBool(a, "confirm", false));
                case "oraxen_delete_item" -> integrationTools.oraxenDeleteItem(optStr(a, "item_id", ""), optBool(a, "confirm", false));
                case "oraxen_create_armor" -> integrationTools.oraxenCreateArmor(optStr(a, "set_id", ""), optStr(a, "display_name", ""), optStr(a, "color", "#FFFFFF"), optStr(a, "lore", ""), optStr(a, "enchantments", ""), optInt(a, "durability", 0), optInt(a, "custom_model_data_start", 0), optBool(a, "confirm", false));
                case "oraxen_create_block" -> integrationTools.oraxenCreateBlock(optStr(a, "block_id", ""), optStr(a, "display_name", ""), optDouble(a, "hardness", 5.0), optStr(a, "drop_item", ""), optInt(a, "drop_amount", 1), optInt(a, "light_level", 0), optInt(a, "custom_model_data", 0), optStr(a, "best_tool", "PICKAXE"), optStr(a, "lore", ""), optBool(a, "confirm", false));
                case "oraxen_create_furniture" -> integrationTools.oraxenCreateFurniture(optStr(a, "furniture_id", ""), optStr(a, "display_name", ""), optStr(a, "material", "PAPER"), optBool(a, "barrier", true), optBool(a, "rotatable", true), optBool(a, "drop_self", true), optInt(a, "light_level", 0), optInt(a, "custom_model_data", 0), optStr(a, "lore", ""), optBool(a, "confirm", false));
                case "oraxen_create_recipe" -> integrationTools.oraxenCreateRecipe(optStr(a, "item_id", ""), optStr(a, "type", "shaped"), optStr(a, "pattern", ""), optStr(a, "ingredients", ""), optInt(a, "result_amount", 1), optInt(a, "cook_time", 200), optInt(a, "experience", 0), optBool(a, "confirm", false));
                case "spawn_particles" -> worldTools.spawnParticles(optStr(a, "world", ""), optDouble(a, "x", 0), optDouble(a, "y", 64), optDouble(a, "z", 0), optStr(a, "particle", "FLAME"), optInt(a, "count", 10), optDouble(a, "dx", 0.5), optDouble(a, "dy", 0.5), optDouble(a, "dz", 0.5), optDouble(a, "speed", 0));
                case "create_bossbar" -> worldTools.createBossbar(optStr(a, "title", ""), optStr(a, "color", "PURPLE"), optStr(a, "style", "SOLID"), optDouble(a, "progress", 1.0), optStr(a, "player", ""), optInt(a, "seconds", 10));
                case "remove_bossbar" -> worldTools.removeBossbar(optStr(a, "player", ""));
                case "read_sign" -> worldTools.readSign(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 0), optInt(a, "z", 0));
                case "write_sign" -> worldTools.writeSign(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 0), optInt(a, "z", 0), optStr(a, "line1", ""), optStr(a, "line2", ""), optStr(a, "line3", ""), optStr(a, "line4", ""), optBool(a, "confirm", false));
                case "enchant_item" -> playerTools.enchantItem(optStr(a, "player", ""), optStr(a, "enchantment", ""), optInt(a, "level", 1), optStr(a, "slot", "hand"));
                case "list_bans" -> playerTools.listBans();
                case "unban_player" -> playerTools.unbanPlayer(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "tempban_player" -> playerTools.tempbanPlayer(optStr(a, "player", ""), optStr(a, "reason", "Banned"), optInt(a, "days", 0), optInt(a, "hours", 0), optBool(a, "confirm", false));
                case "grant_advancement" -> playerTools.grantAdvancement(optStr(a, "player", ""), optStr(a, "advancement", ""));
                case "revoke_advancement" -> playerTools.revokeAdvancement(optStr(a, "player", ""), optStr(a, "advancement", ""), optBool(a, "confirm", false));
                case "manage_team" -> worldTools.manageTeam(optStr(a, "action", "list"), optStr(a, "teamName", ""), optStr(a, "displayName", ""), optStr(a, "color", ""), optBool(a, "confirm", false));
                case "team_players" -> worldTools.teamPlayers(optStr(a, "action", "add"), optStr(a, "teamName", ""), optStr(a, "player", ""));
                // pagesOf accepts pages either as an array or as a single string.
                case "write_book" -> playerTools.writeBook(optStr(a, "player", ""), optStr(a, "title", "Book"), optStr(a, "author", "Server"), pagesOf(a));
                // yaw and pitch are read as doubles and narrowed to float for the warp.
                case "create_warp" -> worldTools.createWarp(optStr(a, "name", ""), optStr(a, "world", ""), optDouble(a, "x", 0), optDouble(a, "y", 0), optDouble(a, "z", 0), (float) optDouble(a, "yaw", 0), (float) optDouble(a, "pitch", 0));
                case "list_warps" -> worldTools.listWarps();
                case "warp_player" -> worldTools.warpPlayer(optStr(a, "player", ""), optStr(a, "warpName", ""));
                case "delete_warp" -> worldTools.deleteWarp(optStr(a, "name", ""), optBool(a, "confirm", false));
                case "oraxen_pack_generate" -> integrationTools.oraxenPackGenerate();
                case "oraxen_send_pack" -> integrationTools.oraxenSendPack(optStr(a, "player", ""));
                case "set_resource_pack" -> worldTools.setResourcePack(optStr(a, "player", ""), optStr(a, "url", ""), optStr(a, "hash", ""));
                case "download_schematic" -> constructionTools.downloadSchematic(optStr(a, "url", ""), optStr(a, "filename", ""));
                case "paste_schematic" -> constructionTools.pasteSchematic(optStr(a, "player", ""), optStr(a, "filename", ""), optBool(a, "confirm", false));
                case "save_schematic" -> constructionTools.saveSchematic(optStr(a, "player", ""), optStr(a, "filename", ""), optBool(a, "confirm", false));
                case "query_database" -> integrationTools.queryDatabase(optStr(a, "jdbcUrl", ""), optStr(a, "query", ""));
                case "create_hologram" -> integrationTools.createHologram(optStr(a, "name", ""), optStr(a, "lines", ""), optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 0), optInt(a, "z", 0));
                case "delete_hologram" -> integrationTools.deleteHologram(optStr(a, "name", ""));
                case "hologram_list" -> integrationTools.hologramList();
                case "hologram_edit_line" -> integrationTools.hologramEditLine(optStr(a, "name", ""), optInt(a, "line", 0), optStr(a, "text", ""));
                case "hologram_move" -> integrationTools.hologramMove(optStr(a, "name", ""), optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 0), optInt(a, "z", 0));
                case "nbt_modify_held_item" -> integrationTools.nbtModifyHeldItem(optStr(a, "player", ""), optStr(a, "json", "{}"));
                case "nbt_modify_entity" -> integrationTools.nbtModifyEntity(optStr(a, "player", ""), optDouble(a, "radius", 5.0), optStr(a, "json", "{}"));
                case "nbt_give_item" -> integrationTools.nbtGiveItem(optStr(a, "player", ""), optStr(a, "material", "STONE"), optInt(a, "amount", 1), optStr(a, "json", "{}"));
                case "co_lookup_block" -> integrationTools.coLookupBlock(optStr(a, "world", ""), optInt(a, "x", 0), optInt(a, "y", 0), optInt(a, "z", 0), optInt(a, "time", 86400));
                case "co_lookup_player" -> integrationTools.coLookupPlayer(optStr(a, "player", ""), optInt(a, "time", 86400));
                case "co_rollback" -> integrationTools.coRollback(optStr(a, "player", ""), optInt(a, "time", 3600), optStr(a, "radius", ""), optStr(a, "world", ""), optBool(a, "confirm", false));
                case "sk_list_scripts" -> integrationTools.skListScripts();
                case "sk_reload_scripts" -> integrationTools.skReloadScripts(optStr(a, "name", ""));
                case "sk_enable_script" -> integrationTools.skEnableScript(optStr(a, "name", ""));
                case "sk_disable_script" -> integrationTools.skDisableScript(optStr(a, "name", ""));
                case "sk_get_script" -> integrationTools.skGetScript(optStr(a, "name", ""));
                case "sk_script_info" -> integrationTools.skScriptInfo(optStr(a, "name", ""));
                case "sk_create_script" -> integrationTools.skCreateScript(optStr(a, "name", ""), optStr(a, "content", ""), optBool(a, "confirm", false));
                case "sk_delete_script" -> integrationTools.skDeleteScript(optStr(a, "name", ""), optBool(a, "confirm", false));
                case "sk_list_variables" -> integrationTools.skListVariables();
                case "sk_list_variables_csv" -> integrationTools.skListVariablesCsv();
                case "sk_get_variable" -> integrationTools.skGetVariable(optStr(a, "name", ""));
                case "sk_set_variable" -> integrationTools.skSetVariable(optStr(a, "name", ""), optStr(a, "value", ""), optBool(a, "confirm", false));
                case "sk_list_functions" -> integrationTools.skListFunctions(optStr(a, "filter", ""));
                case "sk_run_function" -> integrationTools.skRunFunction(optStr(a, "name", ""), optStr(a, "args", ""));
                case "sk_list_addons" -> integrationTools.skListAddons();
                case "sk_info" -> integrationTools.skInfo();
                case "sk_num_variables" -> integrationTools.skNumVariables();
                case "sk_delete_variable" -> integrationTools.skDeleteVariable(optStr(a, "name", ""), optBool(a, "confirm", false));
                case "sk_list_list_variable" -> integrationTools.skListListVariable(optStr(a, "name", ""));
                case "sk_get_function_info" -> integrationTools.skGetFunctionInfo(optStr(a, "name", ""));
                case "ess_list_kits" -> integrationTools.essListKits();
                case "ess_kit" -> integrationTools.essKit(optStr(a, "player", ""), optStr(a, "kit", ""), optBool(a, "confirm", false));
                case "ess_list_warps" -> integrationTools.essListWarps();
                case "ess_warp" -> integrationTools.essWarp(optStr(a, "player", ""), optStr(a, "warp", ""), optBool(a, "confirm", false));
                case "ess_fly" -> integrationTools.essFly(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "ess_heal" -> integrationTools.essHeal(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "ess_god" -> integrationTools.essGod(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "ess_feed" -> integrationTools.essFeed(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "ess_mute" -> integrationTools.essMute(optStr(a, "player", ""), optInt(a, "minutes", 0), optStr(a, "reason", "Muted"), optBool(a, "confirm", false));
                case "ess_unmute" -> integrationTools.essUnmute(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "ess_clear_inventory" -> integrationTools.essClearInv(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "ess_tp" -> integrationTools.essTp(optStr(a, "player", ""), optStr(a, "target", ""), optBool(a, "confirm", false));
                case "ess_tphere" -> integrationTools.essTphere(optStr(a, "player", ""), optStr(a, "source", ""), optBool(a, "confirm", false));
                case "ess_broadcast" -> integrationTools.essBroadcast(optStr(a, "message", ""), optBool(a, "confirm", false));
                case "ess_tempban" -> integrationTools.essTempban(optStr(a, "player", ""), optStr(a, "reason", "Banned"), optInt(a, "days", 30), optStr(a, "unit", "d"), optBool(a, "confirm", false));
                case "ess_home" -> integrationTools.essHome(optStr(a, "player", ""), optStr(a, "home", ""));
                case "ess_set_home" -> integrationTools.essSetHome(optStr(a, "player", ""), optStr(a, "name", ""), optBool(a, "confirm", false));
                case "ess_del_home" -> integrationTools.essDelHome(optStr(a, "player", ""), optStr(a, "home", ""), optBool(a, "confirm", false));
                case "ess_list_homes" -> integrationTools.essListHomes(optStr(a, "player", ""));
                case "ess_back" -> integrationTools.essBack(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "ess_tppos" -> integrationTools.essTppos(optStr(a, "player", ""), optDouble(a, "x", 0), optDouble(a, "y", 64), optDouble(a, "z", 0), optBool(a, "confirm", false));
                case "ess_repair" -> integrationTools.essRepair(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "ess_hat" -> integrationTools.essHat(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "ess_speed" -> integrationTools.essSpeed(optStr(a, "player", ""), optStr(a, "type", "walk"), optDouble(a, "speed", 0.2), optBool(a, "confirm", false));
                case "ess_nick" -> integrationTools.essNick(optStr(a, "player", ""), optStr(a, "nick", ""), optBool(a, "confirm", false));
                case "ess_msg" -> integrationTools.essMsg(optStr(a, "player", ""), optStr(a, "message", ""));
                case "ess_afk" -> integrationTools.essAfk(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "ess_spawn" -> integrationTools.essSpawn(optStr(a, "player", ""), optBool(a, "confirm", false));
                case "ess_set_spawn" -> integrationTools.essSetSpawn(optBool(a, "confirm", false));
                case "ess_balance_top" -> integrationTools.essBalanceTop(optInt(a, "page", 1));
                case "gp_list_claims" -> integrationTools.gpListClaims(optStr(a, "world", ""));
                case "gp_get_claim" -> integrationTools.gpGetClaim(optStr(a, "claim_id", ""));
                case "gp_create_claim" -> integrationTools.gpCreateClaim(optStr(a, "player", ""), optStr(a, "world", ""), optInt(a, "x1", 0), optInt(a, "y1", 64), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "y2", 64), optInt(a, "z2", 0), optBool(a, "confirm", false));
                case "gp_delete_claim" -> integrationTools.gpDeleteClaim(optStr(a, "claim_id", ""), optBool(a, "confirm", false));
                case "gp_trust" -> integrationTools.gpTrust(optStr(a, "player", ""), optStr(a, "claim_id", ""), optBool(a, "confirm", false));
                case "gp_untrust" -> integrationTools.gpUntrust(optStr(a, "player", ""), optStr(a, "claim_id", ""), optBool(a, "confirm", false));
                case "gp_player_claims" -> integrationTools.gpPlayerClaims(optStr(a, "player", ""));
                case "gp_adjust_claim" -> integrationTools.gpAdjustClaim(optStr(a, "claim_id", ""), optInt(a, "x1", 0), optInt(a, "z1", 0), optInt(a, "x2", 0), optInt(a, "z2", 0), optBool(a, "confirm", false));
                case "gp_set_claim_flag" -> integrationTools.gpSetClaimFlag(optStr(a, "claim_id", ""), optStr(a, "flag", ""), optStr(a, "value", ""), optBool(a, "confirm", false));
                case "mm_list_mobs" -> integrationTools.mmListMobs();
                case "mm_spawn_mob" -> integrationTools.mmSpawnMob(optStr(a, "mob_name", ""), optStr(a, "world", ""), optDouble(a, "x", 0), optDouble(a, "y", 64), optDouble(a, "z", 0), optInt(a, "amount", 1), optBool(a, "confirm", false));
                case "mm_mob_info" -> integrationTools.mmMobInfo(optStr(a, "mob_name", ""));
                case "mm_reload" -> integrationTools.mmReload(optBool(a, "confirm", false));
                case "ds_broadcast" -> integrationTools.dsBroadcast(optStr(a, "channel", ""), optStr(a, "message", ""), optBool(a, "confirm", false));
                case "ds_lookup" -> integrationTools.dsLookup(optStr(a, "player", ""));
                case "unt_refresh" -> integrationTools.untRefresh(optStr(a, "player", ""));
                case "unt_show" -> integrationTools.untShow(optStr(a, "player", ""));
                case "unt_hide" -> integrationTools.untHide(optStr(a, "player", ""));
                case "unt_set_forced_nametag" -> integrationTools.untSetForcedNametag(optStr(a, "player", ""), optStr(a, "text", ""), optBool(a, "confirm", false));
                case "unt_clear_forced_nametag" -> integrationTools.untClearForcedNametag(optStr(a, "player", ""));
                case "unt_has_override" -> integrationTools.untHasOverride(optStr(a, "player", ""));
                case "unt_remove_override" -> integrationTools.untRemoveOverride(optStr(a, "player", ""));
                case "unt_set_scale" -> integrationTools.untSetScale(optStr(a, "player", ""), optDouble(a, "scale", 1.0), optBool(a, "confirm", false));
                case "unt_set_seethrough" -> integrationTools.untSetSeeThrough(optStr(a, "player", ""), optBool(a, "seethrough", false), optBool(a, "confirm", false));
                case "unt_set_shadow" -> integrationTools.untSetShadowed(optStr(a, "player", ""), optBool(a, "shadow", false), optBool(a, "confirm", false));
                case "unt_info" -> integrationTools.untInfo();
                case "strike_lightning" -> worldTools.strikeLightning(optStr(a, "world", ""), optDouble(a, "x", 0), optDouble(a, "y", 64), optDouble(a, "z", 0), optBool(a, "confirm", false));
                // power is narrowed to float. break_blocks defaults to true and fire to false.
                case "create_explosion" -> worldTools.createExplosion(optStr(a, "world", ""), optDouble(a, "x", 0), optDouble(a, "y", 64), optDouble(a, "z", 0), (float) optDouble(a, "power", 4.0), optBool(a, "fire", false), optBool(a, "break_blocks", true), optBool(a, "confirm", false));
                case "rename_held_item" -> playerTools.renameHeldItem(optStr(a, "player", ""), optStr(a, "name", ""));
                case "set_difficulty" -> serverTools.setDifficulty(optStr(a, "difficulty", "NORMAL"));
                case "set_world_border" -> serverTools.setWorldBorder(optStr(a, "world", ""), optDouble(a, "centerX", 0), optDouble(a, "centerZ", 0), optDouble(a, "size", 0), optInt(a, "damage", 0), optInt(a, "warning_distance", 0), optInt(a, "warning_time", 0));
                case "reset_world_border" -> serverTools.resetWorldBorder(optStr(a, "world", ""));
                case "get_world_border" -> serverTools.getWorldBorder(optStr(a, "world", ""));
                case "spark_profiler" -> serverTools.sparkProfiler(optStr(a, "action", "info"));
                case "list_integrations" -> integrationTools.listIntegrations();
                // The metrics tool returns the JSON text of the collector summary, the same data
                // the metrics method sends as a result object.
                case "metrics" -> metricsCollector.getSummary().toString();
                // An unknown name throws IllegalArgumentException, so the invalid-input branch
                // below answers it with -32602.
                default -> throw new IllegalArgumentException("Unknown tool: " + name);
            };
            success = true;
            // Success is audited with the tool name, the arguments as compact JSON, and the full
            // result text.
            auditLog.log(remoteAddr, name, GSON.toJson(a), resultText, System.currentTimeMillis() - start);
            // The result text is wrapped in a content array holding one text item.
            return text(resultText);
        } catch (IllegalArgumentException e) {
            String msg = "Invalid input: " + e.getMessage();
            auditLog.log(remoteAddr, name, GSON.toJson(a), "ERROR: " + msg, System.currentTimeMillis() - start);
            // Failures are returned as JSON-RPC error objects rather than thrown, so the caller
            // sees an error key instead of an exception.
            return errorResult(id, -32602, msg);
        } catch (IllegalStateException e) {
            String msg = "Tool disabled or unavailable: " + e.getMessage();
            auditLog.log(remoteAddr, name, GSON.toJson(a), "ERROR: " + msg, System.currentTimeMillis() - start);
            return errorResult(id, -32603, msg);
        } catch (SecurityException e) {
            String msg = "Access denied: " + e.getMessage();
            auditLog.log(remoteAddr, name, GSON.toJson(a), "ERROR: " + msg, System.currentTimeMillis() - start);
            return errorResult(id, -32604, msg);
        } catch (Exception e) {
            String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
            auditLog.log(remoteAddr, name, GSON.toJson(a), "ERROR: " + msg, System.currentTimeMillis() - start);
            return errorResult(id, -32000, msg);
        } finally {
            // Runs on every path. It records the name as given, even an unknown one, together with
            // the elapsed time and the success flag.
            metricsCollector.record(name, System.currentTimeMillis() - start, success);
        }
    }

    /**
     * Builds the same shape as rpcError but writes an explicit JSON null when id is missing.
     */
    private JsonObject errorResult(JsonElement id, int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("jsonrpc", "2.0");
        r.add("id", id == null ? JsonNull.INSTANCE : id);
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        r.add("error", e);
        return r;
    }

    /**
     * Formats the first three entries, each capped at 20.0, with two decimals in the US locale.
     * Example: 20.31, 19.876 and 18.0 give "20.00, 19.88, 18.00". The array needs at least three
     * entries.
     */
    private String fmtTps(double[] t) {
        return java.util.stream.Stream.of(t[0], t[1], t[2])
            .map(v -> String.format(Locale.US, "%.2f", Math.min(v, 20.0)))
            .collect(Collectors.joining(", "));
    }

    // =====================================================================
    //  Tool Descriptor Helpers
    // =====================================================================
    private JsonObject tool(String n, String d, JsonObject s) { JsonObject o = new JsonObject(); o.addProperty("name", n); o.addProperty("description", d); o.add("inputSchema", s); return o; }
    /**
     * An object schema with an empty properties map, for tools that take no arguments.
     */
    private JsonObject schema() { JsonObject s = new JsonObject(); s.addProperty("type", "object"); s.add("properties", new JsonObject()); return s; }
    /**
     * Each map entry becomes a property holding only a type. Example: {player: string} gives
     * {"type":"object","properties":{"player":{"type":"string"}}}.
     */
    private JsonObject schema(Map<String, String> p) { JsonObject s = new JsonObject(); s.addProperty("type", "object"); JsonObject ps = new JsonObject(); for (var e : p.entrySet()) { JsonObject pp = new JsonObject(); pp.addProperty("type", e.getValue()); ps.add(e.getKey(), pp); } s.add("properties", ps); return s; }
    /**
     * The description is left out when it is null or empty, so the property then carries only its
     * type.
     */
    private JsonObject prop(String type, String desc) { JsonObject p = new JsonObject(); p.addProperty("type", type); if (desc != null && !desc.isEmpty()) p.addProperty("description", desc); return p; }
    /**
     * The enum array is added only when at least one value is given. Otherwise the result equals a
     * plain prop.
     */
    private JsonObject propEnum(String type, String desc, String... values) { JsonObject p = prop(type, desc); if (values.length > 0) { JsonArray a = new JsonArray(); for (String v : values) a.add(v); p.add("enum", a); } return p; }
    /**
     * Takes alternating name and property arguments. The loop stops at pairs.length - 1, so a
     * trailing unpaired item is ignored, and an argument of the wrong type fails its cast with
     * ClassCastException.
     */
    private JsonObject objectSchema(Object... pairs) { JsonObject s = new JsonObject(); s.addProperty("type", "object"); JsonObject ps = new JsonObject(); for (int i = 0; i < pairs.length - 1; i += 2) ps.add((String) pairs[i], (JsonObject) pairs[i + 1]); s.add("properties", ps); return s; }

    // =====================================================================
    //  Utility
    // =====================================================================
    public static String optStr(JsonObject o, String k, String f) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : f; }
    /**
     * These four readers return the fallback when the key is absent or JSON null; otherwise they
     * return Gson's conversion of the value. optStr on a number gives its text, so 5 becomes "5".
     * A string "abc" read by optInt or optDouble throws NumberFormatException. optBool on a
     * non-boolean uses Boolean.parseBoolean on its text, so "yes" or 1 gives false.
     */
    public static int optInt(JsonObject o, String k, int f) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : f; }
    public static boolean optBool(JsonObject o, String k, boolean f) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBoolean() : f; }
    public static double optDouble(JsonObject o, String k, double f) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : f; }

    /** write_book's pages: a JSON array of page texts, or one string as a single page. */
    private static JsonArray pagesOf(JsonObject a) {
        // An array is returned as the same object. Any other value, even JSON null, becomes one
        // page, with null giving a single empty page. With no pages key the result is an empty
        // array. Example: "pages": "Hi" gives ["Hi"].
        if (a.has("pages") && a.get("pages").isJsonArray()) return a.getAsJsonArray("pages");
        JsonArray pages = new JsonArray();
        if (a.has("pages")) pages.add(optStr(a, "pages", ""));
        return pages;
    }

    private static byte[] readBounded(InputStream in, int maxBytes) throws IOException {
        // The limit is never below 1024 bytes: maxBytes of 0 or 500 gives 1024, and 65536 stays
        // 65536. The output buffer starts at no more than 8192 bytes and grows as data arrives.
        int limit = Math.max(1024, maxBytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, 8192));
        byte[] buf = new byte[4096]; int n, total = 0;
        // The running total is checked before each chunk is kept, so a body of exactly limit bytes
        // is accepted. At most limit plus one 4096-byte chunk is read before the IOException is
        // thrown.
        while ((n = in.read(buf)) != -1) { total += n; if (total > limit) throw new IOException("Too large (" + limit + "b)"); out.write(buf, 0, n); }
        return out.toByteArray();
    }

    /**
     * A null id is written as JSON null.
     */
    private static JsonObject rpcResult(JsonElement id, JsonObject r) { JsonObject o = new JsonObject(); o.addProperty("jsonrpc", "2.0"); o.add("id", id == null ? JsonNull.INSTANCE : id); o.add("result", r); return o; }
    /**
     * Passes id to JsonObject.add directly; Gson also stores a null there as JSON null.
     */
    private static JsonObject rpcError(JsonElement id, int c, String m) { JsonObject o = new JsonObject(); o.addProperty("jsonrpc", "2.0"); o.add("id", id); JsonObject e = new JsonObject(); e.addProperty("code", c); e.addProperty("message", m); o.add("error", e); return o; }
    /**
     * Produces {"content":[{"type":"text","text":t}]}, the result shape for tool answers and ping.
     */
    private static JsonObject text(String t) { JsonObject r = new JsonObject(); JsonArray c = new JsonArray(); JsonObject b = new JsonObject(); b.addProperty("type", "text"); b.addProperty("text", t); c.add(b); r.add("content", c); return r; }
    /**
     * Always sends HTTP 200 with the exact byte length, so JSON-RPC errors travel in the body.
     * close ends the exchange.
     */
    private static void writeJson(HttpExchange ex, JsonObject r) throws IOException { byte[] b = GSON.toJson(r).getBytes(StandardCharsets.UTF_8); ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8"); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); }
    /**
     * Sends plain text with the given status and no Content-Type header. It is used for refusals
     * made before or outside JSON-RPC handling.
     */
    private static void writeRaw(HttpExchange ex, int s, String t) throws IOException { byte[] b = t.getBytes(StandardCharsets.UTF_8); ex.sendResponseHeaders(s, b.length); ex.getResponseBody().write(b); ex.close(); }
}
