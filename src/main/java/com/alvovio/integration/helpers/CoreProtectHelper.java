/*
 * Reads block-change history straight from CoreProtect's SQLite database and triggers rollbacks
 * through its console command. The two lookup methods build a parameterised query, open a fresh
 * connection through getConnection for each call, and turn each row into one line with the
 * relative time from formatTime. performRollback never touches the database; it assembles a "co
 * rollback" command from cleaned arguments and dispatches it as the console. Every public method
 * catches all exceptions and reports them in the returned string rather than throwing.
 */
package com.alvovio.integration.helpers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * CoreProtect rollback and lookup helpers.
 * Failures are reported in the returned message.
 */
public class CoreProtectHelper {

    /**
     * Opens a new connection to coreprotect.db inside the plugin's data folder on every call;
     * callers close it through try-with-resources. A missing plugin or database file throws, which
     * the callers turn into an error message.
     */
    private static Connection getConnection() throws Exception {
        // Best-effort SQLite JDBC driver load
        try { Class.forName("org.sqlite.JDBC"); } catch (ClassNotFoundException ignored) {}

        Plugin coreProtect = Bukkit.getPluginManager().getPlugin("CoreProtect");
        if (coreProtect == null) throw new IllegalStateException("CoreProtect not installed");

        File db = new File(coreProtect.getDataFolder(), "coreprotect.db");
        if (!db.exists()) throw new IllegalStateException("CoreProtect database not found at " + db.getAbsolutePath());

        return DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
    }

    public static void shutdown() {
        // No pooled connections to close - connections are created on demand
        // via try-with-resources.
    }

