/*
 * Decides whether a client may make a request, using per-client state held in concurrent maps.
 * allowRequest applies a fixed 60-second window and refuses every call once recordError has
 * counted enough consecutive errors; recordSuccess resets that count. allowToolRequest checks only
 * tools that have a ToolRateLimit, using a per-client window of cooldownSeconds and a cooldown
 * once the limit is passed. A daemon thread drops idle entries hourly.
 */
package com.alvovio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 三层限流：
 * <ul>
 *   <li>全局限流 — 每个客户端每分钟请求数限制。</li>
 *   <li>工具级限流 — 通过 {@link ToolRateLimit} 设置，在冷却窗口期内每个 <em>客户端</em>
 *       每个 <em>工具</em> 可调用次数有限。</li>
 *   <li>连续错误自动禁用。</li>
 * </ul>
 */
public class RateLimiter {

    /**
     * 单工具限流配置。{@code maxPerMinute} 与 {@code cooldownSeconds} 构成一个窗口：
     * 每个客户端有 {@code cooldownSeconds} 秒时间调用该工具 {@code maxPerMinute} 次。
     *
     * <p>示例: {@code new ToolRateLimit(1, 1)} → 每秒最多1次。
     * {@code new ToolRateLimit(3, 60)} → 每分钟最多3次。</p>
     */
    public static record ToolRateLimit(int maxPerMinute, int cooldownSeconds) {
        /**
         * Both values are raised to at least 1, so the window is never zero milliseconds and at
         * least one call per window passes; for example, (0, -5) becomes (1, 1).
         */
        public ToolRateLimit {
            maxPerMinute = Math.max(1, maxPerMinute);
            cooldownSeconds = Math.max(1, cooldownSeconds);
        }
    }

    private final int maxPerMinute;
    private final int autoOffAfterErrors;
    private final ScheduledExecutorService cleanupExecutor;

    /** 全局限流：每客户端每分钟请求数。 */
    private static class ClientStats {
        final AtomicInteger requestCount = new AtomicInteger(0);
        final AtomicLong windowStart = new AtomicLong(System.currentTimeMillis());
        final AtomicLong lastAccess = new AtomicLong(System.currentTimeMillis());
        final AtomicInteger consecutiveErrors = new AtomicInteger(0);
        volatile boolean autoDisabled = false;
    }

    /** 单工具限流：每客户端窗口 + 冷却状态。 */
    private static class ToolClientStats {
        final AtomicInteger requestCount = new AtomicInteger(0);
        final AtomicLong windowStart = new AtomicLong(System.currentTimeMillis());
        final AtomicLong lastAttempt = new AtomicLong(0);
        /** 冷却结束时间 — 0 表示无活跃冷却。 */
        final AtomicLong cooldownUntil = new AtomicLong(0);
    }

    private final ConcurrentHashMap<String, ClientStats> clients = new ConcurrentHashMap<>();

    /** 工具名 → 限流配置。不在此表中的工具不限流。 */
    private final ConcurrentHashMap<String, ToolRateLimit> toolLimits = new ConcurrentHashMap<>();

    /** 嵌套Map: 工具名 → (客户端ID → 统计数据)。 */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, ToolClientStats>> toolClientStats = new ConcurrentHashMap<>();

