/*
 * Builds this plugin's settings from the Bukkit config's `mcp`, `permissions` and `file-access`
 * sections and serves them as one record. `from` reads each section once. A missing section or key
 * falls back to a hard-coded default. The permission catalogue `PERMISSION_DEFS` decides which
 * permission keys are read and what each one defaults to. The instance methods then answer runtime
 * questions from the stored components. `permissions()` turns the flat permission map into a
 * `PermissionSet`. Full access replaces it with a wildcard grant and also switches off the
 * sandbox.
 */
package com.alvovio;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Immutable configuration loaded from config.yml.
 */
public record McpConfig(
        boolean enabled,
        String host,
        int port,
        String path,
        // SSL/TLS
        boolean sslEnabled,
        String sslKeystorePath,
        String sslKeystorePassword,
        boolean sslSelfSigned,
        List<String> sslSanIps,
        // Auth
        boolean requireToken,
        List<String> authTokens,
        // Resource limits
        int maxRequestBytes,
        int maxConcurrentRequests,
        // Buffers
        int logBufferSize,
        int chatBufferSize,
        // Access control
        boolean fullAccess,
        // Rate limiting
        boolean rateLimitEnabled,
        int maxRequestsPerMinute,
        int autoOffAfterErrors,
        // Audit logging
        boolean auditLogEnabled,
        // Command blacklist
        List<String> commandBlacklist,
        // CORS
        boolean corsEnabled,
        List<String> allowedOrigins,
        List<String> allowedHeaders,
        // Host header allowlist
        List<String> allowedHosts,
        // Permissions tree
        Map<String, Boolean> permissionsMap,
        // Command allow-list
        List<Pattern> commandAllowList,
        // Construction volume limit
        int constructionMaxVolume,
        // Resources and prompts toggle
        boolean enableResources,
        boolean enablePrompts,
        // Sandbox
        boolean denyOutsideServerDirectory,
        List<Path> allowedRoots,
        // Tool-specific rate limits
        Map<String, RateLimiter.ToolRateLimit> toolRateLimits,
        // Audit log rotation
        AuditLogRotation auditLogRotation
) {
    // ── Permission Definitions ────────────────────────────────

    /** Each permission: category, key, default-value (false = opt-in for risky tools). */
    public record PermDef(String category, String key, boolean defaultValue) {
        /**
         * Joins category and key with a dot, e.g. "files" and "delete" give "files.delete". This
         * dotted form is what `PermissionSet.has` walks back through when it looks for wildcards
         * such as "files.*".
         */
        public String fullKey() { return category + "." + key; }
    }

    /**
     * The catalogue that `from` iterates in declaration order. Only keys listed here are read from
     * the `permissions` section, and `defaultValue` is used whenever a key or its whole category
     * is absent there. Adding a permission means adding a `PermDef` here, or its config entry is
     * ignored.
     */
    private static final List<PermDef> PERMISSION_DEFS = List.of(
            // Files — read+write default true, delete default false
            new PermDef("files", "read", true),
            new PermDef("files", "write", true),
            new PermDef("files", "edit", true),
            new PermDef("files", "delete", false),  // destructive — opt-in
            new PermDef("files", "download", true),
            new PermDef("files", "copy", true),
            new PermDef("files", "move", true),
            new PermDef("files", "search", true),
            new PermDef("files", "mkdir", true),
            // Commands — run = true, stop = false (destructive)
            new PermDef("commands", "run", true),
            new PermDef("commands", "stop-command-allowed", false),  // stop/reload/restart — opt-in
            // Server management — destructive ops default false
            new PermDef("server", "reload", false),
            new PermDef("server", "restart", false),
            new PermDef("server", "stop", false),
            new PermDef("server", "broadcast", false),  // sends in-game messages — opt-in
            new PermDef("server", "get-world-border", false),
            new PermDef("server", "schedule-tasks", false),
            // Players — info default true, management default false
            new PermDef("players", "list", true),
            new PermDef("players", "get-info", true),
            new PermDef("players", "kick", false),       // destructive — opt-in
            new PermDef("players", "ban", false),        // destructive — opt-in
            new PermDef("players", "whitelist", false),  // destructive — opt-in
            new PermDef("players", "send-message", false), // sends messages — opt-in
            // Worlds — listing default true, gamerules/backup default false
            new PermDef("worlds", "list", true),
            new PermDef("worlds", "gamerules", false),
            new PermDef("worlds", "backup", false),
            new PermDef("worlds", "teleport-player", false),
            // Observability — server info reads default true
            new PermDef("observability", "read-logs", true),
            new PermDef("observability", "read-console", true),
            new PermDef("observability", "see-plugins", true),
            new PermDef("observability", "server-performance", true),
            new PermDef("observability", "server-info", true),
            // Inventory — view default true, modify default false
            new PermDef("inventory", "view", true),
            new PermDef("inventory", "give", false),     // modifying — opt-in
            new PermDef("inventory", "clear", false),    // destructive — opt-in
            // Entities — list default true, kill/spawn default false
            new PermDef("entities", "list", true),
            new PermDef("entities", "kill", false),      // destructive — opt-in
            new PermDef("entities", "spawn", false),     // modifying — opt-in
            // Time/Weather — get default true, set default false
            new PermDef("time-weather", "get-time", true),
            new PermDef("time-weather", "set-time", false),  // modifying — opt-in
            new PermDef("time-weather", "set-weather", false), // modifying — opt-in
            // Scoreboards — list default true, modify default false
            new PermDef("scoreboards", "list", true),
            new PermDef("scoreboards", "set-score", false),
            new PermDef("scoreboards", "create-objective", false),
            // Operators — destructive — opt-in
            new PermDef("operators", "op", false),
            new PermDef("operators", "deop", false),
            // Chat — read default true
            new PermDef("chat", "read", true),
            // Blocks — get default true, set default false
            new PermDef("blocks", "get", true),
            new PermDef("blocks", "set", false),         // modifying — opt-in
            // Spawn — get default true, set default false
            new PermDef("spawn", "get", true),
            new PermDef("spawn", "set", false),          // modifying — opt-in
            // Server properties — read default true
            new PermDef("server-properties", "read", true),
            // Schedule — modifying — default false
            new PermDef("schedule", "enabled", false),
            // Effects — default false
            new PermDef("effects", "give", false),
            new PermDef("effects", "remove", false),
            // Economy — balance=true, give/take=false
            new PermDef("economy", "balance", true),
            new PermDef("economy", "give", false),
            new PermDef("economy", "take", false),
            // Placeholders — default true
            new PermDef("placeholders", "parse", true),
            // Visual — sends messages — default false
            new PermDef("visual", "title", false),
            new PermDef("visual", "actionbar", false),
            new PermDef("visual", "sound", false),
            new PermDef("visual", "particles", false),
            new PermDef("visual", "bossbar", false),
            new PermDef("visual", "resource-pack", false),
            // Stats — default true
            new PermDef("stats", "view", true),
            // Construction — scan=true, modify=false
            new PermDef("construction", "scan", true),
            new PermDef("construction", "fill", false),
            new PermDef("construction", "replace", false),
            new PermDef("construction", "clone", false),
            new PermDef("construction", "walls", false),
            new PermDef("construction", "sphere", false),
            new PermDef("construction", "cylinder", false),
            // WorldGuard — list/info=true, modify=false
            new PermDef("worldguard", "list-regions", true),
            new PermDef("worldguard", "get-region-info", true),
            new PermDef("worldguard", "create-region", false),
            new PermDef("worldguard", "delete-region", false),
            new PermDef("worldguard", "set-flag", false),
            new PermDef("worldguard", "add-member", false),
            new PermDef("worldguard", "remove-member", false),
            new PermDef("worldguard", "list-members", true),
            new PermDef("worldguard", "list-owners", true),
            // LuckPerms — read=true, write=false
            new PermDef("luckperms", "list-groups", true),
            new PermDef("luckperms", "get-player-groups", true),
            new PermDef("luckperms", "set-player-group", false),
            new PermDef("luckperms", "add-permission", false),
            new PermDef("luckperms", "remove-permission", false),
            new PermDef("luckperms", "check-permission", true),
            new PermDef("luckperms", "create-group", false),
            new PermDef("luckperms", "delete-group", false),
            new PermDef("luckperms", "list-group-permissions", true),
            new PermDef("luckperms", "set-group-weight", false),
            new PermDef("luckperms", "log-search", false),
            new PermDef("luckperms", "bulk-update", false),
            // Vault Meta — read=true, write=false
            new PermDef("vault-meta", "get-prefix", true),
            new PermDef("vault-meta", "set-prefix", false),
            // Oraxen — read=true, write=false
            new PermDef("oraxen", "list-items", true),
            new PermDef("oraxen", "give-item", false),
            new PermDef("oraxen", "get-item-info", true),
            // Moderation — list=true, unban=false
            new PermDef("moderation", "list-bans", true),
            new PermDef("moderation", "unban", false),
            // Advancements — default false
            new PermDef("advancements", "grant", false),
            new PermDef("advancements", "revoke", false),
            // Teams — default false
            new PermDef("teams", "manage", false),
            // Books — default false
            new PermDef("books", "write", false),
            // Warps — use=false, list=true
            new PermDef("warps", "manage", false),
            new PermDef("warps", "list", true),
            new PermDef("warps", "use", false),
            // WorldEdit Schematics — default true
            new PermDef("worldedit", "schematics", true),
            // External Database — default false
            new PermDef("database", "query", false),
            // Spark — default true
            new PermDef("spark", "profiler", true),
            // Citizens — default false
            new PermDef("citizens", "manage", false),
            // NBT Editor — default false
            new PermDef("nbt", "modify", false),
            // Holograms — default false
            new PermDef("holograms", "manage", false),
            // CoreProtect — read=true, rollback=false
            new PermDef("coreprotect", "lookup", true),
            new PermDef("coreprotect", "rollback", false),
            // Skript — scripts=true, control=false
            new PermDef("skript", "list", true),
            new PermDef("skript", "reload", false),
            new PermDef("skript", "enable", false),
            // EssentialsX — listings=true, everything else=false
            new PermDef("essentialsx", "fly", false),
            new PermDef("essentialsx", "heal", false),
            new PermDef("essentialsx", "god", false),
            new PermDef("essentialsx", "feed", false),
            new PermDef("essentialsx", "mute", false),
            new PermDef("essentialsx", "unmute", false),
            new PermDef("essentialsx", "clear-inventory", false),
            new PermDef("essentialsx", "kit", false),
            new PermDef("essentialsx", "warp", false),
            new PermDef("essentialsx", "list-kits", true),
            new PermDef("essentialsx", "list-warps", true),
            new PermDef("essentialsx", "tp", false),
            new PermDef("essentialsx", "tphere", false),
            new PermDef("essentialsx", "broadcast", false),
            new PermDef("essentialsx", "tempban", false),
            new PermDef("essentialsx", "home", false),
            new PermDef("essentialsx", "set-home", false),
            new PermDef("essentialsx", "del-home", false),
            new PermDef("essentialsx", "list-homes", true),
            new PermDef("essentialsx", "back", false),
            new PermDef("essentialsx", "tppos", false),
            new PermDef("essentialsx", "repair", false),
            new PermDef("essentialsx", "hat", false),
            new PermDef("essentialsx", "speed", false),
            new PermDef("essentialsx", "nick", false),
            new PermDef("essentialsx", "msg", false),
            new PermDef("essentialsx", "afk", false),
            new PermDef("essentialsx", "spawn", false),
            new PermDef("essentialsx", "set-spawn", false),
            new PermDef("essentialsx", "balance-top", false),
            // GriefPrevention — read=true, write/modify=false
            new PermDef("griefprevention", "list-claims", true),
            new PermDef("griefprevention", "get-claim", true),
            new PermDef("griefprevention", "create-claim", false),
            new PermDef("griefprevention", "delete-claim", false),
            new PermDef("griefprevention", "trust", false),
            new PermDef("griefprevention", "untrust", false),
            new PermDef("griefprevention", "player-claims", true),
            new PermDef("griefprevention", "adjust-claim", false),
            new PermDef("griefprevention", "set-claim-flag", false),
            // MythicMobs — read=true, write=false
            new PermDef("mythicmobs", "list-mobs", true),
            new PermDef("mythicmobs", "spawn-mob", false),
            new PermDef("mythicmobs", "mob-info", true),
            new PermDef("mythicmobs", "reload", false),
            // DiscordSRV — read=true, write=false
            new PermDef("discordsrv", "broadcast", false),
            new PermDef("discordsrv", "lookup", true),
            // UnlimitedNameTags — default false
            new PermDef("unlimitednametags", "refresh", false),
            new PermDef("unlimitednametags", "show", false),
            new PermDef("unlimitednametags", "hide", false),
            new PermDef("unlimitednametags", "forced-nametag", false),
            new PermDef("unlimitednametags", "override", false),
            new PermDef("unlimitednametags", "property", false)
    );

    /**
     * Returns every catalogue key mapped to its default, in catalogue order, without reading any
     * config. This is the same map `from` produces when the `permissions` section is missing
     * entirely.
     */
    private static Map<String, Boolean> defaultPermissions() {
        // A `LinkedHashMap` keeps the catalogue order, so iterating the result lists permissions
        // grouped by category as declared.
        Map<String, Boolean> m = new LinkedHashMap<>();
        for (PermDef def : PERMISSION_DEFS) {
            m.put(def.fullKey(), def.defaultValue());
        }
        return m;
    }

    // ── Convenience Methods ───────────────────────────────────

    private static final PermissionSet FULL_ACCESS_PERMS = PermissionSet.grants("*");

    /** Cached PermissionSet — created once per config instance. */
    private static final ConcurrentHashMap<McpConfig, PermissionSet> PERMISSION_CACHE = new ConcurrentHashMap<>();

    /** Get or create the cached PermissionSet for this config. */
    public PermissionSet permissions() {
        // With full access the configured `permissionsMap` is not consulted at all. The shared set
        // grants "*", so every non-empty key resolves to true through `PermissionSet`'s
        // root-wildcard step.
        if (fullAccess) {
            return FULL_ACCESS_PERMS;
        }
        // The static cache is keyed by the record itself, and record `equals`/`hashCode` compare
        // all components. Two configs with identical components therefore share one
        // `PermissionSet`. `computeIfAbsent` on a `ConcurrentHashMap` builds it at most once per
        // distinct key, even under concurrent callers.
        return PERMISSION_CACHE.computeIfAbsent(this, k -> new PermissionSet(permissionsMap));
    }

    /** Maximum construction volume (blocks). Defaults to 50000 if unset. */
    public int maxConstructionVolume() {
        // `from` already defaults a missing key to 50000, so this branch handles an explicit zero
        // or negative `max-volume`, e.g. -5 gives 50000.
        return constructionMaxVolume > 0 ? constructionMaxVolume : 50000;
    }

    /** Whether file access outside the server directory should be blocked. */
    public boolean enforceSandbox() {
        // Full access overrides the directory setting. With `full-access: true`, this is false
        // even when `deny-outside-server-directory` is true.
        return !fullAccess && denyOutsideServerDirectory;
    }

    /** Get per-tool rate limit, or null if no per-tool limit is configured. */
    public RateLimiter.ToolRateLimit getToolRateLimit(String toolName) {
        // Returns null both when the map is null and when the tool has no entry. Callers must
        // null-check, or call `hasToolRateLimit` first. The null guard only matters for records
        // built directly, since `from` always supplies a map.
        return toolRateLimits != null ? toolRateLimits.get(toolName) : null;
    }

    /** True if this tool has a configured per-tool rate limit. */
    public boolean hasToolRateLimit(String toolName) {
        // Mirrors `getToolRateLimit`'s null handling. It is true only for names present in the
        // map, including the built-in defaults from `loadToolRateLimits`.
        return toolRateLimits != null && toolRateLimits.containsKey(toolName);
    }

    /** Check if a command is blacklisted (exact match first, then tokenised match). */
    public boolean isCommandBlacklisted(String cmd) {
        // Null, empty and whitespace-only commands are never treated as blacklisted.
        if (cmd == null || cmd.isBlank()) return false;
        // Only the command is lowercased. Blacklist entries are compared exactly as they appear in
        // the config.
        String normalized = cmd.trim().toLowerCase();
        // Exact full-command match first
        if (commandBlacklist.stream().anyMatch(b -> normalized.equals(b))) {
            return true;
        }
        // Token-level match: check each whitespace- or semicolon-separated token
        for (String token : normalized.split("[\\s;]+")) {
            if (commandBlacklist.stream().anyMatch(b -> token.equals(b))) {
                return true;
            }
        }
        return false;
    }

    // ── Factory ───────────────────────────────────────────────

    public static McpConfig from(JavaPlugin plugin) {
        // Any of these sections can be null when absent from config.yml. The `*Or` helpers and the
        // explicit null checks below return defaults in that case instead of failing.
        var mcp = plugin.getConfig().getConfigurationSection("mcp");
        var perm = plugin.getConfig().getConfigurationSection("permissions");
        var fileAccess = plugin.getConfig().getConfigurationSection("file-access");
        var cors = mcp != null ? mcp.getConfigurationSection("cors") : null;
        var rateLimit = mcp != null ? mcp.getConfigurationSection("rate-limit") : null;
        var toolRateLimitsSec = mcp != null ? mcp.getConfigurationSection("tool-rate-limits") : null;
        var sslSec = mcp != null ? mcp.getConfigurationSection("ssl") : null;

        // Full access is opt-in: it is false when the `mcp` section or the key is missing.
        boolean fullAccess = mcp != null && mcp.getBoolean("full-access", false);

        // Each non-empty `permissions.commands.allow-list` string is compiled as a regex. An
        // invalid pattern makes `Pattern.compile` throw `PatternSyntaxException`, which aborts
        // `from`.
        List<Pattern> allowList = new java.util.ArrayList<>();
        var commands = perm != null ? perm.getConfigurationSection("commands") : null;
        if (commands != null) {
            for (String p : commands.getStringList("allow-list")) {
                if (p != null && !p.isEmpty()) allowList.add(Pattern.compile(p));
            }
        }

        List<Path> roots = new java.util.ArrayList<>();
        // Without a `file-access` section, or with an empty `allowed-roots` list, the only root is
        // "." (the working directory). Paths are created as written and are not resolved or
        // normalised here.
        var rootNames = fileAccess != null ? fileAccess.getStringList("allowed-roots") : List.of(".");
        if (rootNames.isEmpty()) rootNames = List.of(".");
        for (String r : rootNames) roots.add(Path.of(r));

        List<String> tokens = new java.util.ArrayList<>();
        // The `auth-tokens` list takes precedence. The single `auth-token` key is read only when
        // the list key is absent. A present but empty list skips the single key and falls through
        // to token generation.
        if (mcp != null && mcp.contains("auth-tokens")) {
            tokens.addAll(mcp.getStringList("auth-tokens"));
        } else if (mcp != null && mcp.contains("auth-token")) {
            tokens.add(mcp.getString("auth-token"));
        }
        // When no token was found, a fresh random UUID is generated on every call. It is printed
        // in the warning, so it changes on each load unless tokens are configured.
        if (tokens.isEmpty()) {
            // No token configured: generate a random one for this session
            String generated = UUID.randomUUID().toString();
            tokens.add(generated);
            Logger.getLogger("AlvoVio").warning("[SECURITY] No auth tokens configured in config.yml. "
                + "A random token was generated for this session. "
                + "Configure 'mcp.auth-tokens' in config.yml to avoid losing access on restart. "
                + "Generated token (save this!): " + generated);
        }

        // Each catalogue entry is read from `permissions.<category>.<key>`, e.g.
        // `permissions.files.delete`, falling back to its declared default. Keys in the config
        // that are not in the catalogue never reach the map.
        Map<String, Boolean> perms = new LinkedHashMap<>();
        for (PermDef def : PERMISSION_DEFS) {
            var sec = perm != null ? perm.getConfigurationSection(def.category()) : null;
            perms.put(def.fullKey(), boolOr(sec, def.key(), def.defaultValue()));
        }

        // Arguments are positional and must follow the record's component order exactly.
        // Same-typed neighbours such as the two CORS lists, or `enableResources` and
        // `enablePrompts`, would compile just as well if swapped. The dotted keys
        // `audit-log.enabled` and `construction.max-volume` are nested paths under `mcp` and
        // `permissions` respectively.
        return new McpConfig(
                boolOr(mcp, "enabled", true),
                stringOr(mcp, "host", "127.0.0.1"),
                intOr(mcp, "port", 8765),
                stringOr(mcp, "path", "/mcp"),
                // SSL
                boolOrFalse(sslSec, "enabled"),
                stringOr(sslSec, "keystore-path", "plugins/AlvoVio/alvovio.p12"),
                stringOr(sslSec, "keystore-password", "changeit"),
                boolOr(sslSec, "self-signed", true),
                parseSanIps(sslSec),
                // Auth
                boolOr(mcp, "require-token", true),
                tokens,
                // Resource limits
                intOr(mcp, "max-request-bytes", 1048576),
                intOr(mcp, "max-concurrent-requests", 0),
                // Buffers
                intOr(mcp, "log-buffer-size", 500),
                intOr(mcp, "chat-buffer-size", 200),
                // Access control
                fullAccess,
                // Rate limiting
                boolOr(rateLimit, "enabled", true),
                intOr(rateLimit, "max-requests-per-minute", 60),
                intOr(rateLimit, "auto-off-after-errors", 10),
                // Audit log
                boolOr(mcp, "audit-log.enabled", true),
                // Command blacklist
                mcp != null ? mcp.getStringList("command-blacklist") : List.of(),
                // CORS
                boolOr(cors, "enabled", false),
                cors != null ? cors.getStringList("allowed-origins") : List.of("*"),
                cors != null ? cors.getStringList("allowed-headers") : List.of(
                        "Content-Type", "Authorization", "X-MCP-Token"),
                // Host allowlist
                mcp != null ? mcp.getStringList("allowed-hosts") : List.of(),
                // Permissions
                Collections.unmodifiableMap(perms),
                allowList,
                // Construction
                intOr(perm, "construction.max-volume", 50000),
                boolOr(mcp, "enable-resources", true),
                boolOr(mcp, "enable-prompts", true),
                boolOr(fileAccess, "deny-outside-server-directory", true),
                roots,
                // Tool-specific rate limits
                loadToolRateLimits(toolRateLimitsSec),
                // Audit log rotation
                parseAuditLogRotation(mcp)
        );
    }

    /** Default tool rate limits, overridden by any per-tool entries in the config section. */
    private static Map<String, RateLimiter.ToolRateLimit> loadToolRateLimits(ConfigurationSection sec) {
        // Starts from built-in limits for heavy, destructive and command tools, then lets config
        // entries replace them. Each limit is given as two numbers, e.g. (1, 10), which the inline
        // comments read as 1 call per minute and a 10-second cooldown.
        var limits = new HashMap<String, RateLimiter.ToolRateLimit>();

        // Heavy construction tools — low limits by default
        String[] heavyTools = {"fill_area", "replace_blocks", "clone_area",
                "build_sphere", "build_cylinder", "build_pyramid", "hollow_out"};
        for (String tool : heavyTools) {
            limits.put(tool, new RateLimiter.ToolRateLimit(1, 10)); // 1/min, 10s cooldown
        }

        // Critical destructive tools — very low limits by default
        String[] criticalTools = {"kill_entities", "backup_world", "restart_server", "stop_server"};
        for (String tool : criticalTools) {
            limits.put(tool, new RateLimiter.ToolRateLimit(1, 30)); // 1/min, 30s cooldown
        }

        // General mutative tools
        limits.put("run_command", new RateLimiter.ToolRateLimit(10, 60)); // 10/min, 60s cooldown

        // Override with config-specified values (if present)
        if (sec != null) {
            // Only direct children of `mcp.tool-rate-limits` are considered. Each child name is
            // taken as a tool name, whether or not it has a built-in default.
            for (String tool : sec.getKeys(false)) {
                var toolSec = sec.getConfigurationSection(tool);
                // Children that are plain values rather than sub-sections are skipped, so a
                // malformed entry leaves any built-in default in place.
                if (toolSec != null) {
                    // A config entry replaces the whole default, not just the fields it sets. For
                    // example, overriding `run_command` with only `max-per-minute: 5` gives a
                    // 10-second cooldown, not 60.
                    limits.put(tool, new RateLimiter.ToolRateLimit(
                            toolSec.getInt("max-per-minute", 1),
                            toolSec.getInt("cooldown-seconds", 10)));
                }
            }
        }

        // Returns an unmodifiable copy, so callers cannot change the limits after loading.
        return Map.copyOf(limits);
    }

    /**
     * Reads a single comma-separated string rather than a YAML list.
     */
    private static List<String> parseSanIps(ConfigurationSection sslSec) {
        if (sslSec == null) return List.of();
        String ips = sslSec.getString("san-ips", "");
        // A missing `san-ips` key reads as "", so both a missing key and an empty value give an
        // empty list.
        if (ips.isEmpty()) return List.of();
        // Pieces are trimmed and blank ones dropped, e.g. "a, ,b," gives ["a", "b"].
        return java.util.Arrays.stream(ips.split(","))
                .map(String::trim).filter(s -> !s.isEmpty())
                .collect(java.util.stream.Collectors.toList());
    }

    /**
     * `audit-log.rotation` is a nested path under `mcp`. Without it, rotation is daily with 10 MB
     * and 7 files.
     */
    private static AuditLogRotation parseAuditLogRotation(ConfigurationSection mcp) {
        var sec = mcp != null ? mcp.getConfigurationSection("audit-log.rotation") : null;
        String modeStr = sec != null ? sec.getString("mode", "daily") : "daily";
        // Only "size" (any case) selects size-based rotation. Any other value, including a
        // misspelling, falls back to `DAILY` without a warning.
        RotationMode mode = "size".equalsIgnoreCase(modeStr) ? RotationMode.SIZE : RotationMode.DAILY;
        int maxSizeMb = sec != null ? sec.getInt("max-size-mb", 10) : 10;
        int maxFiles = sec != null ? sec.getInt("max-files", 7) : 7;
        return new AuditLogRotation(mode, maxSizeMb, maxFiles);
    }

    /**
     * The section being null and the key being absent both yield the default.
     */
    private static boolean boolOr(ConfigurationSection section, String key, boolean def) {
        return section == null ? def : section.getBoolean(key, def);
    }

    /**
     * Behaves like `boolOr(section, key, false)`.
     */
    private static boolean boolOrFalse(ConfigurationSection section, String key) {
        return section != null && section.getBoolean(key, false);
    }

    /**
     * Returns the default only when the section or key is missing, not when the stored value is an
     * empty string.
     */
    private static String stringOr(ConfigurationSection section, String key, String def) {
        return section != null ? section.getString(key, def) : def;
    }

    /**
     * Returns the default when the section or key is missing.
     */
    private static int intOr(ConfigurationSection section, String key, int def) {
        return section != null ? section.getInt(key, def) : def;
    }

    /** Audit log rotation settings. */
    public record AuditLogRotation(RotationMode mode, int maxSizeMb, int maxFiles) {
        /**
         * Clamps both values to at least 1, e.g. `max-size-mb: 0` becomes 1. This applies to every
         * construction, not only to values parsed from config.
         */
        public AuditLogRotation {
            if (maxSizeMb < 1) maxSizeMb = 1;
            if (maxFiles < 1) maxFiles = 1;
        }
    }

    /**
     * `parseAuditLogRotation` selects between these two modes from the `mode` string.
     */
    public enum RotationMode { DAILY, SIZE }
}
