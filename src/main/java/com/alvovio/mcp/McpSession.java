/*
 * Holds the state of one MCP session: its identifier, creation time, protocol version, client info
 * and whether initialization has finished. The mutable fields are volatile so handler threads and
 * the cleanup thread see each other's writes, and lastAccessAt, refreshed by touch, drives idle
 * expiry.
 */
package com.alvovio.mcp;

import com.google.gson.JsonElement;

import java.time.Instant;

public class McpSession {
    private final String sessionId;
    private final Instant createdAt;
    private volatile Instant lastAccessAt;
    private volatile boolean initialized;
    private volatile String protocolVersion;
    private volatile JsonElement clientInfo;

    public McpSession(String sessionId, String protocolVersion, JsonElement clientInfo) {
        this.sessionId = sessionId;
        this.protocolVersion = protocolVersion;
        this.clientInfo = clientInfo;
        this.createdAt = Instant.now();
        this.lastAccessAt = this.createdAt;
        this.initialized = false;
    }

    public String getSessionId() { return sessionId; }
    public Instant getCreatedAt() { return createdAt; }
    public Instant getLastAccessAt() { return lastAccessAt; }
    public boolean isInitialized() { return initialized; }
    public String getProtocolVersion() { return protocolVersion; }
    public JsonElement getClientInfo() { return clientInfo; }

    public void touch() {
        this.lastAccessAt = Instant.now();
    }

    public void markInitialized() {
        this.initialized = true;
        touch();
    }

    /**
     * Compares whole seconds and needs strictly more than the timeout: with 1800, a session idle
     * 1800 seconds is kept and one idle 1801 is idle.
     */
    public boolean isIdle(long timeoutSeconds) {
        return Instant.now().getEpochSecond() - lastAccessAt.getEpochSecond() > timeoutSeconds;
    }
}
