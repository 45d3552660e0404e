/*
 * Exposes server operations on worlds, entities, blocks, scoreboards, teams, warps, boss bars,
 * resource packs, lightning and explosions as methods that each return a reply string. Every
 * public method except cleanupBossBars first checks a named permission in the context's config and
 * throws IllegalStateException when it is off. World work then goes either through the inherited
 * runOnWorld, runOnRegion and runOnPlayer helpers, or into a task scheduled with SchedulerHelper
 * while the caller blocks on a CompletableFuture for 30 or 60 seconds. Block scans build their
 * replies as Gson JSON. Warps persist in warps.yml under warpsLock, and created boss bars are kept
 * in activeBossBars so later calls can hide them.
 */
package com.alvovio.tools;

import com.alvovio.SchedulerHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** World/environment/entity/scoreboard/team/warp/bossbar/resourcepack/explosion tools. */
public class WorldTools extends BaseTools {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Hands the context to BaseTools. ctx then supplies the config permissions, the plugin and the
     * server root used by every method here.
     */
    public WorldTools(ToolContext ctx) { super(ctx); }

    // ==================== ENTITIES ====================

    public String listEntities(String wn, String tf, String pn, int rad) throws Exception {
        // The reply is a header with the world name and the filtered entity total, followed by one
        // TYPE: count line per type. The permission check runs before any lookup, so a disabled
        // tool throws instead of returning text.
        if (!ctx.getConfig().permissions().has("entities.list")) throw new IllegalStateException("Disabled.");
        World w;
        Player nearbyPlayer = null;
        // World choice: an explicit world name wins through Bukkit.getWorld. Otherwise a named
        // online player's world is used, and otherwise resolveWorld. near is set only in the
        // player branch, so the radius filter is ignored whenever wn is given or the player is
        // offline.
        if (wn != null && !wn.isEmpty()) {
            w = Bukkit.getWorld(wn);
        } else if (pn != null && !pn.isEmpty()) {
            nearbyPlayer = Bukkit.getPlayerExact(pn);
            w = nearbyPlayer != null ? nearbyPlayer.getWorld() : resolveWorld(wn);
        } else {
            w = resolveWorld(wn);
        }
        if (w == null) return "World not found";
        EntityType ft = null;
        if (tf != null && !tf.isEmpty()) {
            // Type names are upper-cased before valueOf, so "zombie" finds ZOMBIE. An unknown name
            // returns a reply rather than throwing.
            try { ft = EntityType.valueOf(tf.toUpperCase()); }
            catch (IllegalArgumentException e) { return "Unknown type: " + tf; }
        }
        // w, ft and nearbyPlayer are assigned in branches, so they are copied into final locals
        // that the lambda can capture.
        final EntityType typeFilter = ft;
        final Player near = nearbyPlayer;
        return runOnWorld(w, world -> {
            List<Entity> ents = world.getEntities();
            if (typeFilter != null) ents = ents.stream().filter(x -> x.getType() == typeFilter).collect(Collectors.toList());
            // With a radius, only the entities within it around the named player are counted.
            if (near != null && rad > 0) ents = ents.stream().filter(x -> x.getLocation().distanceSquared(near.getLocation()) <= (double) rad * rad).collect(Collectors.toList());
            // Grouping happens after both filters, so the header total and the per-type lines
            // agree.
            Map<EntityType, Long> c = ents.stream().collect(Collectors.groupingBy(Entity::getType, Collectors.counting()));
            StringBuilder sb = new StringBuilder("=== " + world.getName() + " (" + ents.size() + ") ===\n");
            // Types are sorted by count, largest first. Ties keep the order of the map that
            // groupingBy produced.
            c.entrySet().stream().sorted(Map.Entry.<EntityType, Long>comparingByValue().reversed())
                    .forEach(e -> sb.append(e.getKey().name()).append(": ").append(e.getValue()).append('\n'));
            return sb.toString();
        });
    }

    /**
     * Removes every entity of the given type from the world, processing chunk-by-chunk
     * on the owning regions. Each chunk's entities are iterated and removed on the
     * correct region thread.
     */
    public String killEntities(String wn, String tf, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("entities.kill")) throw new IllegalStateException("Disabled.");
        // Permission and confirmation are checked before the type is parsed or the world resolved.
        requireConfirm(confirm, "kill_entities");
        if (tf.isBlank()) throw new IllegalArgumentException("Type required.");
        EntityType et;
        try { et = EntityType.valueOf(tf.toUpperCase()); }
        catch (IllegalArgumentException e) { return "Unknown type"; }
        // Players are refused outright. Every other EntityType is accepted.
        if (et == EntityType.PLAYER) return "Cannot kill players.";
        World w = resolveWorld(wn);
        if (w == null) return "World not found";
        final EntityType targetType = et;
        org.bukkit.plugin.Plugin plugin = ctx.getPlugin();
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        // The outer task reads the loaded-chunk list and schedules one task per chunk. The future
        // is completed only after all of those tasks report in.
        com.alvovio.SchedulerHelper.runTask(plugin, () -> {
            try {
                org.bukkit.Chunk[] chunks = w.getLoadedChunks();
                java.util.concurrent.atomic.AtomicInteger removed = new java.util.concurrent.atomic.AtomicInteger(0);
                // remaining starts at the chunk count, and each per-chunk task decrements it. The
                // task that brings it to zero completes the future with the sum held in removed.
                // Atomic counters are used because the chunk tasks are scheduled separately and
                // may finish in any order. Example: three chunks removing 2, 0 and 5 zombies reply
                // "Removed 7 ZOMBIE".
                java.util.concurrent.atomic.AtomicInteger remaining = new java.util.concurrent.atomic.AtomicInteger(chunks.length);
                for (org.bukkit.Chunk chunk : chunks) {
                    // Block (0,0,0) of the chunk gives a location inside that chunk, which selects
                    // the region that runs this chunk's work.
                    org.bukkit.Location chunkLoc = chunk.getBlock(0, 0, 0).getLocation();
                    com.alvovio.SchedulerHelper.runTaskOnRegion(plugin, chunkLoc, () -> {
                        int n = 0;
                        for (org.bukkit.entity.Entity ent : chunk.getEntities()) {
                            // Matching is by exact type. The loop walks the array returned by
                            // getEntities, so removing an entity does not disturb the iteration.
                            if (ent.getType() == targetType) { ent.remove(); n++; }
                        }
                        removed.addAndGet(n);
                        if (remaining.decrementAndGet() == 0) f.complete("Removed " + removed.get() + " " + targetType.name());
                    });
                }
                // With no loaded chunks, no per-chunk task exists to complete the future, so it is
                // completed here. Without this line, get would wait the full 60 seconds.
                if (chunks.length == 0) f.complete("Removed 0 " + targetType.name());
            } catch (Exception ex) { f.completeExceptionally(ex); }
        });
        // A timeout, or an exception raised while listing chunks, becomes an "Error: ..." reply. A
        // timeout does not cancel tasks already scheduled, so removals can still happen after this
        // reply is returned.
        try { return f.get(60, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception e) { return "Error: " + e.getMessage(); }
    }