    public static String lookupBlock(String world, int x, int y, int z, int timeSeconds) {
        try {
            // Converts the window into an epoch-seconds cutoff; with the clock at 10000 seconds
            // and timeSeconds 3600, rows with time 6400 or later are kept. Zero or negative means
            // no time filter.
            long since = timeSeconds > 0 ? (System.currentTimeMillis() / 1000L) - timeSeconds : 0;
            StringBuilder sql = new StringBuilder(
                    "SELECT cp.player, cm.material, cb.time, " +
                            "CASE cb.action WHEN 0 THEN 'removed' ELSE 'placed' END AS action, " +
                            "cb.x, cb.y, cb.z " +
                            "FROM co_block cb " +
                            "JOIN co_player cp ON cb.player_id = cp.rowid " +
                            "JOIN co_material_map cm ON cb.type_id = cm.rowid " +
                            "WHERE cb.x = ? AND cb.y = ? AND cb.z = ? " +
                            "AND cb.wid = (SELECT rowid FROM co_world WHERE world = ?) ");
            // The time placeholder exists only when timeSeconds is positive, so the setLong for
            // parameter 5 below has to use the same condition or the parameter count would not
            // match.
            if (timeSeconds > 0) sql.append("AND cb.time >= ? ");
            // Newest changes come first and at most 50 are returned.
            sql.append("ORDER BY cb.time DESC LIMIT 50");

            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                ps.setInt(1, x);
                ps.setInt(2, y);
                ps.setInt(3, z);
                // The world name is resolved to its row ID by the subquery, so an unknown world
                // simply yields no rows.
                ps.setString(4, world);
                if (timeSeconds > 0) ps.setLong(5, since);

                try (ResultSet rs = ps.executeQuery()) {
                    List<String> lines = new ArrayList<>();
                    while (rs.next()) {
                        lines.add(rs.getString("player") + " " + rs.getString("action") + " "
                                + rs.getString("material") + " at " + rs.getInt("x") + "," + rs.getInt("y") + "," + rs.getInt("z")
                                + " (" + formatTime(rs.getLong("time")) + ")");
                    }
                    if (lines.isEmpty()) return "No changes found at " + x + "," + y + "," + z + " in '" + world + "'";
                    return "Lookup results for " + x + "," + y + "," + z + " (" + lines.size() + "):\n" + String.join("\n", lines);
                }
            }
        } catch (Exception e) {
            // Any failure, from a missing plugin to a SQL error, comes back as text rather than an
            // exception.
            return "CoreProtect error: " + e.getMessage();
        }
    }

    public static String lookupPlayer(String player, int timeSeconds) {
        try {
            long since = timeSeconds > 0 ? (System.currentTimeMillis() / 1000L) - timeSeconds : 0;
            StringBuilder sql = new StringBuilder(
                    "SELECT cw.world, cm.material, cb.time, " +
                            "CASE cb.action WHEN 0 THEN 'removed' ELSE 'placed' END AS action, " +
                            "cb.x, cb.y, cb.z " +
                            "FROM co_block cb " +
                            "JOIN co_player cp ON cb.player_id = cp.rowid " +
                            "JOIN co_world cw ON cb.wid = cw.rowid " +
                            "JOIN co_material_map cm ON cb.type_id = cm.rowid " +
                            "WHERE cp.player = ? ");
            // As in lookupBlock, the optional time filter shifts the parameter count, here to a
            // second placeholder.
            if (timeSeconds > 0) sql.append("AND cb.time >= ? ");
            // Up to 100 changes across all worlds, newest first.
            sql.append("ORDER BY cb.time DESC LIMIT 100");

            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                // Matches the stored player name exactly.
                ps.setString(1, player);
                if (timeSeconds > 0) ps.setLong(2, since);

                try (ResultSet rs = ps.executeQuery()) {
                    List<String> lines = new ArrayList<>();
                    while (rs.next()) {
                        lines.add(rs.getString("action") + " " + rs.getString("material")
                                + " at " + rs.getInt("x") + "," + rs.getInt("y") + "," + rs.getInt("z")
                                + " in " + rs.getString("world") + " (" + formatTime(rs.getLong("time")) + ")");
                    }
                    if (lines.isEmpty()) return "No changes found for player '" + player + "'";
                    return "Lookup results for '" + player + "' (" + lines.size() + "):\n" + String.join("\n", lines);
                }
            }
        } catch (Exception e) {
            return "CoreProtect error: " + e.getMessage();
        }
    }

    public static String performRollback(String player, int timeSeconds, String radius, String world) {
        try {
            // Only a non-empty player name is validated; an invalid one throws, which is caught
            // below and reported as a failed rollback.
            if (player != null && !player.isEmpty()) {
                player = sanitizePlayerName(player);
            }
            // Keep radius and world as single command arguments
            if (radius != null) radius = radius.replaceAll("[\\s;]+", "");
            // Removing whitespace and semicolons keeps each value as one command token, so a world
            // "my world" becomes w:myworld.
            if (world != null) world = world.replaceAll("[\\s;]+", "");
            String cmd = "co rollback";
            if (player != null && !player.isEmpty()) cmd += " u:" + player;
            // For player Steve, 600 seconds and radius 10 the command becomes "co rollback u:Steve
            // t:600s r:10".
            if (timeSeconds > 0) cmd += " t:" + timeSeconds + "s";
            if (radius != null && !radius.isEmpty()) cmd += " r:" + radius;
            if (world != null && !world.isEmpty()) cmd += " w:" + world;
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            // The rollback runs inside CoreProtect, so this message confirms only that the command
            // was dispatched.
            return "Executed: /" + cmd + " (check console for results)";
        } catch (Exception e) {
            return "Rollback failed: " + e.getMessage();
        }
    }

    /**
     * Uses integer division on the age in seconds; 7300 seconds gives "2h ago" and 200000 gives
     * "2d ago".
     */
    private static String formatTime(long unix) {
        long diff = (System.currentTimeMillis() / 1000L) - unix;
        if (diff < 60) return diff + "s ago";
        if (diff < 3600) return (diff / 60) + "m ago";
        if (diff < 86400) return (diff / 3600) + "h ago";
        return (diff / 86400) + "d ago";
    }

    private static String sanitizePlayerName(String name) {
        // The blank check runs before stripping, so a name made only of stripped characters is
        // rejected later by the format check instead.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Player name cannot be null or blank.");
        }
        // Strip newlines, carriage returns, tabs, and semicolons
        String stripped = name.replaceAll("[\\n\\r\\t;]+", "").trim();
        // Validate Minecraft player name format (3-16 alphanumeric + underscore)
        if (!stripped.matches("^[a-zA-Z0-9_]{3,16}$")) {
            throw new IllegalArgumentException("Invalid player name '" + stripped + "'. " +
                    "Must be 3-16 alphanumeric characters or underscores.");
        }
        // The returned name has passed the 3 to 16 character letters, digits and underscore check;
        // for example "Ste;ve" becomes "Steve", while "ab" throws.
        return stripped;
    }
}
