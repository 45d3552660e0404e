/*
 * Bundles the plugin, its configuration, log and chat buffers, audit log, rate limiter and server
 * root into one object that tool groups such as ServerTools receive at construction and read
 * through getters. Each field is final and set once, so tool groups sharing an instance see the
 * same objects.
 */
package com.alvovio.tools;

import com.alvovio.AuditLog;
import com.alvovio.ChatBuffer;
import com.alvovio.AlvoVioPlugin;
import com.alvovio.LogBuffer;
import com.alvovio.McpConfig;
import com.alvovio.RateLimiter;

import java.nio.file.Path;

/**
 * Shared context passed to tool groups.
 */
public class ToolContext {
    private final AlvoVioPlugin plugin;
    private final McpConfig config;
    private final LogBuffer logBuffer;
    private final ChatBuffer chatBuffer;
    private final AuditLog auditLog;
    private final RateLimiter rateLimiter;
    /**
     * ServerTools resolves server.properties against this root.
     */
    private final Path serverRoot;

    /**
     * Arguments are stored as given, without null checks, so a null surfaces only when a tool uses
     * the matching getter.
     */
    public ToolContext(AlvoVioPlugin plugin, McpConfig config, LogBuffer logBuffer,
                       ChatBuffer chatBuffer, AuditLog auditLog, RateLimiter rateLimiter, Path serverRoot) {
        this.plugin = plugin;
        this.config = config;
        this.logBuffer = logBuffer;
        this.chatBuffer = chatBuffer;
        this.auditLog = auditLog;
        this.rateLimiter = rateLimiter;
        this.serverRoot = serverRoot;
    }

    public AlvoVioPlugin getPlugin() { return plugin; }
    /**
     * ServerTools checks permissions() on this before each tool runs.
     */
    public McpConfig getConfig() { return config; }
    public LogBuffer getLogBuffer() { return logBuffer; }
    public ChatBuffer getChatBuffer() { return chatBuffer; }
    public AuditLog getAuditLog() { return auditLog; }
    public RateLimiter getRateLimiter() { return rateLimiter; }
    public Path getServerRoot() { return serverRoot; }
}