    public String spawnEntity(String wn, String t, double x, double y, double z) throws Exception {
        if (!ctx.getConfig().permissions().has("entities.spawn")) throw new IllegalStateException("Disabled.");
        EntityType et;
        // The type is upper-cased and checked before the world lookup, so "cow" resolves to COW
        // and a bad type is reported even for a missing world.
        try { et = EntityType.valueOf(t.toUpperCase()); }
        catch (IllegalArgumentException e) { return "Unknown type: " + t; }
        World w = resolveWorld(wn);
        if (w == null) return "World not found";
        return runOnWorld(w, world -> {
            // The entity is placed at the exact double coordinates given. These coordinates do not
            // pass through validateCoords.
            world.spawnEntity(new Location(world, x, y, z), et);
            return "Spawned " + et.name();
        });
    }

    // ==================== TIME & WEATHER ====================

    public String getTime(String wn) throws Exception {
        if (!ctx.getConfig().permissions().has("time-weather.get-time")) throw new IllegalStateException("Disabled.");
        World w = resolveWorld(wn);
        if (w == null) return "Not found";
        return runOnWorld(w, world -> {
            long t = world.getTime();
            String ph;
            // The phase is the first threshold the time of day falls under. Below 6000 is morning,
            // 6000 to 11999 afternoon, 12000 to 12999 sunset, 13000 to 17999 night, 18000 to 22999
            // midnight, and 23000 up is dawn. Example: 12500 gives sunset.
            if (t < 6000) ph = "morning"; else if (t < 12000) ph = "afternoon";
            else if (t < 13000) ph = "sunset"; else if (t < 18000) ph = "night";
            else if (t < 23000) ph = "midnight"; else ph = "dawn";
            // day divides the full time, which keeps counting across days, by TICKS_PER_DAY using
            // integer division, so a partly finished day is not counted. Weather reads clear
            // unless a storm is active, and reads thunder only when the storm and thundering flags
            // are both set.
            return "world=" + world.getName() + "\nticks=" + t + "\nday=" + (world.getFullTime() / TICKS_PER_DAY) +
                   "\nphase=" + ph + "\nweather=" + (world.hasStorm() ? (world.isThundering() ? "thunder" : "rain") : "clear");
        });
    }

    public String setTime(String wn, String tv) throws Exception {
        if (!ctx.getConfig().permissions().has("time-weather.set-time")) throw new IllegalStateException("Disabled.");
        World w = resolveWorld(wn);
        if (w == null) return "Not found";
        long tk;
        // Presets match case-insensitively, and "day" and "noon" share 6000. Any other text must
        // parse as a long, so "18000" acts like "midnight" and "abc" returns "Invalid: abc"
        // without touching the world.
        switch (tv.toLowerCase()) {
            case "morning": tk = 1000; break; case "day": tk = 6000; break; case "noon": tk = 6000; break;
            case "sunset": tk = 12000; break; case "night": tk = 14000; break; case "midnight": tk = 18000; break; case "dawn": tk = 23000; break;
            default:
                try { tk = Long.parseLong(tv); } catch (NumberFormatException e) { return "Invalid: " + tv; }
        }
        // tk is assigned inside the switch, so it is copied to a final local for the lambda.
        long f = tk;
        return runOnWorld(w, world -> { world.setTime(f); return "Set time to " + f + " in " + world.getName(); });
    }

    public String setWeather(String wn, String wt, int dur) throws Exception {
        if (!ctx.getConfig().permissions().has("time-weather.set-weather")) throw new IllegalStateException("Disabled.");
        World w = resolveWorld(wn);
        if (w == null) return "Not found";
        // dur is in seconds and is converted to ticks at 20 per second, with a floor of one
        // second. 30 gives 600 ticks, while 0 or a negative value gives 20. The reply echoes dur
        // as it was passed.
        int dt = Math.max(1, dur) * 20;
        return runOnWorld(w, world -> {
            switch (wt.toLowerCase()) {
                // Each branch sets the storm and thunder flags together, so switching from thunder
                // to rain also clears thundering. The thunder branch also gives the thunder
                // duration the same tick count.
                case "sun": case "clear": world.setStorm(false); world.setThundering(false); world.setWeatherDuration(dt); return "Clear for " + dur + "s";
                case "rain": world.setStorm(true); world.setThundering(false); world.setWeatherDuration(dt); return "Rain for " + dur + "s";
                case "thunder": case "storm": world.setStorm(true); world.setThundering(true); world.setWeatherDuration(dt); world.setThunderDuration(dt); return "Thunder for " + dur + "s";
            }
            // Reached only for unrecognised types, when no branch has changed the world.
            return "Unknown: " + wt;
        });
    }

    public String setGamerule(String wn, String rule, String value) throws Exception {
        if (!ctx.getConfig().permissions().has("worlds.gamerules")) throw new IllegalStateException("Disabled.");
        World w = resolveWorld(wn);
        if (w == null) return "World not found";
        // The rule is matched by its game name, for example "doDaylightCycle". An unmatched name
        // returns a reply before any world task is scheduled.
        GameRule<?> gr = GameRule.getByName(rule);
        if (gr == null) return "Unknown rule: " + rule;
        return runOnWorld(w, world -> {
            @SuppressWarnings("unchecked")
            GameRule<Object> g = (GameRule<Object>) gr;
            try {
                // Boolean.parseBoolean never throws: only "true", in any case, gives true, and any
                // other text gives false. Integer.parseInt throws on text such as "3.5", and the
                // catch turns that into an "Error: ..." reply.
                if (gr.getType() == Boolean.class) world.setGameRule(g, Boolean.parseBoolean(value));
                else if (gr.getType() == Integer.class) world.setGameRule(g, Integer.parseInt(value));
                return "Set " + rule + "=" + value;
            } catch (Exception e) { return "Error: " + e.getMessage(); }
        });
    }

    // ==================== WORLD BACKUP ====================