    public RateLimiter(int maxPerMinute, int autoOffAfterErrors, java.util.Map<String, ToolRateLimit> toolLimits) {
        this.maxPerMinute = Math.max(1, maxPerMinute);
        // A threshold of zero or less becomes Integer.MAX_VALUE, which in practice turns
        // auto-disabling off.
        this.autoOffAfterErrors = autoOffAfterErrors > 0 ? autoOffAfterErrors : Integer.MAX_VALUE;
        // The thread is a daemon so the cleanup schedule does not keep the JVM running. Both tasks
        // first run one hour after construction, then hourly.
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "AlvoVio-RateLimiter-Cleanup");
            t.setDaemon(true);
            return t;
        });
        cleanupExecutor.scheduleAtFixedRate(this::cleanupStaleEntries, 1, 1, TimeUnit.HOURS);
        cleanupExecutor.scheduleAtFixedRate(this::cleanupToolStats, 1, 1, TimeUnit.HOURS);
        // Entries are copied into the internal map, so later changes to the caller's map have no
        // effect.
        if (toolLimits != null) this.toolLimits.putAll(toolLimits);
    }

    /** 替换所有单工具限流配置。 */
    public void setToolLimits(java.util.Map<String, ToolRateLimit> limits) {
        // Counts and cooldowns already in toolClientStats are kept; a tool dropped here simply
        // stops being checked.
        toolLimits.clear();
        if (limits != null) toolLimits.putAll(limits);
    }

    /** 获取某工具的限流配置，若无则返回 {@code null}。 */
    public ToolRateLimit getToolRateLimit(String toolName) {
        return toolLimits.get(toolName);
    }

    public boolean hasToolLimit(String toolName) {
        return toolLimits.containsKey(toolName);
    }

    /**
     * Creates the entry on first use and refreshes lastAccess, which cleanupStaleEntries uses to
     * decide removal. Every call through here therefore keeps the client alive.
     */
    private ClientStats getStats(String clientId) {
        ClientStats stats = clients.computeIfAbsent(clientId, k -> new ClientStats());
        stats.lastAccess.set(System.currentTimeMillis());
        return stats;
    }

    /**
     * 检查 <em>clientId</em> 是否可调用 <em>toolName</em>。
     * <ul>
     *   <li>若该工具无配置限流，立即返回 ALLOWED。</li>
     *   <li>若 {@code toolName} 有 {@link ToolRateLimit} 配置，则检查该客户端在当前窗口内的调用次数。
     *       窗口长度 = 该工具的 {@code cooldownSeconds}。</li>
     * </ul>
     *
     * @return 允许/拒绝结果及可读提示
     */
    public RateLimitResult allowToolRequest(String clientId, String toolName) {
        ToolRateLimit limit = toolLimits.get(toolName);
        if (limit == null) {
            return RateLimitResult.ALLOWED;
        }
        long now = System.currentTimeMillis();
        long cooldownMs = limit.cooldownSeconds() * 1000L;
        ConcurrentHashMap<String, ToolClientStats> toolStats = toolClientStats.computeIfAbsent(toolName, k -> new ConcurrentHashMap<>());
        ToolClientStats stats = toolStats.computeIfAbsent(clientId, k -> new ToolClientStats());
        // Set before the lock and even for refused calls, so a client that keeps retrying is not
        // removed by cleanupToolStats.
        stats.lastAttempt.set(now);
        // The lock makes the cooldown check, window reset and increment one step for this client
        // and tool, so two concurrent calls cannot both take the last slot.
        synchronized (stats) {
            // Check cooldown
            long cooldownUntil = stats.cooldownUntil.get();
            if (now < cooldownUntil) {
                // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2.
                long remainingSeconds = (cooldownUntil - now + 999) / 1000;
                return new RateLimitResult(false,
                    "Rate limited: " + toolName + " can only be used once every "
                    + limit.cooldownSeconds() + " seconds. Please wait " + remainingSeconds + " seconds.");
            }
            // Reset window if expired
            if (now - stats.windowStart.get() > cooldownMs) {
                stats.windowStart.set(now);
                stats.requestCount.set(0);
            }
            int count = stats.requestCount.incrementAndGet();
            // With ToolRateLimit(3, 60), the first three calls in a window pass. The fourth is
            // refused and sets cooldownUntil to 60 seconds after itself, and the check above
            // refuses later calls until then.
            if (count > limit.maxPerMinute()) {
                stats.cooldownUntil.set(now + cooldownMs);
                return new RateLimitResult(false,
                    "Rate limited: " + toolName + " can only be used " + limit.maxPerMinute()
                    + " time(s) every " + limit.cooldownSeconds() + " seconds.");
            }
        }
        return RateLimitResult.ALLOWED;
    }

    /** 若客户端允许再发一次请求则返回 {@code true}（全局限流）。 */
    public boolean allowRequest(String clientId) {
        ClientStats stats = getStats(clientId);
        // A disabled client is refused before any counting; only resetAll clears the flag.
        if (stats.autoDisabled) return false;
        long now = System.currentTimeMillis();
        synchronized (stats) {
            // The window is fixed, not sliding: it restarts once more than 60 000 ms have passed
            // since windowStart.
            if (now - stats.windowStart.get() > 60_000L) {
                stats.windowStart.set(now);
                stats.requestCount.set(0);
            }
            return stats.requestCount.incrementAndGet() <= maxPerMinute;
        }
    }

    /** 记录一次成功请求，重置连续错误计数。 */
    public void recordSuccess(String clientId) {
        getStats(clientId).consecutiveErrors.set(0);
    }

    /** 连续错误达到阈值时返回 true。 */
    public boolean recordError(String clientId) {
        ClientStats stats = getStats(clientId);
        // Errors are counted per client, not per tool. With a threshold of 3, the third
        // consecutive error sets autoDisabled and returns true. Later errors also return true
        // until recordSuccess or resetAll resets the count.
        int errors = stats.consecutiveErrors.incrementAndGet();
        if (errors >= autoOffAfterErrors) {
            stats.autoDisabled = true;
            return true;
        }
        return false;
    }

    public boolean isAutoDisabled(String clientId) {
        // Reads the map directly instead of using getStats, so it neither creates an entry nor
        // refreshes lastAccess; an unknown client reports false.
        ClientStats stats = clients.get(clientId);
        return stats != null && stats.autoDisabled;
    }

    /** 重置所有客户端的自动禁用状态与计数，并清空工具统计。 */
    public void resetAll() {
        long now = System.currentTimeMillis();
        for (ClientStats stats : clients.values()) {
            synchronized (stats) {
                stats.autoDisabled = false;
                stats.consecutiveErrors.set(0);
                stats.requestCount.set(0);
                stats.windowStart.set(now);
            }
        }
        // Drops every tool window and active cooldown at once.
        toolClientStats.clear();
    }

    private void cleanupStaleEntries() {
        long now = System.currentTimeMillis();
        long ttl = 3_600_000L; // 1 hour
        clients.entrySet().removeIf(entry -> {
            ClientStats stats = entry.getValue();
            // Disabled clients are never removed, so idle time alone cannot lift a disable.
            return !stats.autoDisabled && now - stats.lastAccess.get() > ttl;
        });
    }

    /** 清理已久未访问的工具-客户端统计条目，防止内存泄漏。 */
    private void cleanupToolStats() {
        long now = System.currentTimeMillis();
        long ttl = 3_600_000L; // 1 hour

        for (ConcurrentHashMap<String, ToolClientStats> toolStats : toolClientStats.values()) {
            toolStats.entrySet().removeIf(entry -> {
                ToolClientStats stats = entry.getValue();
                // Entries with no attempt for more than an hour are removed, whatever their
                // cooldown state.
                if (now - stats.lastAttempt.get() > ttl) {
                    return true;
                }
                // 窗口开始超过 1 小时后清除冷却标记
                if (stats.cooldownUntil.get() > 0 && now - stats.windowStart.get() > ttl) {
                    stats.cooldownUntil.set(0);
                }
                return false;
            });
        }
        // 移除空的工具映射
        toolClientStats.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    public void shutdown() {
        // Only stops cleanup; the maps and check methods stay usable.
        cleanupExecutor.shutdownNow();
    }

    public int getMaxPerMinute() { return maxPerMinute; }

    /** 工具限流检查结果。 */
    public static record RateLimitResult(boolean allowed, String message) {
        /**
         * A shared instance with a null message, returned for every allowed tool call.
         */
        public static final RateLimitResult ALLOWED = new RateLimitResult(true, null);
    }
}
