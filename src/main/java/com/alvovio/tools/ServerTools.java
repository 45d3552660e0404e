package com.alvovio.tools;

import com.alvovio.SchedulerHelper;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Server admin-level MCP tools: performance monitoring, console commands, scheduled tasks,
 * log reading, plugin listing, server lifecycle, and server.properties.
 *
 * <p>It covers observability (server info, plugins, logs, performance), command execution
 * (with allow-list/block-list enforcement), scheduling (delayed commands), difficulty and
 * world border, and server lifecycle (stop, restart, reload) with confirmation gates.</p>
 *
 * <h3>Security invariants</h3>
 * <ol>
 *   <li>All reads/writes are permission-gated via {@code ctx.getConfig().permissions().has(...)}.</li>
 *   <li>The command block-list/allow-list is enforced in {@link #runCommand(String)} before dispatch.</li>
 *   <li>Confirm-gated operations (stop, restart, reload) require {@code confirm: true}.</li>
 *   <li>{@code runCommand} dispatches on the Bukkit main thread with a 60-second {@code get()} timeout.</li>
 *   <li>{@link #readLogs(int)} uses {@link java.io.RandomAccessFile} fallback for locked log files.</li>
 * </ol>
 *
 * @see com.alvovio.AlvoVioPlugin
 * @see com.alvovio.McpConfig
 */
public class ServerTools extends BaseTools {

    public ServerTools(ToolContext ctx) { super(ctx); }

    /**
     * Returns server status: version, player count, TPS, memory usage, plugin count.
     *
     * @return formatted server info string
     */
    public String serverInfo() {
        // Every public method starts with a permission check that throws IllegalStateException
        // before any server state is read or changed.
        if (!ctx.getConfig().permissions().has("observability.server-info"))
            throw new IllegalStateException("Disabled.");
        Runtime rt = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder();
        // Memory figures use integer division by 1048576 (1 MiB), so 1.9 MiB shows as 1MB. "used"
        // is allocated heap minus free heap, not the max.
        sb.append("time=").append(Instant.now()).append('\n')
                .append("name=").append(Bukkit.getName()).append('\n')
                .append("version=").append(Bukkit.getVersion()).append('\n')
                .append("bukkit=").append(Bukkit.getBukkitVersion()).append('\n')
                .append("online=").append(Bukkit.getOnlinePlayers().size()).append('/').append(Bukkit.getMaxPlayers()).append('\n')
                .append("tps=").append(fmtTps(Bukkit.getTPS())).append('\n')
                .append("memory_used=").append((rt.totalMemory() - rt.freeMemory()) / 1048576).append("MB\n")
                .append("memory_max=").append(rt.maxMemory() / 1048576).append("MB\n")
                .append("worlds=").append(Bukkit.getWorlds().size()).append('\n')
                .append("plugins=").append(Bukkit.getPluginManager().getPlugins().length).append('\n')
                .append("vault=").append(ctx.getPlugin().getEconomy() != null).append('\n')
                .append("papi=").append(ctx.getPlugin().hasPAPI());
        return sb.toString();
    }

    /**
     * Returns a sorted list of all installed plugins with version and enabled status.
     *
     * @return newline-separated plugin list
     */
    public String listPlugins() {
        if (!ctx.getConfig().permissions().has("observability.see-plugins"))
            throw new IllegalStateException("Disabled.");
        // Sorting is case-insensitive, so names order the same whatever their capitalisation.
        return Stream.of(Bukkit.getPluginManager().getPlugins())
                .sorted(Comparator.comparing(Plugin::getName, String.CASE_INSENSITIVE_ORDER))
                .map(p -> p.getName() + " v" + p.getDescription().getVersion() + " [" + (p.isEnabled() ? "on" : "off") + "]")
                .collect(Collectors.joining("\n"));
    }

    /**
     * Executes a console command via Bukkit.dispatchCommand() on the main thread.
     * Enforces block-list and allow-list before dispatch.
     *
     * <p>The {@code Bukkit.dispatchCommand} return value is completed on the main thread; any
     * console output produced by the dispatched command is logged server-side and discoverable
     * via the {@code read_console} and {@code read_logs} MCP tools.</p>
     *
     * @param command the console command to dispatch
     * @return dispatch result, or an error message if scheduling or waiting fails
     * @throws Exception if disabled, empty, block-listed or not allow-listed
     */
    public String runCommand(String command) throws Exception {
        if (!ctx.getConfig().permissions().has("commands.run"))
            throw new IllegalStateException("Commands disabled.");
        // A null command throws NullPointerException here. Trimming means the checks and the
        // dispatch both see the command without outer whitespace.
        String cmd = command.trim();
        if (cmd.isEmpty()) throw new IllegalArgumentException("Command required.");
        // The block-list is checked before the allow-list, so a blocked command is rejected even
        // if an allow pattern matches it. The message names only its first word.
        if (ctx.getConfig().isCommandBlacklisted(cmd))
            throw new IllegalStateException("Command blacklisted: " + cmd.split("\\s+")[0]);
        // Locale.ROOT keeps lowercasing independent of the server locale. "stop" and "stop <args>"
        // are caught, but "stopwatch" is not.
        if (!ctx.getConfig().permissions().has("commands.stop-command-allowed") &&
                (cmd.equalsIgnoreCase("stop") || cmd.toLowerCase(Locale.ROOT).startsWith("stop ")))
            throw new IllegalStateException("stop blocked.");
        // An empty allow-list denies every command rather than allowing all.
        if (ctx.getConfig().commandAllowList().isEmpty())
            throw new IllegalStateException("Command allow-list is empty. No commands can run via MCP. Set commands.allow-list in config.yml.");
        boolean allowed = false;
        // matches() requires a pattern to cover the whole trimmed command. A pattern that fits
        // only a prefix does not admit longer commands.
        for (Pattern p : ctx.getConfig().commandAllowList()) {
            if (p.matcher(cmd).matches()) { allowed = true; break; }
        }
        if (!allowed)
            throw new IllegalStateException("Command rejected by allow-list.");
        // The dispatch is handed to SchedulerHelper, and this future carries its result back to
        // the waiting caller.
        java.util.concurrent.CompletableFuture<Boolean> f = new java.util.concurrent.CompletableFuture<>();
        try {
            SchedulerHelper.runTask(ctx.getPlugin(), () -> {
                try {
                    f.complete(Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
                } catch (Exception e) {
                    // Completing with false when dispatch throws lets the caller return at once
                    // instead of waiting out the 60 s.
                    f.complete(false);
                    ctx.getPlugin().getLogger().warning("[runCommand] '" + cmd + "' threw: " + e);
                }
            });
        } catch (Exception e) {
            // A failure to schedule the task is returned as text, not thrown.
            return "Error dispatching '" + cmd + "': " + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : "");
        }
        try {
            // ok is the boolean from dispatchCommand, or false if it threw. The command's output
            // is not captured here.
            return "Dispatched: " + cmd + " (ok=" + f.get(60, java.util.concurrent.TimeUnit.SECONDS) + ")";
        } catch (Exception e) {
            // Any exception with a null message gets the timeout wording.
            return "Error dispatching '" + cmd + "': " + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : " (timed out after 60s)");
        }
    }

    /**
     * Returns the latest entries from the in-memory log buffer.
     *
     * @param lines the number of lines to return
     * @return buffered log lines separated by newlines
     */
    public String readConsole(int lines) {
        if (!ctx.getConfig().permissions().has("observability.read-console"))
            throw new IllegalStateException("Disabled.");
        return String.join("\n", ctx.getLogBuffer().latest(lines));
    }

    /**
     * Reads the latest log file from the server directory using NIO.
     *
     * @param lines the number of lines to read from the end
     * @return latest log lines
     * @throws IOException if the log file cannot be read
     */
    public String readLogs(int lines) throws IOException {
        if (!ctx.getConfig().permissions().has("observability.read-logs"))
            throw new IllegalStateException("Disabled.");
        Path log = resolvePath("logs/latest.log");
        // A missing log file is an ordinary reply, not an exception.
        if (!Files.exists(log)) return "not found.";
        long len = Files.size(log);
        // Returning early on an empty file keeps the fallback from reading a zero-length file.
        if (len == 0) return "";
        try {
            List<String> allLines = Files.readAllLines(log, StandardCharsets.UTF_8);
            if (allLines.isEmpty()) return "";
            int totalLines = allLines.size();
            // Asking for more lines than the file has returns the whole file. For example, with 50
            // lines and lines=100, start is 0.
            int start = Math.max(0, totalLines - lines);
            return String.join("\n", allLines.subList(start, totalLines));
        } catch (java.nio.file.FileSystemException e) {
            // File is locked: read only the tail bytes directly, never more than the file holds
            int estimate = (int) Math.min(len, Math.max(8192, lines * 200));
            try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(log.toFile(), "r")) {
                // estimate never exceeds len, so the seek offset is never negative.
                raf.seek(len - estimate);
                byte[] buf = new byte[estimate];
                raf.readFully(buf);
                String tail = new String(buf, StandardCharsets.UTF_8);
                // Limit -1 keeps trailing empty strings, so a file ending in a newline yields an
                // empty last element that counts as a line.
                String[] parts = tail.split("\n", -1);
                // When the read starts mid-file, the first element is a partial line, possibly
                // with a split UTF-8 character, and is dropped. When the whole file was read, it
                // is kept.
                int skipStart = (estimate < len) ? 1 : 0;
                int avail = parts.length - skipStart;
                // This keeps the last lines elements. For example, 30 parts with skipStart=1 and
                // lines=10 give avail=29 and skip=19, so output starts at index 20.
                int skip = Math.max(0, avail - lines);
                StringBuilder sb = new StringBuilder();
                for (int i = skipStart + skip; i < parts.length; i++) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(parts[i]);
                }
                return sb.toString();
            }
        }
    }

    /**
     * Returns server performance metrics: TPS, memory, CPUs, players and per-world chunk/entity counts.
     *
     * @return performance report string
     */
    public String serverPerformance() {
        if (!ctx.getConfig().permissions().has("observability.server-performance"))
            throw new IllegalStateException("Disabled.");
        Runtime rt = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder("=== Performance ===\n");
        sb.append("TPS: ").append(fmtTps(Bukkit.getTPS())).append('\n')
                .append("Mem: ").append((rt.totalMemory() - rt.freeMemory()) / 1048576).append("/")
                .append(rt.maxMemory() / 1048576).append("MB\n")
                .append("CPUs: ").append(rt.availableProcessors()).append('\n')
                .append("Players: ").append(Bukkit.getOnlinePlayers().size()).append('/').append(Bukkit.getMaxPlayers()).append('\n');
        // Chunk and entity counts are read on the main thread.
        sb.append(runOnMain(() -> {
            StringBuilder ws = new StringBuilder();
            for (World w : Bukkit.getWorlds()) {
                ws.append("World '").append(w.getName()).append("': chunks=").append(w.getChunkCount())
                        .append(" entities=").append(w.getEntities().size()).append('\n');
            }
            return ws;
        }));
        return sb.toString();
    }

    /**
     * Controls the Spark profiler via Bukkit.dispatchCommand().
     *
     * @param action "start", "stop", "info", or "health"
     * @return result message (for stop, check console for report URL)
     */
    public String sparkProfiler(String action) throws Exception {
        if (!ctx.getConfig().permissions().has("spark.profiler"))
            throw new IllegalStateException("Disabled.");
        // A missing spark plugin is reported as text, not thrown.
        if (Bukkit.getPluginManager().getPlugin("spark") == null)
            return "Spark profiler plugin is not installed on this server.";
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        // The returned text only confirms the dispatch. Spark writes its own output to the
        // console, where read_console can show it.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                switch (action.toLowerCase()) {
                    case "start":
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "spark profiler start");
                        f.complete("Spark profiler started. Use 'spark_profiler' with action='stop' later to get the report link.");
                        break;
                    case "stop":
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "spark profiler stop");
                        f.complete("Spark profiler stopped. Check the server console (using read_console tool) for the URL to view the report.");
                        break;
                    case "info":
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "spark info");
                        f.complete("Spark info requested. Check the server console (using read_console tool) for the output.");
                        break;
                    case "health":
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "spark health");
                        f.complete("Spark health report requested. Check the server console (using read_console tool) for the output.");
                        break;
                    default:
                        f.complete("Invalid action: " + action + ". Use start, stop, info, or health.");
                }
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        // If the task has not completed the future within 30 s, TimeoutException propagates to the
        // caller.
        return f.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Reloads the entire Bukkit server. Requires confirm: true.
     *
     * @param confirm must be true
     * @return confirmation message
     */
    public String reloadServer(boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("server.reload"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "reload_server");
        // The reload disables this plugin and its HTTP server, so it runs 2 ticks later, after
        // this method has returned its reply.
        SchedulerHelper.runTaskLater(ctx.getPlugin(), Bukkit::reload, 2L);
        return "Reload scheduled.";
    }

    /**
     * Sets the server difficulty on all worlds.
     *
     * @param difficulty PEACEFUL, EASY, NORMAL, or HARD
     */
    public String setDifficulty(String difficulty) {
        if (!ctx.getConfig().permissions().has("worlds.gamerules"))
            throw new IllegalStateException("Disabled.");
        try {
            // An unknown name makes valueOf throw IllegalArgumentException, which is answered
            // below with the list of valid values.
            Difficulty diff = Difficulty.valueOf(difficulty.toUpperCase());
            java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
            SchedulerHelper.runTask(ctx.getPlugin(), () -> {
                try {
                    for (World w : Bukkit.getWorlds()) w.setDifficulty(diff);
                    f.complete("Set difficulty to " + diff.name() + " on all worlds.");
                } catch (Exception e) { f.completeExceptionally(e); }
            });
            // Exceptions from the task arrive wrapped in ExecutionException. They therefore fall
            // to the generic handler, not the unknown-difficulty reply.
            return f.get(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (IllegalArgumentException e) {
            return "Unknown difficulty: " + difficulty + ". Use: PEACEFUL, EASY, NORMAL, HARD";
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Sets the world border size and center on a specific world.
     *
     * @param worldName the world name
     * @param centerX   center X coordinate
     * @param centerZ   center Z coordinate
     * @param size      border diameter (radius*2)
     * @param damage    damage per second outside border (0 = no change)
     * @param warningDistance blocks from border to start warning (0 = no change)
     * @param warningTime seconds border moves to cross warning region (0 = no change)
     */
    public String setWorldBorder(String worldName, double centerX, double centerZ,
                                  double size, int damage, int warningDistance, int warningTime) {
        if (!ctx.getConfig().permissions().has("worlds.gamerules"))
            throw new IllegalStateException("Disabled.");
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // The world lookup and all border changes happen inside the scheduled task.
                World w = resolveWorld(worldName);
                if (w == null) { f.complete("World not found: " + worldName); return; }
                org.bukkit.WorldBorder border = w.getWorldBorder();
                // The center is always applied. Size, damage and warnings change only when greater
                // than 0, so 0 or a negative value keeps the current setting. The reply still
                // echoes the requested size.
                border.setCenter(centerX, centerZ);
                if (size > 0) border.setSize(size);
                if (damage > 0) border.setDamageAmount(damage);
                if (warningDistance > 0) border.setWarningDistance(warningDistance);
                if (warningTime > 0) border.setWarningTime(warningTime);
                f.complete("World border set: center=" + centerX + "," + centerZ +
                        " size=" + size + " on " + w.getName());
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        try { return f.get(30, java.util.concurrent.TimeUnit.SECONDS); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Resets the world border to its defaults on the given world.
     */
    public String resetWorldBorder(String worldName) {
        if (!ctx.getConfig().permissions().has("worlds.gamerules"))
            throw new IllegalStateException("Disabled.");
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = resolveWorld(worldName);
                if (w == null) { f.complete("World not found."); return; }
                org.bukkit.WorldBorder border = w.getWorldBorder();
                border.reset();
                f.complete("World border reset on " + w.getName());
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        try { return f.get(30, java.util.concurrent.TimeUnit.SECONDS); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Returns the current world border settings.
     */
    public String getWorldBorder(String worldName) {
        // Reading the border uses server.get-world-border, a separate permission from
        // worlds.gamerules, which the setters use.
        if (!ctx.getConfig().permissions().has("server.get-world-border"))
            throw new IllegalStateException("Disabled.");
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = resolveWorld(worldName);
                if (w == null) { f.complete("World not found."); return; }
                org.bukkit.WorldBorder border = w.getWorldBorder();
                f.complete("world=" + w.getName() +
                        "\ncenter=" + border.getCenter().getX() + "," + border.getCenter().getZ() +
                        "\nsize=" + border.getSize() +
                        "\ndamage=" + border.getDamageAmount() +
                        "\nwarning_distance=" + border.getWarningDistance() +
                        "\nwarning_time=" + border.getWarningTime());
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        try { return f.get(30, java.util.concurrent.TimeUnit.SECONDS); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Schedules a reload of the AlvoVio plugin itself.
     * Requires confirm: true.
     *
     * @param confirm must be true
     */
    public String reloadPlugin(boolean confirm) {
        if (!ctx.getConfig().permissions().has("server.reload"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "reload_plugin");
        // The reload runs 2 ticks later (0.1 s at 20 TPS), after this method has already returned
        // its reply.
        SchedulerHelper.runTaskLater(ctx.getPlugin(), () -> ctx.getPlugin().performReload(), 2L);
        return "Reload scheduled.";
    }

    /**
     * Issues the 'restart' command. Requires confirm: true.
     *
     * @param confirm must be true
     * @return confirmation message
     */
    public String restartServer(boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("server.restart"))
            throw new IllegalStateException("Disabled.");
        // The restart command is dispatched directly, without the block-list or allow-list. Only
        // server.restart and confirm gate it.
        requireConfirm(confirm, "restart");
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "restart");
                f.complete("Restarting.");
            } catch (Exception e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Shuts down the server. Requires confirm: true.
     *
     * @param confirm must be true
     * @return confirmation message
     */
    public String stopServer(boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("server.stop"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "stop");
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        // The future is completed only if Bukkit.shutdown() returns.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { Bukkit.shutdown(); f.complete("Shutting down."); });
        return f.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Returns the contents of server.properties with keys sorted alphabetically.
     * Read-only. No write method exists.
     *
     * @return key=value pairs, sorted alphabetically
     */
    public String readServerProperties() throws IOException {
        if (!ctx.getConfig().permissions().has("server-properties.read"))
            throw new IllegalStateException("Disabled.");
        Path p = ctx.getServerRoot().resolve("server.properties");
        if (!Files.exists(p)) return "Not found.";
        Properties pr = new Properties();
        // Properties.load handles escapes and continuation lines. For a duplicate key, the last
        // value wins.
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) { pr.load(r); }
        // Keys are sorted by their string form, case-sensitively, so uppercase keys come before
        // lowercase ones.
        return pr.entrySet().stream()
                .sorted(Comparator.comparing(e -> e.getKey().toString()))
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("\n"));
    }

    /**
     * Schedules a command to run after a delay using the server scheduler.
     *
     * @param cmd the command to run (without leading slash)
     * @param delaySeconds seconds to wait, clamped to 1..3600
     * @return confirmation with delay info
     */
    public String scheduleCommand(String cmd, int delaySeconds) {
        if (!ctx.getConfig().permissions().has("schedule.enabled")) throw new IllegalStateException("Disabled.");
        // These are the same checks as runCommand, in the same order. They run only at scheduling
        // time and are not repeated when the command fires.
        String c = cmd.trim(); if (c.isEmpty()) throw new IllegalArgumentException("Required.");
        if (ctx.getConfig().isCommandBlacklisted(c)) throw new IllegalStateException("Blacklisted.");
        if (!ctx.getConfig().permissions().has("commands.stop-command-allowed") &&
                (c.equalsIgnoreCase("stop") || c.toLowerCase(Locale.ROOT).startsWith("stop ")))
            throw new IllegalStateException("stop blocked.");
        if (ctx.getConfig().commandAllowList().isEmpty())
            throw new IllegalStateException("Command allow-list is empty. No commands can run via MCP. Set commands.allow-list in config.yml.");
        boolean allowed = false;
        for (Pattern p : ctx.getConfig().commandAllowList()) {
            if (p.matcher(c).matches()) { allowed = true; break; }
        }
        if (!allowed)
            throw new IllegalStateException("Command rejected by allow-list.");
        // Worked example: delaySeconds=0 becomes 1 s (20 ticks), and delaySeconds=5000 becomes 3600 s (72000 ticks).
        int delay = Math.max(1, Math.min(delaySeconds, 3600));
        // The delay assumes 20 ticks per second, so server lag stretches the real wait. The
        // dispatch result is discarded.
        SchedulerHelper.runTaskLater(ctx.getPlugin(), () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), c), delay * 20L);
        // The reply reports the clamped delay, not the requested one.
        return "Scheduled '" + c + "' in " + delay + "s";
    }
}
