/*
 * Aggregates per-tool call counts, error counts and total latency, plus global totals, for
 * reporting. Each finished call goes through `record`. `getSummary` reads the counters into a JSON
 * object, and `reset` zeroes them. Each counter is atomic on its own but the counters are not
 * updated together, so a summary taken during concurrent `record` calls may briefly show requests
 * counted whose latency or error is not yet added.
 */
package com.alvovio;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects per-tool metrics: call counts, error counts, and cumulative latency.
 * Thread-safe via ConcurrentHashMap + AtomicLong.
 */
public class MetricsCollector {
    /**
     * Three independent counters per tool name. They are only ever incremented until `reset`
     * discards the whole map.
     */
    private static class ToolMetrics {
        final AtomicLong requests = new AtomicLong(0);
        final AtomicLong errors = new AtomicLong(0);
        final AtomicLong totalLatencyMs = new AtomicLong(0);
    }

    /**
     * Entries are created lazily by `record`, so `getSummary` lists only tools called at least
     * once since the last reset.
     */
    private final Map<String, ToolMetrics> metrics = new ConcurrentHashMap<>();
    private final AtomicLong totalRequests = new AtomicLong(0);
    private final AtomicLong totalErrors = new AtomicLong(0);
    /**
     * Set once at construction. `reset` does not touch it, so uptime keeps counting across resets.
     */
    private final long startTime = System.currentTimeMillis();

    /** Record a completed tool call. */
    public void record(String toolName, long latencyMs, boolean success) {
        // `computeIfAbsent` ensures concurrent first calls for the same tool share one
        // `ToolMetrics` instead of losing counts to a replaced entry.
        ToolMetrics m = metrics.computeIfAbsent(toolName, k -> new ToolMetrics());
        m.requests.incrementAndGet();
        m.totalLatencyMs.addAndGet(latencyMs);
        totalRequests.incrementAndGet();
        if (!success) {
            m.errors.incrementAndGet();
            totalErrors.incrementAndGet();
        }
    }

    /** Build a JSON summary of all tool metrics. */
    public JsonObject getSummary() {
        JsonObject root = new JsonObject();
        // Integer division truncates, e.g. 1999 ms of uptime reports 0 seconds.
        root.addProperty("uptimeSeconds", (System.currentTimeMillis() - startTime) / 1000);
        root.addProperty("totalRequests", totalRequests.get());
        root.addProperty("totalErrors", totalErrors.get());

        JsonArray tools = new JsonArray();
        for (var entry : metrics.entrySet()) {
            ToolMetrics m = entry.getValue();
            long req = m.requests.get();
            long err = m.errors.get();
            long lat = m.totalLatencyMs.get();
            JsonObject t = new JsonObject();
            t.addProperty("tool", entry.getKey());
            t.addProperty("requests", req);
            t.addProperty("errors", err);
            // The average is rounded to the nearest millisecond, e.g. 250 ms over 3 calls gives
            // 83. Tools with zero requests report 0.
            t.addProperty("avgLatencyMs", req > 0 ? Math.round((double) lat / req) : 0);
            // The rate is a rounded whole percentage, e.g. 1 error in 3 calls gives 33.
            t.addProperty("errorRatePct", req > 0 ? Math.round(((double) err / req) * 100) : 0);
            tools.add(t);
        }
        root.add("tools", tools);
        return root;
    }

    /** Reset all metrics. */
    public void reset() {
        metrics.clear();
        totalRequests.set(0);
        totalErrors.set(0);
    }
}
