/*
 * Reads CoreProtect's SQLite log directly over JDBC for block and player lookups, and runs
 * rollbacks through the CoreProtect console command. Both lookups share one cached connection from
 * getConnection. Each builds a parameterised query whose optional time filter adds one extra
 * placeholder, and formats rows with formatTime. Every public method catches all exceptions and
 * reports them in the returned text instead of throwing.
 */
package com.alvovio;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

public class CoreProtectHelper {

    /**
     * The single connection shared by both lookups; only getConnection assigns it, and it does so
     * while holding the class lock.
     */
    private static Connection conn;

    private static synchronized Connection getConnection() throws Exception {
        // Opens the connection lazily and reopens it once the previous one has been closed.
        if (conn == null || conn.isClosed()) {
            // A missing driver class is ignored here; if no registered driver accepts the URL,
            // getConnection fails and the lookup reports that as an error.
            try { Class.forName("org.sqlite.JDBC"); } catch (ClassNotFoundException ignored) {}
            File db = new File(Bukkit.getPluginManager().getPlugin("CoreProtect").getDataFolder(), "coreprotect.db");
            // A missing database file throws, and the calling lookup turns that into a
            // "CoreProtect error: ..." reply.
            if (!db.exists()) throw new IllegalStateException("CoreProtect database not found at " + db.getAbsolutePath());
            conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        }
        return conn;
    }

    public static String lookupBlock(String world, int x, int y, int z, int timeSeconds) {
        try {
            // Cutoff in Unix seconds: with the clock at 10000 and timeSeconds 3600, since is 6400,
            // and only rows with time 6400 or later match. A zero or negative timeSeconds means no
            // time filter.
            long since = timeSeconds > 0 ? System.currentTimeMillis() / 1000 - timeSeconds : 0;
            // Action 0 is shown as "removed" and any other value as "placed"; the world name is
            // resolved to its row id by the subquery.
            StringBuilder sql = new StringBuilder("SELECT cp.player, cm.material, cb.time, CASE cb.action WHEN 0 THEN 'removed' ELSE 'placed' END AS action, cb.x, cb.y, cb.z FROM co_block cb JOIN co_player cp ON cb.player_id = cp.rowid JOIN co_material_map cm ON cb.type_id = cm.rowid WHERE cb.x = ? AND cb.y = ? AND cb.z = ? AND cb.wid = (SELECT rowid FROM co_world WHERE world = ?) ");
            // The clause is appended only when it will be bound as parameter 5 below, so the
            // placeholder and the setLong call must change together.
            if (timeSeconds > 0) sql.append("AND cb.time >= ? ");
            // Newest changes first, at most 50 rows.
            sql.append("ORDER BY cb.time DESC LIMIT 50");
            try (PreparedStatement ps = getConnection().prepareStatement(sql.toString())) {
                ps.setInt(1, x); ps.setInt(2, y); ps.setInt(3, z); ps.setString(4, world);
                if (timeSeconds > 0) ps.setLong(5, since);
                try (ResultSet rs = ps.executeQuery()) {
                    List<String> lines = new ArrayList<>();
                    while (rs.next()) {
                        lines.add(rs.getString("player") + " " + rs.getString("action") + " " + rs.getString("material") + " at " + rs.getInt("x") + "," + rs.getInt("y") + "," + rs.getInt("z") + " (" + formatTime(rs.getLong("time")) + ")");
                    }
                    if (lines.isEmpty()) return "No changes found at " + x + "," + y + "," + z + " in '" + world + "'";
                    return "Lookup results for " + x + "," + y + "," + z + " (" + lines.size() + "):\n" + String.join("\n", lines);
                }
            }
        } catch (Exception e) { return "CoreProtect error: " + e.getMessage(); }
    }

    public static String lookupPlayer(String player, int timeSeconds) {
        try {
            long since = timeSeconds > 0 ? System.currentTimeMillis() / 1000 - timeSeconds : 0;
            // Unlike the block lookup, this joins co_world to print each row's world and filters
            // on an exact player name, returning up to 100 newest rows.
            StringBuilder sql = new StringBuilder("SELECT cw.world, cm.material, cb.time, CASE cb.action WHEN 0 THEN 'removed' ELSE 'placed' END AS action, cb.x, cb.y, cb.z FROM co_block cb JOIN co_player cp ON cb.player_id = cp.rowid JOIN co_world cw ON cb.wid = cw.rowid JOIN co_material_map cm ON cb.type_id = cm.rowid WHERE cp.player = ? ");
            if (timeSeconds > 0) sql.append("AND cb.time >= ? ");
            sql.append("ORDER BY cb.time DESC LIMIT 100");
            try (PreparedStatement ps = getConnection().prepareStatement(sql.toString())) {
                ps.setString(1, player);
                if (timeSeconds > 0) ps.setLong(2, since);
                try (ResultSet rs = ps.executeQuery()) {
                    List<String> lines = new ArrayList<>();
                    while (rs.next()) {
                        lines.add(rs.getString("action") + " " + rs.getString("material") + " at " + rs.getInt("x") + "," + rs.getInt("y") + "," + rs.getInt("z") + " in " + rs.getString("world") + " (" + formatTime(rs.getLong("time")) + ")");
                    }
                    if (lines.isEmpty()) return "No changes found for player '" + player + "'";
                    return "Lookup results for '" + player + "' (" + lines.size() + "):\n" + String.join("\n", lines);
                }
            }
        } catch (Exception e) { return "CoreProtect error: " + e.getMessage(); }
    }

    public static String performRollback(String player, int timeSeconds, String radius, String world) {
        try {
            String cmd = "co rollback";
            // Each filter is added only when set; player "builder1", 600 seconds and radius "10"
            // give "co rollback u:builder1 t:600s r:10". An exception from commandArgument becomes
            // a "Rollback failed" reply before anything is dispatched.
            if (player != null && !player.isEmpty()) cmd += " u:" + commandArgument("player", player);
            if (timeSeconds > 0) cmd += " t:" + timeSeconds + "s";
            if (radius != null && !radius.isEmpty()) cmd += " r:" + commandArgument("radius", radius);
            if (world != null && !world.isEmpty()) cmd += " w:" + commandArgument("world", world);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            // The command runs on the console and its outcome is not captured; the reply only
            // echoes what was sent.
            return "Executed: /" + cmd + " (check console for results)";
        } catch (Exception e) { return "Rollback failed: " + e.getMessage(); }
    }

    /**
     * Throws for any value containing whitespace or a control character, such as "my world",
     * naming the argument in the message; any other value is returned as is.
     */
    private static String commandArgument(String name, String value) {
        if (value.matches(".*[\\s\\p{Cntrl}].*")) {
            throw new IllegalArgumentException(name + " must be a single word: " + value);
        }
        return value;
    }

    private static String formatTime(long unix) {
        // Age in whole seconds, bucketed with truncating division: 59 gives "59s ago", 90 gives
        // "1m ago", 7200 gives "2h ago" and 90000 gives "1d ago". A future timestamp gives a
        // negative count in the seconds branch.
        long diff = System.currentTimeMillis() / 1000 - unix;
        if (diff < 60) return diff + "s ago";
        if (diff < 3600) return (diff / 60) + "m ago";
        if (diff < 86400) return (diff / 3600) + "h ago";
        return (diff / 86400) + "d ago";
    }
}
