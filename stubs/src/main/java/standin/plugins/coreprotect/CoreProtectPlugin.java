// Stand-in of the CoreProtect plug-in for AlvoVio's tests and start, not the real plug-in: logs block changes to SQLite and rolls them back.
package standin.plugins.coreprotect;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import standin.world.StandInWorld;

/**
 * Every block change in a stand-in world is queued and written by one database thread into
 * coreprotect.db (co_block, co_player, co_world, co_material_map). A replaced block gives a
 * "removed" row (action 0) for the old material and a "placed" row (action 1) for the new one.
 * Changes made by no player are logged under the name of the plug-in whose code made them.
 */
public class CoreProtectPlugin extends JavaPlugin {

    private record Change(long time, String user, String world, int x, int y, int z, String material, int action) {}

    private static final Pattern TIME_PART = Pattern.compile("(\\d+(?:\\.\\d+)?)([wdhms])");

    private final ConcurrentLinkedQueue<Change> pending = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean flushQueued = new AtomicBoolean();
    private final ThreadLocal<Boolean> restoring = ThreadLocal.withInitial(() -> false);
    private final Map<Class<?>, String> classOwners = new ConcurrentHashMap<>();
    private final Map<String, Long> ids = new HashMap<>();
    private ExecutorService db;
    private Connection conn;

