/*
 * Starts an HTTP or HTTPS endpoint from the plugin config and wires it to the shared state the
 * endpoint uses: a log buffer attached to both the Bukkit and root Java loggers, a chat buffer
 * registered as an event listener, an audit log and a rate limiter. onEnable builds these, records
 * which optional plugins are present and starts the server. onDisable stops the server and then
 * releases the other components. performReload rebuilds the components from the re-read config and
 * swaps them in only when the new server starts, putting the old ones back otherwise. The /AlvoVio
 * command offers reload, a stop and start switch, certificate export and a status report, and the
 * has* methods report which integrations onEnable detected.
 */
package com.alvovio;

import com.alvovio.integration.helpers.CoreProtectHelper;
import com.alvovio.integration.helpers.UnlimitedNameTagsHelper;
import com.alvovio.integration.helpers.VaultHelper;
import com.alvovio.transport.McpHttpServer;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public class AlvoVioPlugin extends JavaPlugin {

    /**
     * The volatile fields are replaced wholesale by performReload and by the on and off commands,
     * so a thread that reads one after a swap sees the newly assigned object rather than a stale
     * one.
     */
    private volatile McpConfig mcpConfig;
    private volatile McpHttpServer httpServer;
    private LogBuffer logBuffer;
    private ChatBuffer chatBuffer;
    private volatile AuditLog auditLog;
    private volatile RateLimiter rateLimiter;

    // Vault integration (via helper class)
    private Object economy;
    private Object vaultPerms;
    private Object vaultChat;
    // Root java logger, captured in addition to the Bukkit logger
    private Logger rootLogger;

    // Plugin integration flags
    private final Set<String> activeHooks = new HashSet<>();
    /**
     * Kept outside activeHooks and read through its own accessor, and set once in onEnable.
     */
    private boolean hasFAWE;

    /**
     * Set at the start of performReload and cleared in its finally block, so every exit, including
     * the early returns, resets it.
     */
    private volatile boolean isReloading = false;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only when no file exists yet, and
        // reloadConfig then makes the in-memory copy match the file before McpConfig reads it.
        saveDefaultConfig();
        reloadConfig();
        mcpConfig = McpConfig.from(this);
        // The buffers, audit log and rate limiter are built even when the endpoint is disabled by
        // config, so after the early return below they are still in place for a later /AlvoVio on.
        logBuffer = new LogBuffer(mcpConfig.logBufferSize());
        chatBuffer = new ChatBuffer(mcpConfig.chatBufferSize());
        auditLog = new AuditLog(getDataFolder().toPath(), mcpConfig.auditLogEnabled(), mcpConfig.auditLogRotation());
        rateLimiter = new RateLimiter(mcpConfig.maxRequestsPerMinute(), mcpConfig.autoOffAfterErrors(), mcpConfig.toolRateLimits());

        // The same handler is registered on two loggers, so onDisable and performReload have to
        // remove it from both; rootLogger is kept in a field for that.
        Bukkit.getLogger().addHandler(logBuffer);
        // Also capture root java logger (e.g. io.* / java.* loggers)
        rootLogger = Logger.getLogger("");
        rootLogger.addHandler(logBuffer);
        Bukkit.getPluginManager().registerEvents(chatBuffer, this);

        // Vault hooks (helper class loaded only when needed)
        if (isPluginInstalled("Vault")) {
            // Each Vault service is hooked in its own try, so one that throws does not stop the
            // other two from being attempted, and a hook that throws leaves its field at null.
            try {
                economy = VaultHelper.hookEconomy();
                if (economy != null) getLogger().info("Vault economy hooked: " + VaultHelper.getEconomyName(economy));
            } catch (Exception ignored) {}
            try {
                vaultPerms = VaultHelper.hookPermissions();
                if (vaultPerms != null) getLogger().info("Vault permissions hooked: " + VaultHelper.getPermissionsName(vaultPerms));
            } catch (Exception ignored) {}
            try {
                vaultChat = VaultHelper.hookChat();
                if (vaultChat != null) getLogger().info("Vault chat hooked: " + VaultHelper.getChatName(vaultChat));
            } catch (Exception ignored) {}
        }

        // Plugin integration detection
        checkAndRegisterHook("PlaceholderAPI", "PlaceholderAPI hooked.");
        checkAndRegisterHook("WorldGuard", "WorldGuard detected — region tools enabled.");
        checkAndRegisterHook("LuckPerms", "LuckPerms detected — permission tools enabled.");
        checkAndRegisterHook("Oraxen", "Oraxen detected — custom item tools enabled.");
        checkAndRegisterHook("CoreProtect", "CoreProtect detected — block lookup/rollback tools enabled.");
        checkAndRegisterHook("Skript", "Skript detected — script management tools enabled.");
        checkAndRegisterHook("Essentials", "EssentialsX detected — player utility tools enabled.");
        checkAndRegisterHook("GriefPrevention", "GriefPrevention detected — claim tools enabled.");
        checkAndRegisterHook("MythicMobs", "MythicMobs detected — mob tools enabled.");
        checkAndRegisterHook("DiscordSRV", "DiscordSRV detected — Discord broadcast tools enabled.");
        checkAndRegisterHook("Citizens", "Citizens detected — NPC tools enabled.");
        checkAndRegisterHook("DecentHolograms", "DecentHolograms detected — hologram tools enabled.");

        // UnlimitedNameTags: helper needs explicit initialization
        if (isPluginInstalled("UnlimitedNameTags")) {
            // Unlike the hooks registered through checkAndRegisterHook, this one also calls
            // UnlimitedNameTagsHelper.init before getVersion is read for the log line.
            activeHooks.add("UnlimitedNameTags");
            UnlimitedNameTagsHelper.init();
            getLogger().info("UnlimitedNameTags v" + UnlimitedNameTagsHelper.getVersion() + " detected — nametag tools enabled.");
        }

        // FastAsyncWorldEdit detection (WorldEdit compatibility)
        hasFAWE = isPluginInstalled("FastAsyncWorldEdit");
        if (hasFAWE) getLogger().info("FastAsyncWorldEdit detected — WE tool compatibility enabled.");

        // Returning here leaves httpServer null, which the on, off, status and export-cert
        // commands treat as stopped.
        if (!mcpConfig.enabled()) {
            getLogger().warning("AlvoVio is disabled by config (mcp.enabled=false).");
            return;
        }

        // Only a console banner; the flag itself reaches the server through mcpConfig and is shown
        // again by the status command.
        if (mcpConfig.fullAccess()) {
            getLogger().warning("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
            getLogger().warning("║  ⚠  FULL ACCESS MODE IS ENABLED  ⚠                  ║");
            getLogger().warning("║  ALL safety restrictions are bypassed.               ║");
            getLogger().warning("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        }

        // The server is handed the buffers, audit log and limiter held in this class, so on and
        // off can rebuild it later without losing the buffered log and chat lines.
        httpServer = new McpHttpServer(this, mcpConfig, logBuffer, chatBuffer, auditLog, rateLimiter);
        try {
            httpServer.start();
            getLogger().info("AlvoVio v" + getDescription().getVersion()
                + " started at " + (mcpConfig.sslEnabled() ? "https" : "http") + "://" + mcpConfig.host() + ":" + mcpConfig.port() + mcpConfig.path());
            getLogger().info("Security: rate-limit=" + (mcpConfig.rateLimitEnabled() ? mcpConfig.maxRequestsPerMinute() + "/min" : "off")
                + " audit=" + (mcpConfig.auditLogEnabled() ? "on" : "off")
                + " auto-off=" + mcpConfig.autoOffAfterErrors() + " errors");
            if (mcpConfig.corsEnabled()) {
                getLogger().info("CORS enabled — origins: " + mcpConfig.allowedOrigins());
            }
        } catch (Exception ex) {
            getLogger().severe("Failed to start MCP " + (mcpConfig.sslEnabled() ? "HTTPS" : "HTTP") + " endpoint: " + ex.getMessage());
            ex.printStackTrace();
            // Nulling the field after a failed start lets /AlvoVio on try again instead of
            // answering Already running.
            httpServer = null;
        }
    }

    @Override
    public void onDisable() {
        // The null checks cover a server that never started or was switched off with /AlvoVio off.
        if (httpServer != null) { httpServer.cleanupBossBars(); httpServer.stop(); }
        if (rateLimiter != null) rateLimiter.shutdown();
        if (auditLog != null) auditLog.shutdown();
        // Shut down CoreProtect helper
        try {
            // Called whether or not CoreProtect was detected, and wrapped so a failure here does
            // not keep the log and chat handlers attached.
            CoreProtectHelper.shutdown();
        } catch (Exception ignored) {}
        // The Bukkit and root loggers are JVM-wide and outlive the plugin, so the handler has to
        // be detached or the buffer keeps receiving records after disable.
        if (logBuffer != null) {
            Bukkit.getLogger().removeHandler(logBuffer);
            if (rootLogger != null) rootLogger.removeHandler(logBuffer);
        }
        if (chatBuffer != null) chatBuffer.close();
    }

    /**
     * Returns true only when a new server started and its components were swapped into the fields.
     * synchronized makes a second caller on another thread wait until the first has finished, and
     * the isReloading check turns away a call that arrives while the flag is still set.
     */
    public synchronized boolean performReload() {
        if (isReloading) {
            getLogger().warning("Reload already in progress — skipping concurrent call.");
            return false;
        }
        isReloading = true;
        getLogger().info("Performing AlvoVio hot reload...");

        // Save old references for rollback
        McpHttpServer oldHttpServer = httpServer;
        AuditLog oldAuditLog = auditLog;
        RateLimiter oldRateLimiter = rateLimiter;
        McpConfig oldMcpConfig = mcpConfig;
        LogBuffer oldLogBuffer = logBuffer;
        ChatBuffer oldChatBuffer = chatBuffer;

        McpHttpServer newHttpServer = null;
        AuditLog newAuditLog = null;
        RateLimiter newRateLimiter = null;
        McpConfig newMcpConfig = null;

        try {
            // Reload config from disk
            reloadConfig();
            // reloadConfig has already refreshed Bukkit's in-memory config at this point, even
            // when the reload is then aborted.
            newMcpConfig = McpConfig.from(this);

            // If new config has MCP disabled, abort reload before anything is replaced
            if (!newMcpConfig.enabled()) {
                getLogger().warning("AlvoVio disabled after reload.");
                getLogger().info("Reload aborted — previous server still active.");
                return false;
            }

            // Replace log handler with a buffer sized from the new config
            if (logBuffer != null) {
                Bukkit.getLogger().removeHandler(logBuffer);
                if (rootLogger != null) rootLogger.removeHandler(logBuffer);
            }
            logBuffer = new LogBuffer(newMcpConfig.logBufferSize());
            Bukkit.getLogger().addHandler(logBuffer);
            rootLogger.addHandler(logBuffer);

            // Replace chat listener with a buffer sized from the new config
            if (chatBuffer != null) {
                // unregisterAll drops every event registration of the old chat buffer, so only the
                // new one receives chat events.
                HandlerList.unregisterAll(chatBuffer);
            }
            chatBuffer = new ChatBuffer(newMcpConfig.chatBufferSize());
            Bukkit.getPluginManager().registerEvents(chatBuffer, this);

            // These are built from the new config but not yet stored in fields, so until the swap
            // below the old server, audit log and limiter stay in use.
            newRateLimiter = new RateLimiter(newMcpConfig.maxRequestsPerMinute(), newMcpConfig.autoOffAfterErrors(), newMcpConfig.toolRateLimits());
            newAuditLog = new AuditLog(getDataFolder().toPath(), newMcpConfig.auditLogEnabled(), newMcpConfig.auditLogRotation());
            newHttpServer = new McpHttpServer(this, newMcpConfig, logBuffer, chatBuffer, newAuditLog, newRateLimiter);

            // The new server cannot bind the address the old one holds, so on the same address
            // the old server releases it first and is started again if the new start fails.
            boolean sameAddress = oldHttpServer != null && oldMcpConfig.port() == newMcpConfig.port()
                    && oldMcpConfig.host().equals(newMcpConfig.host());
            if (sameAddress) oldHttpServer.stop();
            // Start new server
            try {
                // On another address the new server is started before the old one is touched, so
                // a start failure leaves the old endpoint serving.
                newHttpServer.start();
            } catch (Exception ex) {
                // The old server was stopped only on the same address, so only then is it started
                // again; a failure of that restart is swallowed so the rollback below still runs.
                if (sameAddress) { try { oldHttpServer.start(); } catch (Exception ignored) {} }
                getLogger().severe("Failed to start new MCP server: " + ex.getMessage());
                ex.printStackTrace();
                // Cleanup failed new components
                if (newHttpServer != null) {
                    // Each cleanup call is wrapped on its own so one that throws does not skip the
                    // rest of the rollback.
                    try { newHttpServer.cleanupBossBars(); } catch (Exception ignored) {}
                    try { newHttpServer.stop(); } catch (Exception ignored) {}
                }
                if (newAuditLog != null) { try { newAuditLog.shutdown(); } catch (Exception ignored) {} }
                if (newRateLimiter != null) { try { newRateLimiter.shutdown(); } catch (Exception ignored) {} }
                // Restore old config, logging handlers and chat listener
                mcpConfig = oldMcpConfig;
                if (logBuffer != null) {
                    Bukkit.getLogger().removeHandler(logBuffer);
                    if (rootLogger != null) rootLogger.removeHandler(logBuffer);
                }
                if (oldLogBuffer != null) {
                    Bukkit.getLogger().addHandler(oldLogBuffer);
                    if (rootLogger != null) rootLogger.addHandler(oldLogBuffer);
                }
                logBuffer = oldLogBuffer;
                if (chatBuffer != null) HandlerList.unregisterAll(chatBuffer);
                if (oldChatBuffer != null) Bukkit.getPluginManager().registerEvents(oldChatBuffer, this);
                chatBuffer = oldChatBuffer;
                getLogger().warning("Reload failed — previous server still active.");
                return false;
            }

            // Swap: assign new components
            mcpConfig = newMcpConfig;
            // On another address the fields are swapped before the old server stops, so readers see
            // the new components first; on the same address the old server stopped before the
            // start. resetAll starts the new limiter with empty counters.
            httpServer = newHttpServer;
            auditLog = newAuditLog;
            rateLimiter = newRateLimiter;
            newRateLimiter.resetAll();

            // Cleanup old server (only on success)
            if (oldHttpServer != null) {
                try { oldHttpServer.cleanupBossBars(); } catch (Exception ignored) {}
                try { oldHttpServer.stop(); } catch (Exception ignored) {}
            }
            if (oldAuditLog != null) { try { oldAuditLog.shutdown(); } catch (Exception ignored) {} }
            if (oldRateLimiter != null) { try { oldRateLimiter.shutdown(); } catch (Exception ignored) {} }

            getLogger().info("AlvoVio reloaded at " + (newMcpConfig.sslEnabled() ? "https" : "http") + "://"
                + newMcpConfig.host() + ":" + newMcpConfig.port() + newMcpConfig.path());
            getLogger().info("Reload successful — old server shutdown cleanly.");
            return true;

        } catch (Exception ex) {
            // Top-level safety: clean up new components
            getLogger().severe("Unexpected error during reload: " + ex.getMessage());
            ex.printStackTrace();
            // Cleanup anything created during this failed attempt
            if (newHttpServer != null) {
                try { newHttpServer.cleanupBossBars(); } catch (Exception ignored) {}
                try { newHttpServer.stop(); } catch (Exception ignored) {}
            }
            if (newAuditLog != null) { try { newAuditLog.shutdown(); } catch (Exception ignored) {} }
            if (newRateLimiter != null) { try { newRateLimiter.shutdown(); } catch (Exception ignored) {} }
            getLogger().warning("Reload failed — previous server still active.");
            return false;
        } finally {
            isReloading = false;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for any other command lets Bukkit show that command's usage. Subcommands
        // are matched case-insensitively on args[0], and further arguments are ignored.
        if (!command.getName().equalsIgnoreCase("AlvoVio")) return false;
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            // reload needs alvovio.reload, status needs alvovio.status, and on, off
            // and export-cert need alvovio.admin.
            if (!sender.hasPermission("alvovio.reload")) { sender.sendMessage("§c[AlvoVio] No permission."); return true; }
            // The trailing return true sits outside the if/else, so both outcomes count as
            // handled; the reason for a failure appears only on the console.
            if (performReload()) sender.sendMessage("§a[AlvoVio] Config reloaded and HTTP server restarted.");
            else sender.sendMessage("§c[AlvoVio] Reload did not take effect; the previous server is still active. See the console."); return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("off")) {
            if (!sender.hasPermission("alvovio.admin")) { sender.sendMessage("§c[AlvoVio] No permission."); return true; }
            // off only stops and discards the server; the buffers, audit log and limiter stay live
            // so /AlvoVio on can reuse them.
            if (httpServer == null) { sender.sendMessage("§e[AlvoVio] Already stopped."); return true; }
            httpServer.cleanupBossBars(); httpServer.stop(); httpServer = null;
            sender.sendMessage("§c[AlvoVio] ⛔ HTTP STOPPED. AI cannot connect.");
            sender.sendMessage("§7  Use §f/AlvoVio on §7to re-enable.");
            getLogger().warning("MCP DISABLED by " + sender.getName());
            auditLog.logEvent("console", "DISABLED by " + sender.getName());
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("on")) {
            if (!sender.hasPermission("alvovio.admin")) { sender.sendMessage("§c[AlvoVio] No permission."); return true; }
            if (httpServer != null) { sender.sendMessage("§e[AlvoVio] Already running."); return true; }
            // on builds a server from the current fields, which after a successful reload hold the
            // reloaded config and components; mcpConfig.enabled is not checked here.
            httpServer = new McpHttpServer(this, mcpConfig, logBuffer, chatBuffer, auditLog, rateLimiter);
            String proto = mcpConfig.sslEnabled() ? "https" : "http";
            // resetAll runs only after start succeeds, so a failed start leaves the existing
            // rate-limit counters as they were.
            try { httpServer.start(); rateLimiter.resetAll();
                sender.sendMessage("§a[AlvoVio] ✅ " + proto.toUpperCase() + " ENABLED on " + proto + "://" + mcpConfig.host() + ":" + mcpConfig.port());
                getLogger().info("MCP ENABLED by " + sender.getName());
                auditLog.logEvent("console", "ENABLED by " + sender.getName());
            } catch (Exception ex) { sender.sendMessage("§c[AlvoVio] Error: " + ex.getMessage());
                if (httpServer != null) { httpServer.cleanupBossBars(); httpServer.stop(); } httpServer = null;
            }
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("export-cert")) {
            if (!sender.hasPermission("alvovio.admin")) { sender.sendMessage("§c[AlvoVio] No permission."); return true; }
            // The certificate is exported through the running server, so a stopped endpoint is
            // rejected first.
            if (httpServer == null) { sender.sendMessage("§c[AlvoVio] Server not running."); return true; }
            try {
                Path pem = httpServer.exportCert();
                sender.sendMessage("§a[AlvoVio] Certificate exported to: " + pem.toAbsolutePath());
                sender.sendMessage("§e[AlvoVio] Install this .pem file in your OS trust store to accept HTTPS connections.");
            } catch (Exception e) {
                sender.sendMessage("§c[AlvoVio] Export failed: " + e.getMessage());
            }
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("status")) {
            if (!sender.hasPermission("alvovio.status")) { sender.sendMessage("§cNo permission."); return true; }
            sender.sendMessage("§e[AlvoVio] Status:");
            // The protocol label comes from the config even while the server is stopped, so it
            // shows what on would start.
            String proto = mcpConfig.sslEnabled() ? "HTTPS" : "HTTP";
            sender.sendMessage("§7  " + proto + ": " + (httpServer != null ? "§a§l✅ RUNNING" : "§c§l⛔ STOPPED"));
            sender.sendMessage("§7  Full-Access: " + (mcpConfig.fullAccess() ? "§c§lYES" : "§a§lNo"));
            // The cap is read from the live limiter, so after a failed reload it shows the value
            // still in force.
            sender.sendMessage("§7  Rate Limit: §fPer-IP (" + rateLimiter.getMaxPerMinute() + "/min)");
            String ecoName = economy != null ? VaultHelper.getEconomyName(economy) : "no";
            String permName = vaultPerms != null ? VaultHelper.getPermissionsName(vaultPerms) : "no";
            String chatName = vaultChat != null ? VaultHelper.getChatName(vaultChat) : "no";
            sender.sendMessage("§7  Vault: §f" + ecoName + " | Perms: " + permName + " | Chat: " + chatName);
            sender.sendMessage("§7  PAPI: §f" + (hasPAPI() ? "yes" : "no")
                + " | WG: " + (hasWorldGuard() ? "yes" : "no")
                + " | LP: " + (hasLuckPerms() ? "yes" : "no")
                + " | Oraxen: " + (hasOraxen() ? "yes" : "no")
                + " | CoreProtect: " + (hasCoreProtect() ? "yes" : "no")
                + " | Skript: " + (hasSkript() ? "yes" : "no")
                + " | Essentials: " + (hasEssentials() ? "yes" : "no")
                + " | GP: " + (hasGriefPrevention() ? "yes" : "no")
                + " | MM: " + (hasMythicMobs() ? "yes" : "no")
                + " | DiscordSRV: " + (hasDiscordSRV() ? "yes" : "no")
                + " | UNT: " + (hasUnlimitedNameTags() ? "yes" : "no"));
            return true;
        }
        // A missing or unknown subcommand falls through to this help text, and returning true
        // keeps Bukkit from also printing the usage line.
        sender.sendMessage("§6[AlvoVio] §fv" + getDescription().getVersion() + " — Commands:");
        sender.sendMessage("§7  /AlvoVio on §8— §aEnable HTTP");
        sender.sendMessage("§7  /AlvoVio off §8— §cDisable HTTP (kill switch)");
        sender.sendMessage("§7  /AlvoVio reload §8— §fReload config");
        sender.sendMessage("§7  /AlvoVio status §8— §fStatus + rate limit + hooks");
        sender.sendMessage("§7  /AlvoVio export-cert §8— §fExport SSL certificate to .pem");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; the typed prefix is lowercased and then matched,
        // so Re gives reload, and an empty argument gives all five subcommands.
        if (command.getName().equalsIgnoreCase("AlvoVio") && args.length == 1)
            return List.of("on", "off", "reload", "status", "export-cert").stream().filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        return List.of();
    }

    // ── Public Accessors ──
    public Object getEconomy() { return economy; }
    /**
     * Like getEconomy, these return the Vault services as Object, so the signatures carry no Vault
     * types; each is null when Vault is absent or its hook threw or returned null.
     */
    public Object getVaultPerms() { return vaultPerms; }
    public Object getVaultChat() { return vaultChat; }

    // ── Plugin Detection ──
    private boolean isPluginInstalled(String name) {
        // Checks only that the plugin manager knows a plugin by this exact name; whether that
        // plugin is enabled is not checked.
        return Bukkit.getPluginManager().getPlugin(name) != null;
    }

    /**
     * Records the name in activeHooks and logs the message only when the plugin is present; the
     * names passed in are the keys the has* accessors look up.
     */
    private void checkAndRegisterHook(String pluginName, String successMessage) {
        if (isPluginInstalled(pluginName)) {
            activeHooks.add(pluginName);
            getLogger().info(successMessage);
        }
    }

    /**
     * These read activeHooks, which only onEnable fills, so a reload or a plugin added later does
     * not change the answers.
     */
    public boolean hasPAPI() { return activeHooks.contains("PlaceholderAPI"); }
    public boolean hasWorldGuard() { return activeHooks.contains("WorldGuard"); }
    public boolean hasLuckPerms() { return activeHooks.contains("LuckPerms"); }
    public boolean hasOraxen() { return activeHooks.contains("Oraxen"); }
    public boolean hasCoreProtect() { return activeHooks.contains("CoreProtect"); }
    public boolean hasSkript() { return activeHooks.contains("Skript"); }
    public boolean hasEssentials() { return activeHooks.contains("Essentials"); }
    public boolean hasGriefPrevention() { return activeHooks.contains("GriefPrevention"); }
    public boolean hasMythicMobs() { return activeHooks.contains("MythicMobs"); }
    public boolean hasDiscordSRV() { return activeHooks.contains("DiscordSRV"); }
    public boolean hasUnlimitedNameTags() { return activeHooks.contains("UnlimitedNameTags"); }
    public boolean hasCitizens() { return activeHooks.contains("Citizens"); }
    public boolean hasFAWE() { return hasFAWE; }
    public boolean hasHolograms() { return activeHooks.contains("DecentHolograms"); }
    /**
     * The field is volatile and replaced by performReload, so a caller that keeps the returned
     * object keeps the old settings after a reload.
     */
    public McpConfig getMcpConfig() { return mcpConfig; }
}