    /**
     * Zips the world directory on an async task and waits up to 60s for the backup to complete.
     * ZIP writing runs off the main thread, completing the future when done.
     */
    public String backupWorld(String w, boolean confirm) throws IOException {
        if (!ctx.getConfig().permissions().has("worlds.backup")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "backup");
        // The requested folder is resolved against the normalized server root and normalized
        // again, so ".." segments are collapsed before the checks run.
        Path root = ctx.getServerRoot().toAbsolutePath().normalize();
        Path wp = root.resolve(w).normalize();
        // Rejects paths that leave the root (for example "../other"), the root itself (for example
        // "."), and anything that is not an existing directory. All three give the same "Not
        // found" message.
        if (!wp.startsWith(root) || wp.equals(root) || !Files.isDirectory(wp)) throw new IllegalArgumentException("Not found");
        // The path relative to the root becomes the zip's base name. "world" produces
        // backups/world_ followed by the current epoch milliseconds and .zip, under the server
        // root.
        final String worldRel = root.relativize(wp).toString();
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        com.alvovio.SchedulerHelper.runTaskAsynchronously(ctx.getPlugin(), () -> {
            try {
                Path bp = ctx.getServerRoot().resolve("backups/" + worldRel + "_" + System.currentTimeMillis() + ".zip");
                Files.createDirectories(bp.getParent());
                try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(bp))) {
                    List<Path> files;
                    // Regular files are collected and the walk stream is closed before writing
                    // begins. Directories are therefore skipped, and the zip holds no directory
                    // entries.
                    try (Stream<Path> s = Files.walk(wp)) {
                        files = s.filter(Files::isRegularFile).collect(Collectors.toList());
                    }
                    for (Path file : files) {
                        // Entry names are relative to the world folder, with backslashes turned
                        // into "/" so that Windows paths use zip separators. A file at
                        // region/r.0.0.mca inside the world keeps that name.
                        z.putNextEntry(new ZipEntry(wp.relativize(file).toString().replace('\\', '/')));
                        Files.copy(file, z);
                        z.closeEntry();
                    }
                }
                // The size is read after try-with-resources has closed the stream, so it covers
                // the finished archive.
                f.complete("Backup: " + bp + " (" + Files.size(bp) + "b)");
            } catch (Exception ex) { f.completeExceptionally(ex); }
        });
        // Any failure, or a wait longer than 60 seconds, is rethrown as IOException. A timed-out
        // backup task keeps running and may still finish the file later.
        try { return f.get(60, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception e) { throw new IOException("Backup failed: " + e.getMessage(), e); }
    }

    // ==================== PLAYER TELEPORT ====================

    /** Teleports a player to specific world coordinates, optionally in another world. */
    public String teleportPlayer(String pn, String w, double x, double y, double z) throws Exception {
        if (!ctx.getConfig().permissions().has("worlds.teleport-player")) throw new IllegalStateException("Disabled.");
        // The sanitized name is used both for the online check and for runOnPlayer, so both steps
        // resolve the same player.
        String safeName = sanitizePlayerName(pn);
        Player p = Bukkit.getPlayerExact(safeName);
        if (p == null) return "Not found";
        // A null or empty world name keeps the player's current world. A named world that is not
        // loaded throws IllegalArgumentException, whereas a missing player only returns "Not
        // found".
        World targetWorld = (w != null && !w.isEmpty()) ? Bukkit.getWorld(w) : p.getWorld();
        if (targetWorld == null) throw new IllegalArgumentException("World not found: " + w);
        Location target = new Location(targetWorld, x, y, z);
        return runOnPlayer(safeName, player -> {
            player.teleport(target);
            // The reply rounds each axis to one decimal, so 10.25 shows as 10.3, while the
            // teleport uses the exact value.
            return "Teleported " + player.getName() + " to " + String.format("%.1f,%.1f,%.1f", x, y, z);
        });
    }

    // ==================== BLOCK OPERATIONS ====================

    public String getBlock(String wn, int x, int y, int z) throws Exception {
        if (!ctx.getConfig().permissions().has("blocks.get")) throw new IllegalStateException("Disabled.");
        // Coordinates are validated before the world lookup, so out-of-range input fails even when
        // the world is unknown.
        validateCoords(x, y, z);
        World w = resolveWorld(wn);
        if (w == null) return "Not found";
        Location loc = new Location(w, x, y, z);
        return runOnRegion(loc, () -> {
            Block b = w.getBlockAt(x, y, z);
            // The reply gives type, world, position, biome and light level, one key=value pair per
            // line.
            return "block=" + b.getType().name() + "\nworld=" + w.getName() + "\npos=" + x + "," + y + "," + z + "\nbiome=" + b.getBiome().name() + "\nlight=" + b.getLightLevel();
        });
    }

    public String setBlock(String wn, int x, int y, int z, String mn, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("blocks.set")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "set_block");
        validateCoords(x, y, z);
        // matchMaterial accepts names such as "stone" or "minecraft:stone". isBlock rejects
        // materials that exist only as items, such as DIAMOND, so setType only ever receives block
        // materials.
        org.bukkit.Material m = org.bukkit.Material.matchMaterial(mn);
        if (m == null || !m.isBlock()) return "Invalid material";
        World w = resolveWorld(wn);
        if (w == null) return "Not found";
        org.bukkit.Location loc = new org.bukkit.Location(w, x, y, z);
        return runOnRegion(loc, () -> {
            w.getBlockAt(x, y, z).setType(m);
            return "Set " + m.name() + " at " + x + "," + y + "," + z;
        });
    }

    /** Validates a cuboid scan region. Throws if volume > 100k blocks. */
    private void validateScanRegion(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Corners may be given in any order. Taking the min and max on each axis gives the
        // inclusive box, and the scan methods repeat the same normalization on their own.
        int fx = Math.min(x1, x2), tx = Math.max(x1, x2);
        int fy = Math.min(y1, y2), ty = Math.max(y1, y2);
        int fz = Math.min(z1, z2), tz = Math.max(z1, z2);
        // Both normalized corners pass through validateCoords, so every block in the box lies
        // inside the range it enforces.
        validateCoords(fx, fy, fz);
        validateCoords(tx, ty, tz);
        // Each axis length is inclusive, hence the +1, and the product is computed in long so that
        // large spans cannot wrap around int. Example: (0,0,0) to (9,9,9) is 10 * 10 * 10 = 1000
        // blocks. Anything over MAX_SCAN_VOLUME is rejected.
        long v = (long) (tx - fx + 1) * (ty - fy + 1) * (tz - fz + 1);
        if (v > MAX_SCAN_VOLUME) throw new IllegalArgumentException("Scan volume " + v + " exceeds max 100000 blocks");
    }

    /** Top-N (Material, count) pairs as a JSON array, sorted by count descending. */
    private JsonArray topBlocksArray(Map<Material, Integer> counts, int topN) {
        JsonArray arr = new JsonArray();
        // The sort is stable, so materials with equal counts keep the map's order; for the
        // LinkedHashMaps built here, that is the order in which they were first seen. Each element
        // is a {block, count} object, and fewer than topN are returned when the map is smaller.
        counts.entrySet().stream().sorted(Map.Entry.<Material, Integer>comparingByValue().reversed()).limit(topN).forEach(e -> {
            JsonObject o = new JsonObject();
            o.addProperty("block", e.getKey().name());
            o.addProperty("count", e.getValue());
            arr.add(o);
        });
        return arr;
    }

    /** Scans a small area and returns a block distribution summary, optionally with capped non-air block positions. */
    public String scanRegion(String wn, int x1, int y1, int z1, int x2, int y2, int z2, int limit, boolean full) throws Exception {
        if (!ctx.getConfig().permissions().has("blocks.get")) throw new IllegalStateException("Disabled.");
        validateScanRegion(x1, y1, z1, x2, y2, z2);
        // cap bounds how many non-air positions the full listing may hold. Zero or a negative
        // limit means 500, anything above 5000 becomes 5000, and 3 stays 3. The outer max keeps
        // cap at least 1.
        int cap = Math.max(1, Math.min(limit <= 0 ? 500 : limit, 5000));
        int fx = Math.min(x1, x2), tx = Math.max(x1, x2);
        int fy = Math.min(y1, y2), ty = Math.max(y1, y2);
        int fz = Math.min(z1, z2), tz = Math.max(z1, z2);
        final String wname = wn == null ? "" : wn;
        java.util.concurrent.CompletableFuture<String> fut = new java.util.concurrent.CompletableFuture<>();
        try {
            // The whole scan runs in one scheduled task while the caller blocks on fut. Errors
            // inside the task complete fut with an "Error: ..." string rather than exceptionally,
            // so get returns text.
            com.alvovio.SchedulerHelper.runTask(ctx.getPlugin(), () -> {
                try {
                    World w = resolveWorld(wname);
                    // counts and distribution receive identical merges. distribution feeds the
                    // summary and uniqueBlockTypes, while counts supplies the air total for the
                    // truncation test.
                    Map<Material, Integer> counts = new java.util.LinkedHashMap<>();
                    Map<Material, Integer> distribution = new java.util.LinkedHashMap<>();
                    JsonArray blocksArr = new JsonArray();
                    int total = 0;
                    for (int x = fx; x <= tx; x++)
                        for (int y = fy; y <= ty; y++)
                            for (int z = fz; z <= tz; z++) {
                                Material m = w.getBlockAt(x, y, z).getType();
                                total++;
                                counts.merge(m, 1, Integer::sum);
                                distribution.merge(m, 1, Integer::sum);
                                // Positions are collected in x, then y, then z order until cap is
                                // reached. Only Material.AIR is left out.
                                if (full && blocksArr.size() < cap && m != Material.AIR) {
                                    JsonObject bo = new JsonObject();
                                    bo.addProperty("x", x); bo.addProperty("y", y); bo.addProperty("z", z);
                                    bo.addProperty("block", m.name());
                                    blocksArr.add(bo);
                                }
                            }
                    JsonObject out = new JsonObject();
                    out.addProperty("world", w.getName());
                    JsonObject bounds = new JsonObject();
                    bounds.addProperty("x1", fx); bounds.addProperty("y1", fy); bounds.addProperty("z1", fz);
                    bounds.addProperty("x2", tx); bounds.addProperty("y2", ty); bounds.addProperty("z2", tz);
                    out.add("bounds", bounds);
                    out.addProperty("totalBlocks", total);
                    out.addProperty("uniqueBlockTypes", distribution.size());
                    out.add("blockDistribution", topBlocksArray(distribution, 20));
                    if (full) {
                        // truncated is set when more non-air blocks exist than positions were
                        // listed. Example: 800 non-air blocks with cap 500 gives 800 > 500, so
                        // truncated is true and 500 positions are listed. The key is added only
                        // when true.
                        boolean truncated = total - counts.getOrDefault(Material.AIR, 0) > blocksArr.size();
                        if (truncated) out.addProperty("truncated", true);
                        out.add("blocks", blocksArr);
                    }
                    fut.complete(GSON.toJson(out));
                } catch (Exception ex) {
                    fut.complete("Error: " + ex.getClass().getSimpleName() + (ex.getMessage() != null ? ": " + ex.getMessage() : ""));
                }
            });
        } catch (Exception scheduleEx) {
            // Scheduling itself can throw. That case is reported here, because otherwise the
            // caller would wait on a future that no task will complete.
            return "Error: " + scheduleEx.getClass().getSimpleName() + (scheduleEx.getMessage() != null ? ": " + scheduleEx.getMessage() : " (plugin not enabled?)");
        }
        // A wait longer than 60 seconds becomes an error reply. The timed-out suffix appears when
        // the exception has no message, as with a plain timeout.
        try { return fut.get(60, java.util.concurrent.TimeUnit.SECONDS); }
        catch (Exception e) { return "Error: " + e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : " (timed out after 60s)"); }
    }

    /** Reads a vertical column of non-air blocks at one (x, z), from top to bottom. */
    public String scanColumn(String wn, int x, int z, int y1, int y2) throws Exception {
        if (!ctx.getConfig().permissions().has("blocks.get")) throw new IllegalStateException("Disabled.");
        // Only x and z need checking here. y is passed as 0 because the vertical range is clamped
        // separately below.
        validateCoords(x, 0, z);
        int lo = Math.max(MIN_Y, Math.min(y1, y2));  // clamp to the -64..320 height range
        // Example: y1 = 400 and y2 = -100 are put in order and clamped to MIN_Y..MAX_Y. When both
        // ends lie above MAX_Y, or both below MIN_Y, lo ends up above hi and the span is zero or
        // negative. The loop then never runs, and the reply has an empty blocks array.
        int hi = Math.min(MAX_Y, Math.max(y1, y2));
        long span = hi - lo + 1;
        if (span > MAX_SCAN_VOLUME) throw new IllegalArgumentException("Column height " + span + " exceeds max 100000");
        final int fy = lo, ty = hi;
        final String wname = wn == null ? "" : wn;
        java.util.concurrent.CompletableFuture<String> fut = new java.util.concurrent.CompletableFuture<>();
        try {
            com.alvovio.SchedulerHelper.runTask(ctx.getPlugin(), () -> {
                try {
                    World w = resolveWorld(wname);
                    JsonArray arr = new JsonArray();
                    // Walks down from ty, so the first array element is the highest non-air block.
                    // Air is skipped, and every other material is listed with its y.
                    for (int y = ty; y >= fy; y--) {
                        Material m = w.getBlockAt(x, y, z).getType();
                        if (m == Material.AIR) continue;
                        JsonObject bo = new JsonObject();
                        bo.addProperty("y", y);
                        bo.addProperty("block", m.name());
                        arr.add(bo);
                    }
                    JsonObject out = new JsonObject();
                    out.addProperty("world", w.getName());
                    out.addProperty("x", x); out.addProperty("z", z);
                    JsonObject yr = new JsonObject();
                    // yRange reports the clamped bounds, not the requested ones, so callers see
                    // exactly which heights were read.
                    yr.addProperty("y1", fy); yr.addProperty("y2", ty);
                    out.add("yRange", yr);
                    out.add("blocks", arr);
                    fut.complete(GSON.toJson(out));
                } catch (Exception ex) {
                    fut.complete("Error: " + ex.getClass().getSimpleName() + (ex.getMessage() != null ? ": " + ex.getMessage() : ""));
                }
            });
        } catch (Exception scheduleEx) {
            return "Error: " + scheduleEx.getClass().getSimpleName() + (scheduleEx.getMessage() != null ? ": " + scheduleEx.getMessage() : " (plugin not enabled?)");
        }
        try { return fut.get(60, java.util.concurrent.TimeUnit.SECONDS); }
        catch (Exception e) { return "Error: " + e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : " (timed out after 60s)"); }
    }

    /** Find every block of a specific material within a cuboid. Returns positions of matches (capped). */
    public String findBlocks(String wn, int x1, int y1, int z1, int x2, int y2, int z2, String blockName, int limit) throws Exception {
        if (!ctx.getConfig().permissions().has("blocks.get")) throw new IllegalStateException("Disabled.");
        validateScanRegion(x1, y1, z1, x2, y2, z2);
        // A null name is turned into empty text before matchMaterial. Any unmatched name returns
        // "Invalid material: ..." without scanning.
        Material target = Material.matchMaterial(blockName == null ? "" : blockName);
        if (target == null) return "Invalid material: " + blockName;
        // Default limit 100 with a ceiling of 1000: 0 gives 100, 50 stays 50, and 5000 becomes
        // 1000.
        int cap = Math.max(1, Math.min(limit <= 0 ? 100 : limit, 1000));
        int fx = Math.min(x1, x2), tx = Math.max(x1, x2);
        int fy = Math.min(y1, y2), ty = Math.max(y1, y2);
        int fz = Math.min(z1, z2), tz = Math.max(z1, z2);
        final String wname = wn == null ? "" : wn;
        java.util.concurrent.CompletableFuture<String> fut = new java.util.concurrent.CompletableFuture<>();
        com.alvovio.SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = resolveWorld(wname);
                JsonArray arr = new JsonArray();
                int total = 0;
                outer:
                for (int x = fx; x <= tx; x++)
                    for (int y = fy; y <= ty; y++)
                        for (int z = fz; z <= tz; z++) {
                            // Every match increments total, but only the first cap matches receive
                            // a position entry.
                            if (w.getBlockAt(x, y, z).getType() == target) {
                                total++;
                                if (arr.size() < cap) {
                                    JsonObject bo = new JsonObject();
                                    bo.addProperty("x", x); bo.addProperty("y", y); bo.addProperty("z", z);
                                    arr.add(bo);
                                    if (total > cap) break outer;
                                }
                            }
                        }
                JsonObject out = new JsonObject();
                out.addProperty("world", w.getName());
                out.addProperty("block", target.name());
                // count reports at most cap, while truncated tells whether more matches existed.
                // With 150 matches and a cap of 100, count is 100 and truncated is true.
                out.addProperty("count", Math.min(total, cap));
                out.addProperty("truncated", total > cap);
                out.add("positions", arr);
                fut.complete(GSON.toJson(out));
            } catch (Exception e) { fut.completeExceptionally(e); }
        });
        // Failures complete the future exceptionally and are not caught here. They reach the
        // caller as ExecutionException, and a wait longer than 30 seconds throws TimeoutException.
        return fut.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Count blocks of all material types in a region — quick build-progress / ore-density summary. */
    public String countBlocks(String wn, int x1, int y1, int z1, int x2, int y2, int z2) throws Exception {
        if (!ctx.getConfig().permissions().has("blocks.get")) throw new IllegalStateException("Disabled.");
        validateScanRegion(x1, y1, z1, x2, y2, z2);
        int fx = Math.min(x1, x2), tx = Math.max(x1, x2);
        int fy = Math.min(y1, y2), ty = Math.max(y1, y2);
        int fz = Math.min(z1, z2), tz = Math.max(z1, z2);
        final String wname = wn == null ? "" : wn;
        java.util.concurrent.CompletableFuture<String> fut = new java.util.concurrent.CompletableFuture<>();
        try {
            com.alvovio.SchedulerHelper.runTask(ctx.getPlugin(), () -> {
                try {
                    World w = resolveWorld(wname);
                    Map<Material, Integer> counts = new java.util.LinkedHashMap<>();
                    int air = 0, total = 0;
                    for (int x = fx; x <= tx; x++)
                        for (int y = fy; y <= ty; y++)
                            for (int z = fz; z <= tz; z++) {
                                Material m = w.getBlockAt(x, y, z).getType();
                                total++;
                                // Only Material.AIR counts as air. Every material, air included,
                                // is also merged into counts, so topBlocks can list AIR.
                                if (m == Material.AIR) air++;
                                counts.merge(m, 1, Integer::sum);
                            }
                    int nonAir = total - air;
                    double ratio = total == 0 ? 0.0 : (double) nonAir / total;
                    JsonObject out = new JsonObject();
                    out.addProperty("world", w.getName());
                    out.addProperty("totalBlocks", total);
                    out.addProperty("airBlocks", air);
                    out.addProperty("nonAirBlocks", nonAir);
                    // fillRatio is nonAir / total rounded to two decimals. 337 non-air blocks out
                    // of 1000 gives 0.337, which times 100 rounds to 34, giving 0.34. The zero
                    // check keeps the division defined.
                    out.addProperty("fillRatio", Math.round(ratio * 100.0) / 100.0);
                    out.addProperty("uniqueBlockTypes", counts.size());
                    out.add("topBlocks", topBlocksArray(counts, 20));
                    fut.complete(GSON.toJson(out));
                } catch (Exception ex) {
                    fut.complete("Error: " + ex.getClass().getSimpleName() + (ex.getMessage() != null ? ": " + ex.getMessage() : ""));
                }
            });
        } catch (Exception scheduleEx) {
            return "Error: " + scheduleEx.getClass().getSimpleName() + (scheduleEx.getMessage() != null ? ": " + scheduleEx.getMessage() : " (plugin not enabled?)");
        }
        // Same error shape as scanRegion, but with a 30-second wait.
        try { return fut.get(30, java.util.concurrent.TimeUnit.SECONDS); }
        catch (Exception e) { return "Error: " + e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : " (timed out after 30s)"); }
    }

    // ==================== SPAWN ====================

    public String getSpawn(String wn) throws Exception {
        if (!ctx.getConfig().permissions().has("spawn.get")) throw new IllegalStateException("Disabled.");
        World w = resolveWorld(wn);
        if (w == null) return "Not found";
        return runOnWorld(w, world -> {
            Location s = world.getSpawnLocation();
            return "world=" + world.getName() + "\nspawn=" + String.format("%.1f,%.1f,%.1f", s.getX(), s.getY(), s.getZ());
        });
    }

    public String setSpawn(String wn, double x, double y, double z) throws Exception {
        if (!ctx.getConfig().permissions().has("spawn.set")) throw new IllegalStateException("Disabled.");
        World w = resolveWorld(wn);
        if (w == null) return "Not found";
        // Casting truncates toward zero instead of flooring: 10.9 becomes 10 and -3.7 becomes -3.
        // Negative fractional input therefore lands one block closer to the origin than the
        // floored block.
        int ix = (int) x, iy = (int) y, iz = (int) z;
        return runOnWorld(w, world -> {
            world.setSpawnLocation(ix, iy, iz);
            return "Spawn set to " + ix + "," + iy + "," + iz;
        });
    }

    // ==================== BLOCK ENTITIES ====================

    public String readSign(String wn, int x, int y, int z) throws Exception {
        if (!ctx.getConfig().permissions().has("blocks.get")) throw new IllegalStateException("Disabled.");
        World w = resolveWorld(wn);
        if (w == null) return "Not found";
        Location loc = new Location(w, x, y, z);
        return runOnRegion(loc, () -> {
            Block b = w.getBlockAt(x, y, z);
            // The instanceof test on the block state decides whether the block holds a sign. The
            // four sign lines are joined with newlines.
            if (b.getState() instanceof org.bukkit.block.Sign) {
                org.bukkit.block.Sign s = (org.bukkit.block.Sign) b.getState();
                return String.join("\n", s.getLines());
            }
            return "Not a sign.";
        });
    }

    public String writeSign(String wn, int x, int y, int z, String l1, String l2, String l3, String l4, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("blocks.set")) throw new IllegalStateException("Disabled.");
        // Writing needs blocks.set and a confirmation, while readSign needs only blocks.get.
        requireConfirm(confirm, "write_sign");
        World w = resolveWorld(wn);
        if (w == null) return "Not found";
        Location loc = new Location(w, x, y, z);
        return runOnRegion(loc, () -> {
            Block b = w.getBlockAt(x, y, z);
            if (b.getState() instanceof org.bukkit.block.Sign) {
                org.bukkit.block.Sign s = (org.bukkit.block.Sign) b.getState();
                // All four lines are written to the state object, and update() pushes them back to
                // the block. Without that call, the world keeps the old text.
                s.setLine(0, l1); s.setLine(1, l2); s.setLine(2, l3); s.setLine(3, l4);
                s.update();
                return "Sign updated.";
            }
            return "Not a sign.";
        });
    }

    // ==================== PARTICLES ====================

    public String spawnParticles(String wn, double x, double y, double z, String particleName, int count, double dx, double dy, double dz, double speed) throws Exception {
        if (!ctx.getConfig().permissions().has("visual.particles")) throw new IllegalStateException("Disabled.");
        Particle part;
        // The name is upper-cased before valueOf, so "flame" finds FLAME. The particle is checked
        // before the world lookup.
        try { part = Particle.valueOf(particleName.toUpperCase()); } catch (IllegalArgumentException e) { return "Unknown particle: " + particleName; }
        World w = resolveWorld(wn);
        if (w == null) return "Not found";
        Location loc = new Location(w, x, y, z);
        return runOnRegion(loc, () -> {
            // count, the dx/dy/dz spread and speed are passed straight to spawnParticle with no
            // clamping. speed fills the method's extra-data argument.
            w.spawnParticle(part, x, y, z, count, dx, dy, dz, speed);
            return "Spawned " + count + " " + part.name() + " particles.";
        });
    }

    // ==================== SCOREBOARDS ====================

    public String listScoreboards() {
        if (!ctx.getConfig().permissions().has("scoreboards.list")) throw new IllegalStateException("Disabled.");
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        com.alvovio.SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Only the main scoreboard is read.
            Scoreboard b = Bukkit.getScoreboardManager().getMainScoreboard();
            Set<Objective> obs = b.getObjectives();
            if (obs.isEmpty()) { f.complete("No objectives."); return; }
            StringBuilder sb = new StringBuilder();
            for (Objective o : obs) {
                sb.append(o.getName()).append(" criteria=").append(o.getCriteria());
                DisplaySlot s = o.getDisplaySlot();
                if (s != null) sb.append(" slot=").append(s.name());
                sb.append('\n');
                // For each objective, every scoreboard entry is checked, and only entries with a
                // score set on that objective are listed, indented beneath it.
                for (String entry : b.getEntries()) {
                    Score sc = o.getScore(entry);
                    if (sc.isScoreSet()) sb.append("  ").append(entry).append(": ").append(sc.getScore()).append('\n');
                }
            }
            f.complete(sb.toString());
        });
        // A failure or a 30-second timeout becomes an "Error: ..." reply.
        try { return f.get(30, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception e) { return "Error: " + e.getMessage(); }
    }

    public String setScore(String objective, String player, int score) throws Exception {
        if (!ctx.getConfig().permissions().has("scoreboards.set-score")) throw new IllegalStateException("Disabled.");
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        com.alvovio.SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Objective o = Bukkit.getScoreboardManager().getMainScoreboard().getObjective(objective);
            if (o == null) { f.complete("Not found: " + objective); return; }
            // Scores are keyed by entry name, so the player does not need to be online.
            o.getScore(player).setScore(score);
            f.complete("Set " + player + "=" + score + " on " + objective);
        });
        // Not wrapped in a catch, so a timeout propagates to the caller as TimeoutException.
        return f.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    public String createObjective(String action, String name, String criteria, String displayName, String displaySlot) throws Exception {
        if (!ctx.getConfig().permissions().has("scoreboards.create-objective")) throw new IllegalStateException("Disabled.");
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        com.alvovio.SchedulerHelper.runTask(ctx.getPlugin(), () -> { try {
            Scoreboard b = Bukkit.getScoreboardManager().getMainScoreboard();
            // action is matched case-insensitively against "create", and "delete" or "remove". Any
            // other value completes with "Unknown: ...".
            switch (action.toLowerCase()) {
                case "create":
                    if (b.getObjective(name) != null) { f.complete("Exists: " + name); return; }
                    // An empty displayName falls back to the objective name. An existing objective
                    // was already reported above, so registration is never attempted for a
                    // duplicate.
                    Objective o = b.registerNewObjective(name, criteria, displayName.isEmpty() ? name : displayName);
                    // A slot name that is not a DisplaySlot constant is ignored, and the objective
                    // stays created with no slot.
                    if (!displaySlot.isEmpty()) { try { o.setDisplaySlot(DisplaySlot.valueOf(displaySlot.toUpperCase())); } catch (IllegalArgumentException e) {} }
                    f.complete("Created " + name); break;
                case "delete": case "remove":
                    Objective ob = b.getObjective(name);
                    if (ob == null) { f.complete("Not found: " + name); return; }
                    ob.unregister(); f.complete("Deleted " + name); break;
                default: f.complete("Unknown: " + action);
            }
        } catch (Exception ex) { f.completeExceptionally(ex); } });
        return f.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    // ==================== TEAMS ====================

    public String manageTeam(String action, String teamName, String displayName, String color, boolean conf) throws Exception {
        if (!ctx.getConfig().permissions().has("teams.manage")) throw new IllegalStateException("Disabled.");
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        com.alvovio.SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
            if ("create".equalsIgnoreCase(action)) {
                Team t = sb.getTeam(teamName);
                // Duplicates are refused before registering.
                if (t != null) { f.complete("Team already exists."); return; }
                t = sb.registerNewTeam(teamName);
                if (displayName != null && !displayName.isEmpty()) t.setDisplayName(displayName);
                if (color != null && !color.isEmpty()) {
                    try { t.setColor(org.bukkit.ChatColor.valueOf(color.toUpperCase())); }
                    catch (Exception e) { ctx.getPlugin().getLogger().warning("[WorldTools] invalid team color '" + color + "': " + e.getMessage()); }
                }
                f.complete("Created team: " + teamName);
            } else if ("delete".equalsIgnoreCase(action)) {
                // Deletion requires conf. Without it the future completes exceptionally, so the
                // caller receives an ExecutionException wrapping IllegalArgumentException.
                if (!conf) { f.completeExceptionally(new IllegalArgumentException("Require confirm=true")); return; }
                Team t = sb.getTeam(teamName);
                if (t == null) { f.complete("Team not found."); return; }
                t.unregister();
                f.complete("Deleted team: " + teamName);
            } else if ("list".equalsIgnoreCase(action)) {
                StringBuilder s = new StringBuilder("=== Teams ===\n");
                for (Team t : sb.getTeams()) {
                    s.append(t.getName()).append(" [").append(t.getColor()).append(t.getName()).append("\u00a7r] - ").append(t.getEntries().size()).append(" members\n");
                }
                f.complete(s.toString());
            } else {
                f.complete("Unknown action: " + action);
            }
        });
        return f.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    public String teamPlayers(String action, String teamName, String player) throws Exception {
        if (!ctx.getConfig().permissions().has("teams.manage")) throw new IllegalStateException("Disabled.");
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        com.alvovio.SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
            Team t = sb.getTeam(teamName);
            // The team is looked up before the action is checked, so an unknown action on a
            // missing team reports the missing team.
            if (t == null) { f.complete("Team not found: " + teamName); return; }
            if ("add".equalsIgnoreCase(action)) {
                // Entries are plain names, so offline players can be added. An entry belongs to
                // one team per scoreboard, so adding it here takes it out of any other team.
                t.addEntry(player);
                f.complete("Added " + player + " to team " + teamName);
            } else if ("remove".equalsIgnoreCase(action)) {
                t.removeEntry(player);
                f.complete("Removed " + player + " from team " + teamName);
            } else {
                f.complete("Unknown action: " + action);
            }
        });
        return f.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    // ==================== WARPS (simple YAML config) ====================

    private org.bukkit.configuration.file.YamlConfiguration warpsConfig;
    /**
     * warpsFile and warpsConfig stay null until loadWarps first runs. saveWarps depends on them
     * being set, and every public warp method calls loadWarps before saving.
     */
    private java.nio.file.Path warpsFile;

    /**
     * Guards both fields and every read or write of the warp data. Java monitors are reentrant, so
     * the public methods can hold this lock while calling loadWarps and saveWarps, which lock it
     * again.
     */
    private final Object warpsLock = new Object();

    private void loadWarps() {
        synchronized (warpsLock) {
            // Loads at most once. Once warpsConfig is non-null, all later edits live in memory. A
            // missing file leaves an empty configuration, and a load failure is logged and also
            // leaves it empty.
            if (warpsConfig == null) {
                warpsFile = ctx.getServerRoot().resolve("warps.yml");
                warpsConfig = new org.bukkit.configuration.file.YamlConfiguration();
                try {
                    if (java.nio.file.Files.exists(warpsFile)) warpsConfig.load(warpsFile.toFile());
                } catch (Exception e) { ctx.getPlugin().getLogger().warning("Failed to load warps.yml: " + e.getMessage()); }
            }
        }
    }

    private void saveWarps() {
        synchronized (warpsLock) {
            // Writes the whole in-memory configuration over warps.yml. A failure is only logged,
            // and the caller still receives its success reply.
            try { warpsConfig.save(warpsFile.toFile()); } catch (Exception e) { ctx.getPlugin().getLogger().warning("Failed to save warps.yml: " + e.getMessage()); }
        }
    }

    public String createWarp(String name, String wn, double x, double y, double z, float yaw, float pitch) {
        if (!ctx.getConfig().permissions().has("warps.manage")) throw new IllegalStateException("Disabled.");
        synchronized (warpsLock) {
            loadWarps();
            // Each warp is a section named after the warp, holding world, x, y, z, yaw and pitch
            // keys. Reusing a name overwrites the earlier values.
            warpsConfig.set(name + ".world", wn);
            warpsConfig.set(name + ".x", x);
            warpsConfig.set(name + ".y", y);
            warpsConfig.set(name + ".z", z);
            warpsConfig.set(name + ".yaw", yaw);
            warpsConfig.set(name + ".pitch", pitch);
            saveWarps();
            return "Created warp: " + name;
        }
    }

    public String listWarps() {
        if (!ctx.getConfig().permissions().has("warps.list")) throw new IllegalStateException("Disabled.");
        synchronized (warpsLock) {
            loadWarps();
            StringBuilder sb = new StringBuilder("=== Warps ===\n");
            // getKeys(false) returns only the top-level keys, one per warp. Yaw and pitch are
            // stored but not shown.
            for (String key : warpsConfig.getKeys(false)) {
                sb.append(key).append(" (").append(warpsConfig.getString(key + ".world")).append(" ")
                        .append(warpsConfig.getDouble(key + ".x")).append(",").append(warpsConfig.getDouble(key + ".y")).append(",")
                        .append(warpsConfig.getDouble(key + ".z")).append(")\n");
            }
            return sb.toString();
        }
    }

    public String warpPlayer(String player, String warpName) throws Exception {
        if (!ctx.getConfig().permissions().has("warps.use")) throw new IllegalStateException("Disabled.");
        String worldName;
        double x, y, z;
        float yaw, pitch;
        // The values are copied out under the lock, so it is released before the player and world
        // lookups and the teleport. Missing numeric keys read as 0.0.
        synchronized (warpsLock) {
            loadWarps();
            if (!warpsConfig.contains(warpName)) throw new IllegalArgumentException("Warp not found: " + warpName);
            worldName = warpsConfig.getString(warpName + ".world");
            x = warpsConfig.getDouble(warpName + ".x");
            y = warpsConfig.getDouble(warpName + ".y");
            z = warpsConfig.getDouble(warpName + ".z");
            yaw = (float) warpsConfig.getDouble(warpName + ".yaw");
            pitch = (float) warpsConfig.getDouble(warpName + ".pitch");
        }
        Player p = Bukkit.getPlayerExact(player);
        if (p == null) throw new IllegalArgumentException("Player not online.");
        // The stored world name goes through resolveWorld. An unloaded world throws rather than
        // returning text.
        World w = resolveWorld(worldName);
        if (w == null) throw new IllegalArgumentException("World not loaded.");
        Location loc = new Location(w, x, y, z, yaw, pitch);
        return runOnPlayer(player, target -> {
            target.teleport(loc);
            return "Teleported " + player + " to warp " + warpName;
        });
    }

    public String deleteWarp(String warpName, boolean conf) {
        if (!ctx.getConfig().permissions().has("warps.manage")) throw new IllegalStateException("Disabled.");
        requireConfirm(conf, "delete_warp");
        synchronized (warpsLock) {
            loadWarps();
            if (!warpsConfig.contains(warpName)) return "Warp not found.";
            // Setting the path to null removes the whole warp section before the file is
            // rewritten.
            warpsConfig.set(warpName, null);
            saveWarps();
            return "Deleted warp: " + warpName;
        }
    }

    // ==================== RESOURCE PACK ====================

    public String setResourcePack(String player, String url, String hash) throws Exception {
        if (!ctx.getConfig().permissions().has("visual.resource-pack")) throw new IllegalStateException("Disabled.");
        String safePlayer = sanitizePlayerName(player);
        byte[] parsedHash = null;
        // A hash is used only when it has exactly 40 characters. Each pair of hex digits becomes
        // one of 20 bytes, so "ff" is parsed as 255 and stored as (byte) -1. Any other length
        // sends the pack without a hash, and non-hex characters in a 40-character hash throw
        // NumberFormatException.
        if (hash != null && !hash.isEmpty() && hash.length() == 40) {
            parsedHash = new byte[20];
            for (int i = 0; i < 20; i++) parsedHash[i] = (byte) Integer.parseInt(hash.substring(2 * i, 2 * i + 2), 16);
        }
        final byte[] finalHash = parsedHash;
        return runOnPlayer(safePlayer, p -> {
            if (finalHash != null) p.setResourcePack(url, finalHash);
            else p.setResourcePack(url);
            return "Sent resource pack to " + p.getName();
        });
    }

    // ==================== BOSS BARS (tracked for cleanup) ====================

    private final java.util.List<org.bukkit.boss.BossBar> activeBossBars = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Hides every tracked bar from all its players, then empties the list. The list is a
     * CopyOnWriteArrayList, so this loop walks a snapshot even while scheduled tasks add or remove
     * bars.
     */
    public void cleanupBossBars() {
        for (org.bukkit.boss.BossBar bar : activeBossBars) bar.removeAll();
        activeBossBars.clear();
    }

    public String createBossbar(String title, String color, String style, double progress, String playerName, int seconds) throws Exception {
        if (!ctx.getConfig().permissions().has("visual.bossbar")) throw new IllegalStateException("Disabled.");
        org.bukkit.boss.BarColor barColor;
        // An unknown color falls back to PURPLE and a bad style to SOLID. The broad catch also
        // absorbs the NullPointerException that toUpperCase throws on null.
        try { barColor = org.bukkit.boss.BarColor.valueOf(color.toUpperCase()); } catch (Exception e) { barColor = org.bukkit.boss.BarColor.PURPLE; }
        org.bukkit.boss.BarStyle barStyle;
        try { barStyle = org.bukkit.boss.BarStyle.valueOf(style.toUpperCase()); } catch (Exception e) { barStyle = org.bukkit.boss.BarStyle.SOLID; }
        // The boss bar is created and shown to players from a main-thread task.
        final org.bukkit.boss.BarColor fc = barColor;
        final org.bukkit.boss.BarStyle fs = barStyle;
        // Progress is clamped to 0..1 before reaching setProgress: 1.5 becomes 1.0 and -0.2
        // becomes 0.0.
        final double prog = Math.max(0.0, Math.min(1.0, progress));
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        com.alvovio.SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            org.bukkit.boss.BossBar bar = org.bukkit.Bukkit.createBossBar(title, fc, fs);
            bar.setProgress(prog);
            // Counts the players added to the bar. This task already runs on the main thread, so
            // they are added directly. A named player who is offline adds nobody, and the bar is
            // still created and tracked.
            int added = 0;
            if (playerName != null && !playerName.isEmpty()) {
                org.bukkit.entity.Player p = org.bukkit.Bukkit.getPlayerExact(playerName);
                if (p != null) {
                    try {
                        bar.addPlayer(p); added++;
                    } catch (Exception ex) { ctx.getPlugin().getLogger().warning("Failed to add bossbar player " + playerName + ": " + ex.getMessage()); }
                }
            } else {
                for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                    try {
                        bar.addPlayer(p); added++;
                    } catch (Exception ex) { ctx.getPlugin().getLogger().warning("Failed to add bossbar player " + p.getName() + ": " + ex.getMessage()); }
                }
            }
            // The bar is tracked before any timer is set, so removeBossbar and cleanupBossBars can
            // reach it even when it is permanent.
            activeBossBars.add(bar);
            if (seconds > 0) {
                // The delay is seconds * 20L ticks, computed as long, so 15 seconds is 300 ticks.
                // When the task fires, the bar is hidden and untracked.
                com.alvovio.SchedulerHelper.runTaskLater(ctx.getPlugin(), () -> {
                    bar.removeAll();
                    activeBossBars.remove(bar);
                }, seconds * 20L);
            }
            // The reply counts the players actually added. A value of zero or less for seconds
            // leaves the bar up until removeBossbar or cleanupBossBars hides it.
            f.complete("Created boss bar '" + title + "' [" + fc + "] for " + added + " player(s)" + (seconds > 0 ? ", auto-removes in " + seconds + "s" : " (permanent)"));
        });
        return f.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    public String removeBossbar(String playerName) throws Exception {
        if (!ctx.getConfig().permissions().has("visual.bossbar")) throw new IllegalStateException("Disabled.");
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        com.alvovio.SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            int removed = 0;
            // The iterator walks a snapshot taken when it was created, so removing bars from the
            // list inside the loop neither skips bars nor throws.
            java.util.Iterator<org.bukkit.boss.BossBar> it = activeBossBars.iterator();
            while (it.hasNext()) {
                org.bukkit.boss.BossBar bar = it.next();
                // With a name, that player is taken off every tracked bar, and any bar left with
                // no viewers is dropped and counted. A bar that already had no viewers is dropped
                // too, even when the named player is offline. Without a name, every bar is hidden
                // and dropped.
                if (playerName != null && !playerName.isEmpty()) {
                    org.bukkit.entity.Player p = org.bukkit.Bukkit.getPlayerExact(playerName);
                    if (p != null) bar.removePlayer(p);
                    if (bar.getPlayers().isEmpty()) { activeBossBars.remove(bar); removed++; } // copy-on-write iterators cannot remove
                } else {
                    bar.removeAll();
                    activeBossBars.remove(bar);
                    removed++;
                }
            }
            f.complete("Removed " + removed + " boss bar(s)" + (playerName != null && !playerName.isEmpty() ? " from " + playerName : " from all players"));
        });
        return f.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    // ==================== WORLD LIST ====================

    public String listWorlds() {
        if (!ctx.getConfig().permissions().has("worlds.list")) throw new IllegalStateException("Disabled.");
        java.util.concurrent.CompletableFuture<String> f = new java.util.concurrent.CompletableFuture<>();
        com.alvovio.SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                String result = Bukkit.getWorlds().stream().map(w -> {
                    try {
                        // Null checks and a per-world catch stop one bad world from failing the
                        // whole list. Such a world shows as <error: ExceptionName> on its own
                        // line.
                        String name = w.getName() != null ? w.getName() : "?";
                        int playerCount = w.getPlayers() != null ? w.getPlayers().size() : 0;
                        String env = w.getEnvironment() != null ? w.getEnvironment().name() : "?";
                        long seed = w.getSeed();
                        // The chunk count comes from the loaded-chunk array. getChunkCount is
                        // consulted only when that array is null.
                        int chunkCount = w.getLoadedChunks() != null ? w.getLoadedChunks().length : w.getChunkCount();
                        return name + " players=" + playerCount + " env=" + env + " seed=" + seed + " chunks=" + chunkCount;
                    } catch (Exception perWorld) {
                        return "<error: " + perWorld.getClass().getSimpleName() + ">";
                    }
                }).collect(Collectors.joining("\n"));
                f.complete(result);
            } catch (Exception ex) {
                ctx.getPlugin().getLogger().warning("[listWorlds] failed: " + ex);
                f.complete("Error listing worlds: " + ex.getClass().getSimpleName() + (ex.getMessage() != null ? ": " + ex.getMessage() : ""));
            }
        });
        // A 30-second timeout or any other failure becomes an "Error listing worlds: ..." reply
        // rather than an exception.
        try { return f.get(30, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception e) { return "Error listing worlds: " + e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : " (timed out after 30s)"); }
    }

    // ==================== STRIKE LIGHTNING ====================

    public String strikeLightning(String wn, double x, double y, double z, boolean confirm) throws Exception {
        // Reuses the weather permission and also requires a confirmation.
        if (!ctx.getConfig().permissions().has("time-weather.set-weather")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "strike_lightning");
        World w = resolveWorld(wn);
        if (w == null) return "Not found";
        Location loc = new Location(w, x, y, z);
        return runOnRegion(loc, () -> {
            // Lightning strikes the exact location passed, including its fractional part.
            w.strikeLightning(loc);
            return "Struck lightning at " + String.format("%.1f,%.1f,%.1f", x, y, z);
        });
    }

    // ==================== EXPLOSION ====================

    public String createExplosion(String wn, double x, double y, double z, float power, boolean setFire, boolean breakBlocks, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("blocks.set")) throw new IllegalStateException("Disabled.");
        // Gated by blocks.set plus a confirmation.
        requireConfirm(confirm, "create_explosion");
        World w = resolveWorld(wn);
        if (w == null) return "Not found";
        Location loc = new Location(w, x, y, z);
        return runOnRegion(loc, () -> {
            // power, setFire and breakBlocks are passed through unclamped. With breakBlocks false,
            // the explosion leaves the surrounding blocks intact.
            w.createExplosion(x, y, z, power, setFire, breakBlocks);
            return "Explosion at " + String.format("%.1f,%.1f,%.1f power=%.1f fire=%s blocks=%s", x, y, z, power, setFire, breakBlocks);
        });
    }
}