    @Override
    public void onEnable() {
        db = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "CoreProtect-DB"); t.setDaemon(true); return t; });
        try {
            db.submit(() -> {
                getDataFolder().mkdirs();
                conn = DriverManager.getConnection("jdbc:sqlite:" + new File(getDataFolder(), "coreprotect.db").getAbsolutePath());
                try (Statement st = conn.createStatement()) {
                    st.execute("CREATE TABLE IF NOT EXISTS co_player (rowid INTEGER PRIMARY KEY, player TEXT UNIQUE)");
                    st.execute("CREATE TABLE IF NOT EXISTS co_world (rowid INTEGER PRIMARY KEY, world TEXT UNIQUE)");
                    st.execute("CREATE TABLE IF NOT EXISTS co_material_map (rowid INTEGER PRIMARY KEY, material TEXT UNIQUE)");
                    st.execute("CREATE TABLE IF NOT EXISTS co_block (rowid INTEGER PRIMARY KEY, time INTEGER, player_id INTEGER, wid INTEGER,"
                            + " x INTEGER, y INTEGER, z INTEGER, type_id INTEGER, action INTEGER, rolled_back INTEGER DEFAULT 0)");
                }
                return null;
            }).get();
        } catch (Exception e) {
            getLogger().severe("Could not open coreprotect.db: " + e);
            return;
        }
        StandInWorld.setBlockChangeListener(this::blockChanged);
    }

    @Override
    public void onDisable() {
        StandInWorld.setBlockChangeListener(null);
        if (db == null) return;
        db.submit(() -> { flush(); if (conn != null) conn.close(); return null; });
        db.shutdown();
        try { db.awaitTermination(10, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void blockChanged(World world, int x, int y, int z, Material from, Material to, Player actor) {
        if (restoring.get() || from == to) return;
        long now = System.currentTimeMillis() / 1000L;
        String user = actor != null ? actor.getName() : actingPlugin();
        if (from != null && from != Material.AIR) pending.add(new Change(now, user, world.getName(), x, y, z, key(from), 0));
        if (to != null && to != Material.AIR) pending.add(new Change(now, user, world.getName(), x, y, z, key(to), 1));
        if (flushQueued.compareAndSet(false, true)) {
            db.execute(() -> {
                flushQueued.set(false);
                try { flush(); } catch (SQLException e) { getLogger().warning("Could not log block changes: " + e.getMessage()); }
            });
        }
    }

    /** The plug-in whose code is nearest on the stack (by main-class package), else "#server". */
    private String actingPlugin() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s -> s
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> !c.getName().startsWith("standin.") && !c.getName().startsWith("org.bukkit.") && !c.getName().startsWith("java."))
                .findFirst().orElse(null));
        if (caller == null) return "#server";
        return classOwners.computeIfAbsent(caller, c -> {
            String best = "#server";
            int bestLength = -1;
            for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
                String pkg = p.getClass().getPackageName();
                if (c.getName().startsWith(pkg + ".") && pkg.length() > bestLength) { best = p.getName(); bestLength = pkg.length(); }
            }
            return best;
        });
    }

    private static String key(Material m) { return "minecraft:" + m.name().toLowerCase(Locale.ROOT); }

    /** Runs on the database thread only. */
    private void flush() throws SQLException {
        if (pending.isEmpty() || conn == null) return;
        conn.setAutoCommit(false);
        try (PreparedStatement ins = conn.prepareStatement(
                "INSERT INTO co_block (time, player_id, wid, x, y, z, type_id, action) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            Change c;
            while ((c = pending.poll()) != null) {
                ins.setLong(1, c.time());
                ins.setLong(2, id("co_player", "player", c.user()));
                ins.setLong(3, id("co_world", "world", c.world()));
                ins.setInt(4, c.x());
                ins.setInt(5, c.y());
                ins.setInt(6, c.z());
                ins.setLong(7, id("co_material_map", "material", c.material()));
                ins.setInt(8, c.action());
                ins.addBatch();
            }
            ins.executeBatch();
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            ids.clear();
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }
    }

    private long id(String table, String column, String value) throws SQLException {
        Long known = ids.get(table + "\0" + value);
        if (known != null) return known;
        try (PreparedStatement ins = conn.prepareStatement("INSERT OR IGNORE INTO " + table + " (" + column + ") VALUES (?)")) {
            ins.setString(1, value);
            ins.executeUpdate();
        }
        try (PreparedStatement sel = conn.prepareStatement("SELECT rowid FROM " + table + " WHERE " + column + " = ?")) {
            sel.setString(1, value);
            try (ResultSet rs = sel.executeQuery()) {
                rs.next();
                ids.put(table + "\0" + value, rs.getLong(1));
                return rs.getLong(1);
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No permission is checked here, while CoreProtect requires coreprotect.rollback for this
        // command.
        if (args.length == 0 || !args[0].equalsIgnoreCase("rollback") && !args[0].equalsIgnoreCase("rb")) {
            // Only rollback (or rb) is handled here, while CoreProtect also has lookup, restore,
            // inspect and purge.
            sender.sendMessage("[CoreProtect] Usage: co rollback t:<time> [u:<user>] [r:<radius>] [w:<world>]");
            return true;
        }
        String users = null, worldName = null, radius = null;
        long seconds = -1;
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            int colon = a.indexOf(':');
            String k = colon < 0 ? "" : a.substring(0, colon).toLowerCase(Locale.ROOT), v = colon < 0 ? a : a.substring(colon + 1);
            switch (k) {
                case "u", "user", "users", "p", "player" -> users = v;
                case "t", "time" -> seconds = parseTime(v);
                case "r", "radius" -> radius = v;
                case "w", "world" -> worldName = v;
                default -> { sender.sendMessage("[CoreProtect] Not understood: " + a); return true; }
            }
        }
        if (seconds <= 0) { sender.sendMessage("[CoreProtect] A time is needed, e.g. t:3600s or t:1h."); return true; }
        World world = null;
        if (worldName != null) {
            world = Bukkit.getWorld(worldName);
            if (world == null) { sender.sendMessage("[CoreProtect] No world named " + worldName + "."); return true; }
        }
        Location center = null;
        int r = -1;
        // With no r: this rollback has no spatial limit, even when a player runs it, while
        // CoreProtect then applies its default-radius setting.
        if (radius != null && !radius.equalsIgnoreCase("#global")) {
            if (radius.startsWith("#")) {
                world = Bukkit.getWorld(radius.substring(1));
                if (world == null) { sender.sendMessage("[CoreProtect] No world named " + radius.substring(1) + "."); return true; }
            } else {
                try { r = Integer.parseInt(radius); } catch (NumberFormatException e) { r = -2; }
                if (r < 0) { sender.sendMessage("[CoreProtect] Not a radius: " + radius); return true; }
                center = sender instanceof Player p ? p.getLocation()
                        : (world != null ? world : Bukkit.getWorlds().get(0)).getSpawnLocation();
                world = center.getWorld();
            }
        }
        String describe = (users != null ? "u:" + users : "all users") + " t:" + seconds + "s";
        try {
            int changed = rollback(users, System.currentTimeMillis() / 1000L - seconds, world, center, r);
            sender.sendMessage("[CoreProtect] Rollback of " + describe + " done.");
            sender.sendMessage("[CoreProtect] " + changed + " block(s) changed.");
        } catch (Exception e) {
            sender.sendMessage("[CoreProtect] Rollback failed: " + e.getMessage());
        }
        return true;
    }

    /** "3600s", "1h", "1h30m", "2.5d". -1 when not understood. */
    private static long parseTime(String v) {
        Matcher m = TIME_PART.matcher(v.toLowerCase(Locale.ROOT));
        double total = 0;
        int end = 0;
        while (m.find() && m.start() == end) {
            double n = Double.parseDouble(m.group(1));
            total += n * switch (m.group(2)) { case "w" -> 604800; case "d" -> 86400; case "h" -> 3600; case "m" -> 60; default -> 1; };
            end = m.end();
        }
        return end == v.length() && end > 0 ? (long) total : -1;
    }

    private record Row(long rowid, String world, int x, int y, int z, String material, int action) {}

    /** Puts each position back as it was before its first change in range; returns how many blocks changed. */
    private int rollback(String users, long since, World world, Location center, int r) throws Exception {
        Future<List<Row>> query = db.submit(() -> {
            flush();
            StringBuilder sql = new StringBuilder("SELECT cb.rowid, cw.world, cb.x, cb.y, cb.z, cm.material, cb.action FROM co_block cb"
                    + " JOIN co_player cp ON cb.player_id = cp.rowid JOIN co_world cw ON cb.wid = cw.rowid"
                    + " JOIN co_material_map cm ON cb.type_id = cm.rowid WHERE cb.rolled_back = 0 AND cb.time >= ?");
            List<String> names = users == null ? List.of() : List.of(users.split(","));
            if (!names.isEmpty()) sql.append(" AND cp.player COLLATE NOCASE IN (").append("?,".repeat(names.size() - 1)).append("?)");
            if (world != null) sql.append(" AND cw.world = ?");
            sql.append(" ORDER BY cb.rowid");
            try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                int i = 1;
                ps.setLong(i++, since);
                for (String n : names) ps.setString(i++, n);
                if (world != null) ps.setString(i, world.getName());
                List<Row> rows = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) rows.add(new Row(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getString(6), rs.getInt(7)));
                }
                return rows;
            }
        });
        Map<String, Row> first = new LinkedHashMap<>();
        List<Long> done = new ArrayList<>();
        for (Row row : query.get(30, TimeUnit.SECONDS)) {
            if (center != null && (Math.abs(row.x() - center.getBlockX()) > r || Math.abs(row.z() - center.getBlockZ()) > r)) continue;
            first.putIfAbsent(row.world() + "/" + row.x() + "/" + row.y() + "/" + row.z(), row);
            done.add(row.rowid());
        }
        int changed = 0;
        restoring.set(true);
        try {
            for (Row row : first.values()) {
                World w = Bukkit.getWorld(row.world());
                if (w == null) continue;
                Material before = row.action() == 0 ? Material.valueOf(row.material().substring(row.material().indexOf(':') + 1).toUpperCase(Locale.ROOT)) : Material.AIR;
                var block = w.getBlockAt(row.x(), row.y(), row.z());
                // Only the material is put back, while CoreProtect's rows also hold block data, so
                // its rollbacks restore states such as facing that are lost here.
                if (block.getType() != before) { block.setType(before); changed++; }
            }
        } finally {
            restoring.set(false);
        }
        db.submit(() -> {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE co_block SET rolled_back = 1 WHERE rowid = ?")) {
                conn.setAutoCommit(false);
                for (long id : done) { ps.setLong(1, id); ps.addBatch(); }
                ps.executeBatch();
                conn.commit();
            } finally {
                conn.setAutoCommit(true);
            }
            return null;
        }).get(30, TimeUnit.SECONDS);
        return changed;
    }
}
