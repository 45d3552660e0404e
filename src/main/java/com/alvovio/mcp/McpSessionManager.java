/*
 * Keeps live MCP sessions in a concurrent map keyed by random UUID strings, creating, looking up
 * and dropping them on request. A daemon thread removes sessions idle longer than the timeout
 * every five minutes, starting five minutes after construction, until shutdown stops it. When the
 * count reaches the cap, create first evicts the session created earliest.
 */
package com.alvovio.mcp;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class McpSessionManager {
    public static final long DEFAULT_SESSION_TIMEOUT_SECONDS = 30 * 60;
    public static final int DEFAULT_MAX_SESSIONS = 10_000;
    private static final long CLEANUP_INTERVAL_SECONDS = 300;

    private final Map<String, McpSession> sessions = new ConcurrentHashMap<>();
    private final long sessionTimeoutSeconds;
    private final int maxSessions;
    private final ScheduledExecutorService cleanupExecutor;

    public McpSessionManager() {
        this(DEFAULT_SESSION_TIMEOUT_SECONDS, DEFAULT_MAX_SESSIONS);
    }

    public McpSessionManager(long sessionTimeoutSeconds, int maxSessions) {
        this.sessionTimeoutSeconds = sessionTimeoutSeconds;
        this.maxSessions = maxSessions;
        cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "McpSession-Cleanup");
            t.setDaemon(true);
            return t;
        });
        cleanupExecutor.scheduleAtFixedRate(this::cleanup, CLEANUP_INTERVAL_SECONDS, CLEANUP_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public McpSession create(String protocolVersion, JsonElement clientInfo) {
        // With the default cap of 10000, creating the 10001st session first evicts the
        // earliest-created one, however recently it was used.
        if (sessions.size() >= maxSessions) {
            evictOldest();
        }
        McpSession session = new McpSession(UUID.randomUUID().toString(), protocolVersion, clientInfo);
        sessions.put(session.getSessionId(), session);
        return session;
    }

    /**
     * A successful lookup counts as activity and pushes back idle expiry.
     */
    public McpSession get(String sessionId) {
        McpSession s = sessions.get(sessionId);
        if (s != null) s.touch();
        return s;
    }

    public void touch(String sessionId) {
        McpSession s = sessions.get(sessionId);
        if (s != null) s.touch();
    }

    public void remove(String sessionId) {
        sessions.remove(sessionId);
    }

    public int size() {
        return sessions.size();
    }

    public void shutdown() {
        cleanupExecutor.shutdownNow();
    }

    private void cleanup() {
        // removeIf on the values view deletes the matching map entries in place.
        sessions.values().removeIf(s -> s.isIdle(sessionTimeoutSeconds));
    }

    private void evictOldest() {
        // Scans every session for the smallest createdAt, so eviction takes time linear in the
        // session count.
        sessions.values().stream()
            .min((a, b) -> a.getCreatedAt().compareTo(b.getCreatedAt()))
            .ifPresent(s -> sessions.remove(s.getSessionId()));
    }
}
