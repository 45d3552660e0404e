/*
 * Builds, edits and inspects block regions in a Bukkit world, and downloads, pastes and saves
 * WorldEdit schematics. Each public method works the same way. It checks a permission key from the
 * config, and many also demand a confirm flag. It then validates coordinates, size limits and
 * materials on the calling thread, copies what it needs into effectively final locals, and
 * schedules the block work through SchedulerHelper in a lambda that completes a CompletableFuture.
 * The caller waits on that future for up to 30 seconds and receives a one-line summary, usually
 * with a block count, or the exception raised inside the task. No state is kept between calls
 * beyond the context given to the constructor.
 */
package com.alvovio.tools;

import com.alvovio.SchedulerHelper;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.BuiltInClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardWriter;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.session.ClipboardHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The validation helpers and bounds used throughout (validateCoords, validateBlockMaterial,
 * validateMaterial, requireConfirm, resolveWorld, MIN_Y, MAX_Y, MAX_RADIUS_BLOCKS) and ctx are not
 * declared in this class and are reached through BaseTools.
 */
public class ConstructionTools extends BaseTools {

    /**
     * matches() must cover the whole name, so one space, slash or other character outside ASCII
     * letters, digits, underscore, hyphen and dot rejects it.
     */
    private static final Pattern SCHEMATIC_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_\\-.]+");

    public ConstructionTools(ToolContext ctx) {
        super(ctx);
    }

    /**
     * Turns a caller-supplied name into a bare file name that pastes and saves may resolve inside
     * the schematics folder; every failure is an IllegalArgumentException.
     */
    private String sanitizeSchematicName(String name) {
        // Keeps only the last path element, so "dir/../house.schem" becomes "house.schem" before
        // the pattern test; directory parts are dropped rather than rejected.
        String sanitized = Paths.get(name).getFileName().toString();
        if (sanitized.isEmpty()) throw new IllegalArgumentException("Invalid schematic name: empty or path-only name not allowed.");
        if (!SCHEMATIC_NAME_PATTERN.matcher(sanitized).matches()) throw new IllegalArgumentException("Invalid schematic name \"" + sanitized + "\": only alphanumeric, underscore, hyphen, and dots are allowed.");
        // Runs after the pattern test, which allows dots anywhere, so this is what rejects names
        // such as ".hidden" or ".."; a name like "a..b" still passes.
        if (sanitized.startsWith(".")) throw new IllegalArgumentException("Invalid schematic name: hidden files are not allowed.");
        return sanitized;
    }

    /**
     * Counts blocks inclusively on each axis: corners (0,0,0) and (9,4,2) give 10*5*3 = 150. The
     * first factor is cast to long, so the two remaining multiplications are done in long and do
     * not wrap.
     */
    private void checkVolume(int x1, int y1, int z1, int x2, int y2, int z2) {
        long v = (long) (Math.abs(x2 - x1) + 1) * (Math.abs(y2 - y1) + 1) * (Math.abs(z2 - z1) + 1);
        if (v > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Volume " + v + " exceeds max " + ctx.getConfig().maxConstructionVolume());
    }

    /**
     * Validates the minimum and maximum corners rather than the two points as given, then the
     * volume, so an out-of-range corner is reported before an oversized volume.
     */
    private void validateRegion(int x1, int y1, int z1, int x2, int y2, int z2) {
        validateCoords(Math.min(x1,x2), Math.min(y1,y2), Math.min(z1,z2));
        validateCoords(Math.max(x1,x2), Math.max(y1,y2), Math.max(z1,z2));
        checkVolume(x1, y1, z1, x2, y2, z2);
    }

    /**
     * Odrzuca buildy zbyt gęste: szacuje liczbę nie-powietrznych bloków na chunk
     * z wymiarów bbox'a (zakłada ~50% wypełnienia) i porównuje z limitem 800.
     */
    private void validateBuildDensity(int x1, int y1, int z1, int x2, int y2, int z2, String toolName) {
        // Sizes are inclusive block counts per axis, computed the same way as in checkVolume.
        int sx = Math.abs(x2 - x1) + 1, sy = Math.abs(y2 - y1) + 1, sz = Math.abs(z2 - z1) + 1;
        // The horizontal chunk count uses the larger of the x and z spans and is squared below, so
        // a long, thin region is treated as square: 64 by 16 gives 4 chunks a side and 16 chunk
        // columns.
        int chunksXZ = Math.max(1, (int) Math.ceil(Math.max(sx, sz) / 16.0));
        int chunksY = Math.max(1, (int) Math.ceil(sy / 16.0));
        int totalChunks = chunksXZ * chunksXZ * chunksY;
        long volume = (long) sx * sy * sz;
        // Worked example: a 32x10x32 region gives chunksXZ 2, chunksY 1, 4 chunks and volume
        // 10240, so 10240/4/2 = 1280, which is over 800 and rejected. A 16x16x16 cube gives
        // 4096/1/2 = 2048 and is rejected too.
        long blocksPerChunk = (volume / Math.max(1, totalChunks)) / 2;
        final long MAX_BLOCKS_PER_CHUNK = 800L;
        if (blocksPerChunk > MAX_BLOCKS_PER_CHUNK) {
            throw new IllegalArgumentException(String.format(
                "Build too dense: estimated %d non-air blocks per chunk (max %d). " +
                "Would crash Paper when loading chunks. Reduce build region or use hollow structures. " +
                "(tool=%s, region=%dx%dx%d, chunks=%d)",
                blocksPerChunk, MAX_BLOCKS_PER_CHUNK, toolName, sx, sy, sz, totalChunks));
        }
    }

    /**
     * Counts every block type in the box and returns one line per material, most frequent first,
     * under a header naming the world. Ties in count have no fixed order, since the counts come
     * from a HashMap. Only reads the world; nothing is changed.
     */
    public String scanArea(String wn, int x1, int y1, int z1, int x2, int y2, int z2) throws Exception {
        // The permission test comes first, so a disabled tool answers "Disabled." even for invalid
        // coordinates.
        if (!ctx.getConfig().permissions().has("construction.scan")) throw new IllegalStateException("Disabled.");
        validateRegion(x1, y1, z1, x2, y2, z2);
        // Bounds are normalised to min and max so the loops can run upward whatever order the
        // corners came in.
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2);
        int fy = Math.min(y1,y2), ty = Math.max(y1,y2);
        int fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        CompletableFuture<String> fut = new CompletableFuture<>();
        // resolveWorld runs inside the task, so an unknown world name reaches the caller as the
        // failure of fut.get, wrapped in an ExecutionException, rather than before scheduling.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); Map<Material, Integer> c = new HashMap<>();
            for (int x=fx; x<=tx; x++) for (int y=fy; y<=ty; y++) for (int z=fz; z<=tz; z++) c.merge(w.getBlockAt(x,y,z).getType(), 1, Integer::sum);
            StringBuilder sb = new StringBuilder("=== Scan: "+w.getName()+" ===\n");
            c.entrySet().stream().sorted(Map.Entry.<Material,Integer>comparingByValue().reversed()).forEach(e -> sb.append(e.getKey().name()).append(": ").append(e.getValue()).append('\n'));
            fut.complete(sb.toString());
        } catch (Exception e) { fut.completeExceptionally(e); } });
        // After 30 seconds get throws TimeoutException; the scheduled task is not cancelled by
        // that and keeps running, and its result is then dropped.
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Overwrites every block of the box with one material, whatever was there before, so on
     * success the reported count equals the box volume.
     */
    public String fillArea(String wn, int x1, int y1, int z1, int x2, int y2, int z2, String mn, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "fill_area");
        // The material is checked here, before scheduling, so a bad name fails on the calling
        // thread and no block is changed.
        validateRegion(x1, y1, z1, x2, y2, z2); Material mat = validateBlockMaterial(mn);
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fy = Math.min(y1,y2), ty = Math.max(y1,y2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int x=fx; x<=tx; x++) for (int y=fy; y<=ty; y++) for (int z=fz; z<=tz; z++) { w.getBlockAt(x,y,z).setType(mat); cnt++; }
            fut.complete("Filled " + cnt + " blocks with " + mat.name());
        } catch (Exception e) { fut.completeExceptionally(e); } });
        // If this wait times out the caller gets an exception, but the fill already scheduled
        // still runs, so the world can change after the caller has seen an error.
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Changes only blocks whose type equals the source material; the count reports matches and may
     * be zero.
     */
    public String replaceBlocks(String wn, int x1, int y1, int z1, int x2, int y2, int z2, String fmn, String tmn, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.replace")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "replace_blocks");
        // The source name goes through validateMaterial and the target through
        // validateBlockMaterial, so the two names pass through different helpers.
        validateRegion(x1, y1, z1, x2, y2, z2); Material fm = validateMaterial(fmn); Material tm = validateBlockMaterial(tmn);
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fy = Math.min(y1,y2), ty = Math.max(y1,y2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        Material from = fm, to = tm; CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // Each matching position is looked up twice with getBlockAt, once to test its type and
            // once to set it.
            for (int x=fx; x<=tx; x++) for (int y=fy; y<=ty; y++) for (int z=fz; z<=tz; z++) if (w.getBlockAt(x,y,z).getType() == from) { w.getBlockAt(x,y,z).setType(to); cnt++; }
            fut.complete("Replaced " + cnt + " blocks of " + from.name() + " -> " + to.name());
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Copies the box so that its minimum corner lands on (tx, ty, tz), keeping orientation; only
     * that destination corner is passed to validateCoords.
     */
    public String cloneArea(String wn, int x1, int y1, int z1, int x2, int y2, int z2, int tx, int ty, int tz, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.clone")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "clone_area");
        validateRegion(x1, y1, z1, x2, y2, z2); validateCoords(tx, ty, tz);
        int mix = Math.min(x1,x2), max = Math.max(x1,x2), miy = Math.min(y1,y2), may = Math.max(y1,y2), miz = Math.min(z1,z2), maz = Math.max(z1,z2);
        // wdh, hgt and dpt are extents minus one, so the buffer needs +1 on each axis: a region 5
        // blocks wide gives wdh 4 and indices 0 to 4.
        int wdh = max - mix, hgt = may - miy, dpt = maz - miz; int sx = mix, sy = miy, sz = miz, dx = tx, dy = ty, dz = tz;
        CompletableFuture<String> fut = new CompletableFuture<>();
        // All source types are read into the buffer before any write, so a destination that
        // overlaps the source still receives the original blocks and not ones already overwritten
        // by this copy.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); Material[][][] buf = new Material[wdh+1][hgt+1][dpt+1];
            for (int x=0; x<=wdh; x++) for (int y=0; y<=hgt; y++) for (int z=0; z<=dpt; z++) buf[x][y][z] = w.getBlockAt(sx+x, sy+y, sz+z).getType();
            // The buffer holds only each block's Material, and that type is what setType writes at
            // the destination; the count equals the source volume.
            int cnt = 0; for (int x=0; x<=wdh; x++) for (int y=0; y<=hgt; y++) for (int z=0; z<=dpt; z++) { w.getBlockAt(dx+x, dy+y, dz+z).setType(buf[x][y][z]); cnt++; }
            fut.complete("Cloned " + cnt + " blocks to " + dx + "," + dy + "," + dz);
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Encloses the box with walls on its four vertical sides, with an optional roof on the top
     * layer and an optional floor on the bottom layer.
     */
    public String buildWalls(String wn, int x1, int y1, int z1, int x2, int y2, int z2, String mn, boolean roof, boolean floor, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.walls")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "build_walls");
        validateRegion(x1, y1, z1, x2, y2, z2); Material mat = validateBlockMaterial(mn);
        int mix = Math.min(x1,x2), max = Math.max(x1,x2), miy = Math.min(y1,y2), may = Math.max(y1,y2), miz = Math.min(z1,z2), maz = Math.max(z1,z2);
        boolean addRoof = roof, addFloor = floor; CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int x=mix; x<=max; x++) for (int y=miy; y<=may; y++) for (int z=miz; z<=maz; z++) {
                // A cell is a wall cell when its x or its z lies on the box boundary. A 5x4x5 box
                // with no roof or floor gets the 16-block ring on each of its 4 layers, 64 blocks.
                boolean bx = (x==mix||x==max), by = (y==miy||y==may), bz = (z==miz||z==maz); boolean place = bx||bz;
                // Roof and floor fill the whole top or bottom layer, interior included; with both
                // set, the 5x4x5 box gains two 3x3 interiors and totals 82 blocks.
                if (y==may && addRoof) place = true; if (y==miy && addFloor) place = true;
                if (place) { w.getBlockAt(x,y,z).setType(mat); cnt++; }
            }
            fut.complete("Built walls (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Places a filled ball or a one-block-thick shell centred on (cx, cy, cz), after a confirm
     * flag and two volume limits.
     */
    public String buildSphere(String wn, int cx, int cy, int cz, int r, String mn, boolean filled, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.sphere")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "build_sphere");
        if (r < 0) throw new IllegalArgumentException("Radius cannot be negative.");
        if (r > MAX_RADIUS_BLOCKS) throw new IllegalArgumentException("Radius too large (max 1000).");
        // The two validated corners are those of the bounding cube, so the whole sphere must fit
        // inside the coordinate bounds.
        validateCoords(cx - r, cy - r, cz - r);
        validateCoords(cx + r, cy + r, cz + r);
        // Strict sphere volume = ceil(4/3 * pi * r^3), not bounding box
        long volume = (long) Math.ceil((4.0/3.0) * Math.PI * r * r * r);
        // This fixed ceiling of 1,000,000 applies regardless of config; it first fails between r =
        // 62 (ceil gives 998,306) and r = 63 (about 1,047,394).
        if (volume > 1000000L) {
            throw new IllegalArgumentException("Sphere volume " + volume + " exceeds 1,000,000 block limit.");
        }
        // The configured maximum is tested after the fixed ceiling, so whichever is lower decides.
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Sphere volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(mn); int originX = cx, originY = cy, originZ = cz, radius = r; boolean fill = filled;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // The loops still visit the whole (2r+1)^3 cube; the volume estimate bounds how many
            // cells pass the test, not how many are visited. For r = 62 that is 125^3 = 1,953,125
            // visits.
            for (int x=-radius; x<=radius; x++) for (int y=-radius; y<=radius; y++) for (int z=-radius; z<=radius; z++) {
                // The hollow test keeps cells with (r-1)^2 <= d <= r^2. For r = 0 the filled test
                // places one block at the centre (d = 0), while the hollow test places none, since
                // 0 is below (-1)^2 = 1.
                double d = x*x+y*y+z*z; boolean inside = fill ? d <= radius*radius : (d <= radius*radius && d >= (radius-1)*(radius-1));
                if (inside) { w.getBlockAt(originX+x, originY+y, originZ+z).setType(mat); cnt++; }
            }
            fut.complete("Built sphere (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Builds a vertical disc stack from cy upward. y runs from 0 to h-1, so there are h layers and
     * h = 0 places nothing.
     */
    public String buildCylinder(String wn, int cx, int cy, int cz, int r, int h, String mn, boolean filled, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.cylinder")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "build_cylinder");
        if (r < 0) throw new IllegalArgumentException("Radius cannot be negative.");
        if (h < 0) throw new IllegalArgumentException("Height cannot be negative.");
        if (r > MAX_RADIUS_BLOCKS) throw new IllegalArgumentException("Radius too large (max 1000).");
        if (h > 320) throw new IllegalArgumentException("Height too large (max 320).");
        validateCoords(cx - r, cy, cz - r);
        // The top corner is validated at cy + h, one layer above the last layer actually built.
        validateCoords(cx + r, cy + h, cz + r);
        // Strict cylinder volume = ceil(pi * r^2 * h), not bounding box
        long volume = (long) Math.ceil(Math.PI * r * r * h);
        // With h at its 320 maximum this ceiling allows r = 31 (about 966,103) and rejects r = 32
        // (about 1,029,437).
        if (volume > 1000000L) {
            throw new IllegalArgumentException("Cylinder volume " + volume + " exceeds 1,000,000 block limit.");
        }
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Cylinder volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(mn); int originX = cx, originY = cy, originZ = cz, radius = r, height = h; boolean fill = filled;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int y=0; y<height; y++) for (int x=-radius; x<=radius; x++) for (int z=-radius; z<=radius; z++) {
                // Only x and z enter the distance, so every layer gets the same disc or ring. The
                // hollow form keeps (r-1)^2 <= x^2+z^2 <= r^2 and leaves both ends open, since no
                // caps are added.
                double d = x*x+z*z; boolean inside = fill ? d <= radius*radius : (d <= radius*radius && d >= (radius-1)*(radius-1));
                if (inside) { w.getBlockAt(originX+x, originY+y, originZ+z).setType(mat); cnt++; }
            }
            fut.complete("Built cylinder (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Fetches a schematic from an http or https URL into plugins/WorldEdit/schematics under the
     * server root, replacing any file of the same name. Unlike the other methods it runs on the
     * asynchronous scheduler and touches no world blocks.
     */
    public String downloadSchematic(String url, String fileName) throws Exception {
        if (!ctx.getConfig().permissions().has("worldedit.schematics")) throw new IllegalStateException("Disabled.");
        CompletableFuture<String> fut = new CompletableFuture<>();
        // Off the main thread: the download would otherwise stop the server while it runs.
        SchedulerHelper.runTaskAsynchronously(ctx.getPlugin(), () -> {
            // A missing WorldEdit completes the future normally with a message, not an exception,
            // so the caller receives it as an ordinary result string.
            try { if (Bukkit.getPluginManager().getPlugin("WorldEdit") == null) { fut.complete("WorldEdit not installed."); return; }
            // ".schem" is appended unless already present, and only the last path element is kept,
            // so "maps/castle" becomes "castle.schem".
            String sanitized = Paths.get(fileName.endsWith(".schem") ? fileName : fileName + ".schem").getFileName().toString();
            // The same name rules as sanitizeSchematicName, applied inline; each failure completes
            // the future exceptionally and returns instead of throwing.
            if (sanitized.isEmpty() || !sanitized.matches("[a-zA-Z0-9_\\-.]+")) { fut.completeExceptionally(new IllegalArgumentException("Invalid filename. Only alphanumeric, underscore, hyphen, and dots are allowed.")); return; }
            if (sanitized.startsWith("."))  { fut.completeExceptionally(new IllegalArgumentException("Hidden files are not allowed.")); return; }
            Path baseDir = ctx.getServerRoot().resolve("plugins/WorldEdit/schematics");
            Path p = baseDir.resolve(sanitized).normalize();
            // After normalize, p must still lie under baseDir; otherwise the future fails with a
            // SecurityException before anything is created or written.
            if (!p.startsWith(baseDir)) { fut.completeExceptionally(new SecurityException("Path traversal detected.")); return; }
            // Directories are created before the URL is examined, so a rejected URL can still
            // leave the schematics folder created.
            Files.createDirectories(p.getParent());
            // URI.create throws IllegalArgumentException for malformed text; the outer catch turns
            // that into the failure of the future.
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            // A scheme other than http or https, compared ignoring case, or a URI with no host, is
            // refused before openDownload is ever called.
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) || uri.getHost() == null) {
                fut.completeExceptionally(new IllegalArgumentException("Only http and https URLs are supported.")); return;
            }
            // REPLACE_EXISTING lets a download overwrite an earlier file of the same name;
            // try-with-resources closes the stream whether or not the copy succeeds.
            try (InputStream in = openDownload(uri)) { Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING); }
            fut.complete("Downloaded schematic: " + sanitized);
        } catch (Exception e) { fut.completeExceptionally(e); } });
        // The 30-second wait also bounds the download as seen by the caller; if it expires, get
        // throws while the asynchronous copy may still be writing the file.
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Pastes a stored schematic at the named player's block position in that player's world, with
     * air included, so it clears blocks where the schematic has none.
     */
    public String pasteSchematic(String player, String filename, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("worldedit.schematics")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "paste_schematic");
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { if (Bukkit.getPluginManager().getPlugin("WorldEdit") == null) { fut.complete("WorldEdit not installed."); return; }
            // getPlayerExact needs the player's full name; an offline or unknown player fails the
            // future before any file is touched.
            Player p = Bukkit.getPlayerExact(player); if (p == null) { fut.completeExceptionally(new IllegalArgumentException("Player not online.")); return; }
            String finalFileName = filename.endsWith(".schem") ? filename : filename + ".schem";
            // An invalid name makes sanitizeSchematicName throw; that IllegalArgumentException is
            // caught below and becomes the failure of the future.
            String safeFileName = sanitizeSchematicName(finalFileName);
            File file = ctx.getServerRoot().resolve("plugins/WorldEdit/schematics/" + safeFileName).toFile();
            if (!file.exists()) { fut.completeExceptionally(new IllegalArgumentException("Schematic not found.")); return; }
            // WorldEdit picks the reader from the file itself; a null result means no registered
            // format recognised it.
            ClipboardFormat format = ClipboardFormats.findByFile(file);
            if (format == null) { fut.completeExceptionally(new IllegalArgumentException("Unknown schematic format.")); return; }
            try (ClipboardReader reader = format.getReader(new FileInputStream(file))) {
                Clipboard clipboard = reader.read();
                com.sk89q.worldedit.world.World weWorld = BukkitAdapter.adapt(p.getWorld());
                // A limit of -1 means the edit session has no block cap, so the paste is bounded
                // only by the schematic's size.
                try (EditSession editSession = WorldEdit.getInstance().getEditSessionFactory().getEditSession(weWorld, -1)) {
                    // The clipboard is placed relative to the player's block position through its
                    // own stored origin; ignoreAirBlocks(false) makes air in the schematic
                    // overwrite what is there.
                    Operation operation = new ClipboardHolder(clipboard).createPaste(editSession)
                        .to(BlockVector3.at(p.getLocation().getBlockX(), p.getLocation().getBlockY(), p.getLocation().getBlockZ()))
                        .ignoreAirBlocks(false).build();
                    // Operations.complete runs the paste to the end before the message is set, and
                    // the session is closed when the try block exits.
                    Operations.complete(operation);
                    // hasFAWE only chooses the wording of the message; the paste path is the same
                    // either way.
                    fut.complete("Pasted schematic" + (hasFAWE() ? " (FAWE available)" : " (sync)"));
                }
            }
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Writes the player's current WorldEdit clipboard to the schematics folder in the Sponge
     * format, replacing a file of the same name.
     */
    public String saveSchematic(String player, String filename, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("worldedit.schematics")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "save_schematic");
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try {
            if (Bukkit.getPluginManager().getPlugin("WorldEdit") == null) { fut.complete("WorldEdit not installed."); return; }
            Player p = Bukkit.getPlayerExact(player); if (p == null) { fut.completeExceptionally(new IllegalArgumentException("Player not online.")); return; }
            WorldEditPlugin we = (WorldEditPlugin) Bukkit.getPluginManager().getPlugin("WorldEdit");
            // Any exception thrown while reading the session clipboard ends in the outer catch and
            // fails the future, just like the null case below.
            Clipboard clipboard = we.getSession(p).getClipboard().getClipboard();
            if (clipboard == null) { fut.completeExceptionally(new IllegalArgumentException("Clipboard is empty.")); return; }
            String fn = filename.endsWith(".schem") ? filename : filename + ".schem";
            String safeFileName = sanitizeSchematicName(fn);
            // The result of mkdirs is not checked; if the folder can't be made, the
            // FileOutputStream below fails and that error completes the future.
            File file = ctx.getServerRoot().resolve("plugins/WorldEdit/schematics/" + safeFileName).toFile(); file.getParentFile().mkdirs();
            // Output is always Sponge format, whatever the name says, and FileOutputStream
            // truncates an existing file before writing.
            try (ClipboardWriter writer = BuiltInClipboardFormat.SPONGE_SCHEMATIC.getWriter(new FileOutputStream(file))) {
                writer.write(clipboard);
            }
            fut.complete("Saved schematic to " + file.getName() + (hasFAWE() ? " (FAWE available)" : ""));
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Square pyramid standing on cy with its apex above the centre. Layer y has half-width
     * size-1-y, so the base is 2*size-1 wide and size 0 or less builds nothing.
     */
    public String buildPyramid(String wn, int cx, int cy, int cz, int size, String mn, boolean hollow, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "build_pyramid");
        validateCoords(cx - size, cy, cz - size);
        validateCoords(cx + size, cy + size, cz + size);
        // The limit uses the bounding box: size 3 gives 5*5*3 = 75, while the solid pyramid holds
        // 25+9+1 = 35 blocks.
        long pyramidBbox = (long) (2 * size - 1) * (2 * size - 1) * size;
        if (pyramidBbox > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Pyramid bounding volume " + pyramidBbox + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(mn); int originX = cx, originY = cy, originZ = cz, pyramidSize = size; boolean hollowOnly = hollow;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int y = 0; y < pyramidSize; y++) {
                int half = pyramidSize - 1 - y;
                for (int x = -half; x <= half; x++) for (int z = -half; z <= half; z++) {
                    // In hollow mode only each layer's outer ring is kept, with no floor. The top
                    // layer has half 0, so its single block counts as edge and is placed; size 3
                    // hollow gives 16+8+1 = 25 blocks.
                    boolean edge = Math.abs(x) == half || Math.abs(z) == half;
                    if (!hollowOnly || edge) { w.getBlockAt(originX+x, originY+y, originZ+z).setType(mat); cnt++; }
                }
            }
            fut.complete("Built pyramid (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Lays one horizontal layer at y over the x-z rectangle. Because it is one block thick, its
     * area is compared with maxConstructionVolume.
     */
    public String buildPlatform(String wn, int x1, int z1, int x2, int z2, int y, String mn, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "build_platform");
        validateCoords(Math.min(x1,x2), y, Math.min(z1,z2)); validateCoords(Math.max(x1,x2), y, Math.max(z1,z2));
        long platformArea = (long) (Math.abs(x2-x1)+1) * (Math.abs(z2-z1)+1);
        if (platformArea > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Platform area " + platformArea + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(mn); int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fz = Math.min(z1,z2), tz = Math.max(z1,z2), py = y;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int x=fx; x<=tx; x++) for (int z=fz; z<=tz; z++) { w.getBlockAt(x, py, z).setType(mat); cnt++; }
            fut.complete("Built platform (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Draws a straight line by sampling steps+1 points, where steps is the largest axis
     * difference, so neighbouring blocks differ by at most one on each axis.
     */
    public String buildLine(String wn, int x1, int y1, int z1, int x2, int y2, int z2, String mn, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "build_line");
        // Only the two endpoints are validated; no volume or area limit applies, and the count is
        // always steps+1.
        validateCoords(x1, y1, z1); validateCoords(x2, y2, z2); Material mat = validateBlockMaterial(mn);
        int fx1 = x1, fy1 = y1, fz1 = z1, fx2 = x2, fy2 = y2, fz2 = z2;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int dx = fx2-fx1, dy = fy2-fy1, dz = fz2-fz1;
            int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz)); int cnt = 0;
            for (int i = 0; i <= steps; i++) {
                // Example: (0,0,0) to (4,2,0) has steps 4, and y takes round(0.5)=1, 1,
                // round(1.5)=2, 2, giving y 0,1,1,2,2 for x 0 to 4. Identical endpoints give steps
                // 0 and 0.0/0 = NaN, which Math.round turns into 0, so one block is placed at the
                // start.
                int x = fx1 + (int) Math.round((double) dx * i / steps);
                int y = fy1 + (int) Math.round((double) dy * i / steps);
                int z = fz1 + (int) Math.round((double) dz * i / steps);
                w.getBlockAt(x, y, z).setType(mat); cnt++;
            }
            fut.complete("Built line (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Flat disc or ring at height y around (cx, cz), using the same ring test as the sphere in two
     * dimensions.
     */
    public String buildCircle(String wn, int cx, int y, int cz, int radius, String mn, boolean filled, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "build_circle");
        validateCoords(cx - radius, y, cz - radius); validateCoords(cx + radius, y, cz + radius);
        // The limit applies to the bounding square: radius 10 gives 21*21 = 441, although the disc
        // holds fewer blocks.
        long circleArea = (long) (2 * radius + 1) * (2 * radius + 1);
        if (circleArea > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Circle area " + circleArea + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(mn); int originX = cx, originY = y, originZ = cz, r = radius; boolean fill = filled;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
                double d = x*x+z*z; boolean inside = fill ? d <= r*r : (d <= r*r && d >= (r-1)*(r-1));
                if (inside) { w.getBlockAt(originX+x, originY, originZ+z).setType(mat); cnt++; }
            }
            fut.complete("Built circle (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    public String hollowOut(String wn, int x1, int y1, int z1, int x2, int y2, int z2, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "hollow_out"); validateRegion(x1, y1, z1, x2, y2, z2);
        // Bounds are pulled in by one on each side to keep a one-block shell. If any side is
        // shorter than 3 the range is empty and the count is 0; a 5x5x5 box clears 3*3*3 = 27
        // blocks to AIR.
        int fx = Math.min(x1,x2)+1, tx = Math.max(x1,x2)-1, fy = Math.min(y1,y2)+1, ty = Math.max(y1,y2)-1, fz = Math.min(z1,z2)+1, tz = Math.max(z1,z2)-1;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int x=fx; x<=tx; x++) for (int y=fy; y<=ty; y++) for (int z=fz; z<=tz; z++) { w.getBlockAt(x,y,z).setType(Material.AIR); cnt++; }
            fut.complete("Hollowed out " + cnt + " blocks");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Builds only the twelve edges of the box and leaves faces and interior as they were.
     */
    public String buildFrame(String wn, int x1, int y1, int z1, int x2, int y2, int z2, String mn, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "build_frame"); validateRegion(x1, y1, z1, x2, y2, z2); Material mat = validateBlockMaterial(mn);
        int mix = Math.min(x1,x2), max = Math.max(x1,x2), miy = Math.min(y1,y2), may = Math.max(y1,y2), miz = Math.min(z1,z2), maz = Math.max(z1,z2);
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int x=mix; x<=max; x++) for (int y=miy; y<=may; y++) for (int z=miz; z<=maz; z++) {
                // A block is placed where at least two coordinates sit on the boundary. A 3x3x3
                // box gets 8 corners and 12 edge middles, 20 blocks. With y1 == y2 every cell is
                // already on the y boundary, so one x or z boundary is enough and the result is
                // the rectangle's outline.
                int edges = 0;
                if (x==mix || x==max) edges++;
                if (y==miy || y==may) edges++;
                if (z==miz || z==maz) edges++;
                if (edges >= 2) { w.getBlockAt(x,y,z).setType(mat); cnt++; }
            }
            fut.complete("Built frame (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * This overload takes hollow instead of filled, needs no confirm flag and has no fixed
     * 1,000,000 ceiling; only the configured maximum limits it.
     */
    public String buildSphere(String wn, int cx, int cy, int cz, int radius, String mn, boolean hollow) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.sphere")) throw new IllegalStateException("Disabled.");
        if (radius < 0) throw new IllegalArgumentException("Radius cannot be negative.");
        if (radius > MAX_RADIUS_BLOCKS) throw new IllegalArgumentException("Radius too large (max 1000).");
        validateCoords(cx - radius, cy - radius, cz - radius);
        validateCoords(cx + radius, cy + radius, cz + radius);
        // Strict sphere volume = ceil(4/3 * pi * r^3), not bounding box
        long volume = (long) Math.ceil((4.0/3.0) * Math.PI * radius * radius * radius);
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Sphere volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(mn); int originX = cx, originY = cy, originZ = cz, r = radius; boolean h = hollow;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int x=-r; x<=r; x++) for (int y=-r; y<=r; y++) for (int z=-r; z<=r; z++) {
                double d = x*x+y*y+z*z;
                // hollow true keeps the shell (r-1)^2 <= d <= r^2; false fills the ball, the
                // reverse sense of the filled flag in the other overload.
                boolean place = h ? (d <= r*r && d >= (r-1)*(r-1)) : (d <= r*r);
                if (place) { w.getBlockAt(originX+x, originY+y, originZ+z).setType(mat); cnt++; }
            }
            fut.complete("Built sphere (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * This overload takes hollow instead of filled, needs no confirm flag, and is bounded only by
     * the configured maximum, not the fixed 1,000,000 ceiling.
     */
    public String buildCylinder(String wn, int cx, int cy, int cz, int radius, int height, String mn, boolean hollow) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.cylinder")) throw new IllegalStateException("Disabled.");
        if (radius < 0) throw new IllegalArgumentException("Radius cannot be negative.");
        if (height < 0) throw new IllegalArgumentException("Height cannot be negative.");
        if (radius > MAX_RADIUS_BLOCKS) throw new IllegalArgumentException("Radius too large (max 1000).");
        if (height > 320) throw new IllegalArgumentException("Height too large (max 320).");
        validateCoords(cx - radius, cy, cz - radius);
        validateCoords(cx + radius, cy + height, cz + radius);
        // Strict cylinder volume = ceil(pi * r^2 * h), not bounding box
        long volume = (long) Math.ceil(Math.PI * radius * radius * height);
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Cylinder volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(mn); int originX = cx, originY = cy, originZ = cz, r = radius, hgt = height; boolean h = hollow;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int y=0; y<hgt; y++) for (int x=-r; x<=r; x++) for (int z=-r; z<=r; z++) {
                double d = x*x+z*z;
                // Same disc or ring per layer as the other overload, with the flag meaning
                // reversed; the hollow form is open at both ends.
                boolean place = h ? (d <= r*r && d >= (r-1)*(r-1)) : (d <= r*r);
                if (place) { w.getBlockAt(originX+x, originY+y, originZ+z).setType(mat); cnt++; }
            }
            fut.complete("Built cylinder (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * Pyramid with independent base size and height, whose half-width shrinks in whole steps from
     * (baseSize-1)/2 towards 0 across the layers.
     */
    public String buildPyramid(String wn, int cx, int cy, int cz, int baseSize, int height, String mn, boolean hollow) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (baseSize < 1) throw new IllegalArgumentException("Base size must be >= 1.");
        if (height < 1) throw new IllegalArgumentException("Height must be >= 1.");
        if (baseSize > 1000) throw new IllegalArgumentException("Base size too large (max 1000).");
        if (height > 320) throw new IllegalArgumentException("Height too large (max 320).");
        validateCoords(cx - baseSize, cy, cz - baseSize);
        validateCoords(cx + baseSize, cy + height, cz + baseSize);
        // baseSize^2 * height is the bounding box of the footprint actually built when baseSize is
        // odd; even sizes build one block narrower.
        long pyramidBbox = (long) baseSize * baseSize * height;
        if (pyramidBbox > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Pyramid bounding volume " + pyramidBbox + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(mn); int originX = cx, originY = cy, originZ = cz, sz = baseSize, hght = height; boolean h = hollow;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int y=0; y<hght; y++) {
                // Integer maths divides y*((sz-1)/2) by hght-1 before subtracting. Base 9, height
                // 5 gives halves 4,3,2,1,0 (widths 9 down to 1); base 5, height 5 gives 2,2,1,1,0,
                // so layers repeat. Base 4 builds width 3, and height 1 gives one layer of the
                // base half-width.
                int half = Math.max(0, (sz - 1) / 2 - y * ((sz - 1) / 2) / Math.max(1, hght - 1));
                for (int x=-half; x<=half; x++) for (int z=-half; z<=half; z++) {
                    boolean edge = Math.abs(x)==half || Math.abs(z)==half;
                    // Hollow keeps each layer's outer ring; a layer of half 0 is a single edge
                    // block and is always placed.
                    if (!h || edge) { w.getBlockAt(originX+x, originY+y, originZ+z).setType(mat); cnt++; }
                }
            }
            fut.complete("Built pyramid (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildCone — stożek (radius w podstawie, height do wierzchołka).
     * Geometria: dla y∈[0..height) promień warstwy = round(radius * (height-1-y) / max(1, height-1)).
     */
    public String buildCone(String wn, int cx, int cy, int cz, int radius, int height, String mn) throws Exception {
        // Cones are governed by the sphere permission key, not a cone key.
        if (!ctx.getConfig().permissions().has("construction.sphere")) throw new IllegalStateException("Disabled.");
        if (radius < 0) throw new IllegalArgumentException("Radius cannot be negative.");
        if (height < 0) throw new IllegalArgumentException("Height cannot be negative.");
        if (radius > MAX_RADIUS_BLOCKS) throw new IllegalArgumentException("Radius too large (max 1000).");
        if (height > 320) throw new IllegalArgumentException("Height too large (max 320).");
        validateCoords(cx - radius, cy, cz - radius);
        validateCoords(cx + radius, cy + height, cz + radius);
        // Estimate pi*r^2*h/3: radius 4 and height 5 give ceil(83.78) = 84.
        long volume = (long) Math.ceil(Math.PI * radius * radius * height / 3.0);
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Cone volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(mn); int originX = cx, originY = cy, originZ = cz, r = radius, hgt = height;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int y=0; y<hgt; y++) {
                // r*(hgt-1-y) is an int product, then divided and rounded. Radius 4, height 5
                // gives layer radii 4,3,2,1,0, with a single block at the top. Height 1 gives one
                // layer of radius 0, a single block, and height 0 places nothing.
                int layerR = Math.max(0, (int) Math.round(r * (hgt - 1 - y) / (double) Math.max(1, hgt - 1)));
                int r2 = layerR * layerR;
                for (int x=-layerR; x<=layerR; x++) for (int z=-layerR; z<=layerR; z++) {
                    // Each layer is a filled disc; this method has no hollow option.
                    if (x*x+z*z <= r2) { w.getBlockAt(originX+x, originY+y, originZ+z).setType(mat); cnt++; }
                }
            }
            fut.complete("Built cone (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildTorus — obwarzanek (donut). Major radius = środek do środka tire,
     * minor radius = promień samej tire.
     */
    public String buildTorus(String wn, int cx, int cy, int cz, int majorRadius, int minorRadius, String mn) throws Exception {
        // The torus is governed by the sphere permission key.
        if (!ctx.getConfig().permissions().has("construction.sphere")) throw new IllegalStateException("Disabled.");
        if (majorRadius < 1) throw new IllegalArgumentException("Major radius must be >= 1.");
        if (minorRadius < 1) throw new IllegalArgumentException("Minor radius must be >= 1.");
        if (majorRadius > MAX_RADIUS_BLOCKS) throw new IllegalArgumentException("Major radius too large (max 1000).");
        if (minorRadius > MAX_RADIUS_BLOCKS) throw new IllegalArgumentException("Minor radius too large (max 1000).");
        // outer bounds the scan in x and z; y spans only ±minorRadius because the ring lies flat
        // around a vertical axis.
        int outer = majorRadius + minorRadius;
        validateCoords(cx - outer, cy - minorRadius, cz - outer);
        validateCoords(cx + outer, cy + minorRadius, cz + outer);
        // Radii 10 and 3 give 2*pi^2*10*9, about 1776.5, rounded up to 1777.
        long volume = (long) Math.ceil(2.0 * Math.PI * Math.PI * majorRadius * minorRadius * minorRadius);
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Torus volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(mn); int originX = cx, originY = cy, originZ = cz, R = majorRadius, r = minorRadius;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            int R2 = R * R, r2 = r * r;
            // The scan visits (2*outer+1)^2*(2r+1) cells. At (10,0,0) with R 10, ringDist is 0 and
            // the cell is placed; the centre has ringDist -10, and 100 > 9 keeps the hole open.
            // When r >= R the centre passes the test and the hole closes.
            for (int x=-outer; x<=outer; x++) for (int y=-r; y<=r; y++) for (int z=-outer; z<=outer; z++) {
                // Torus formula: (sqrt(x²+z²) - R)² + y² <= r²
                double ringDist = Math.sqrt((double) x*x + (double) z*z) - R;
                double d2 = ringDist * ringDist + (double) y * y;
                if (d2 <= r2) { w.getBlockAt(originX+x, originY+y, originZ+z).setType(mat); cnt++; }
            }
            fut.complete("Built torus (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * fillPattern — wypełnia region wzorem (checkerboard, stripes_x, stripes_y, stripes_z, bricks, noise).
     */
    public String fillPattern(String wn, int x1, int y1, int z1, int x2, int y2, int z2, String m1, String m2, String pattern) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        validateRegion(x1, y1, z1, x2, y2, z2);
        Material mat1 = validateBlockMaterial(m1); Material mat2 = validateBlockMaterial(m2);
        // A null pattern becomes "" and fails the check below; matching ignores case and
        // surrounding spaces.
        String pat = pattern == null ? "" : pattern.toLowerCase().trim();
        if (!pat.equals("checkerboard") && !pat.equals("stripes_x") && !pat.equals("stripes_y")
            && !pat.equals("stripes_z") && !pat.equals("bricks") && !pat.equals("noise"))
            throw new IllegalArgumentException("Unknown pattern: " + pattern + " (expected: checkerboard, stripes_x, stripes_y, stripes_z, bricks, noise)");
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fy = Math.min(y1,y2), ty = Math.max(y1,y2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        Material firstMat = mat1, secondMat = mat2; String patternKey = pat;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            Random rng = new Random();
            int cnt = 0;
            for (int x = fx; x <= tx; x++) for (int y = fy; y <= ty; y++) for (int z = fz; z <= tz; z++) {
                boolean pickA;
                switch (patternKey) {
                    // Parity uses world coordinates, not offsets from the corner, so neighbouring
                    // calls line up. & 1 yields 0 or 1 for negative sums too, where % 2 could
                    // yield -1.
                    case "checkerboard" -> pickA = ((x + y + z) & 1) == 0;
                    case "stripes_x" -> pickA = (x & 1) == 0;
                    case "stripes_y" -> pickA = (y & 1) == 0;
                    case "stripes_z" -> pickA = (z & 1) == 0;
                    // x>>1 groups columns in pairs, including negative ones (-2 and -1 both give
                    // -1), and each row of y flips the choice. Row 0 picks A at x 0,1 and B at x
                    // 2,3; row 1 is the reverse.
                    case "bricks" -> pickA = ((y + ((x >> 1) & 1)) & 1) == 0;
                    // noise uses a fresh unseeded Random per call, so repeated runs differ; the
                    // default arm cannot be reached after the pattern check.
                    case "noise" -> pickA = rng.nextBoolean();
                    default -> pickA = true;
                }
                w.getBlockAt(x, y, z).setType(pickA ? firstMat : secondMat);
                cnt++;
            }
            fut.complete("Filled " + cnt + " blocks with pattern '" + patternKey + "'");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * fillGradient — gradient pionowy: dolne warstwy materiał A, górne materiał B,
     * z mieszaniem w środku.
     */
    public String fillGradient(String wn, int x1, int y1, int z1, int x2, int y2, int z2,
                               String fromBlock, String toBlock) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        validateRegion(x1, y1, z1, x2, y2, z2);
        Material from = validateBlockMaterial(fromBlock); Material to = validateBlockMaterial(toBlock);
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fy = Math.min(y1,y2), ty = Math.max(y1,y2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        Material a = from, b = to; CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            int cnt = 0;
            // span is the height minus one, at least 1, so t runs from 0 at fy to 1 at ty. With fy
            // 60 and ty 70, y 63 (t 0.3) gets A, y 64 (t 0.4) is in the middle band and even so A,
            // y 65 B, y 66 (t 0.6) still middle and A, y 67 B. One layer is all A; two layers give
            // A then B.
            int span = Math.max(1, ty - fy);
            for (int x = fx; x <= tx; x++) for (int y = fy; y <= ty; y++) for (int z = fz; z <= tz; z++) {
                // Poniżej 40% → A, powyżej 60% → B, pomiędzy → naprzemiennie co warstwę
                double t = (double) (y - fy) / span;
                Material chosen;
                if (t < 0.4) chosen = a;
                else if (t > 0.6) chosen = b;
                else chosen = ((y - fy) % 2 == 0) ? a : b;
                w.getBlockAt(x, y, z).setType(chosen);
                cnt++;
            }
            fut.complete("Filled " + cnt + " blocks with vertical gradient");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * scatterBlocks — losowo rozrzuca materiał z danym density (procent).
     * Density 50 = ~50% boxów wypełnione wybranym materiałem.
     */
    public String scatterBlocks(String wn, int x1, int y1, int z1, int x2, int y2, int z2, String mn, int density) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        // Density is a percentage, checked before the region.
        if (density < 1 || density > 100) throw new IllegalArgumentException("Density must be 1-100 (got " + density + ").");
        validateRegion(x1, y1, z1, x2, y2, z2);
        Material mat = validateBlockMaterial(mn);
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fy = Math.min(y1,y2), ty = Math.max(y1,y2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        int d = density;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            Random rng = new Random();
            int cnt = 0;
            for (int x = fx; x <= tx; x++) for (int y = fy; y <= ty; y++) for (int z = fz; z <= tz; z++) {
                // nextInt(100) yields 0 to 99, so each cell is replaced with probability
                // density/100 and 100 replaces all. Unchosen cells keep what they had; a 10x10x10
                // box at density 30 expects about 300.
                if (rng.nextInt(100) < d) { w.getBlockAt(x, y, z).setType(mat); cnt++; }
            }
            fut.complete("Scattered " + cnt + " blocks (density=" + d + "%)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * mirrorRegion — mirror całego regionu wzdłuż axis (x/y/z). Iteruje blok-po-bloku
     * dwukrotnie (najpierw źródło → bufor, potem bufor → mirrored position).
     * Wymaga bufora na całą objętość regionu.
     */
    public String mirrorRegion(String wn, int x1, int y1, int z1, int x2, int y2, int z2, String axis) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.clone")) throw new IllegalStateException("Disabled.");
        if (axis == null) throw new IllegalArgumentException("Axis required (x, y, or z).");
        String ax = axis.toLowerCase().trim();
        // The axis is accepted in any case after trimming.
        if (!ax.equals("x") && !ax.equals("y") && !ax.equals("z"))
            throw new IllegalArgumentException("Axis must be x, y, or z (got '" + axis + "').");
        validateRegion(x1, y1, z1, x2, y2, z2);
        int mix = Math.min(x1,x2), max = Math.max(x1,x2), miy = Math.min(y1,y2), may = Math.max(y1,y2), miz = Math.min(z1,z2), maz = Math.max(z1,z2);
        int wdh = max - mix, hgt = may - miy, dpt = maz - miz;
        String axisName = ax;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            // The reflection happens inside the same box; every cell is buffered first so that
            // writes never feed later reads.
            Material[][][] buf = new Material[wdh+1][hgt+1][dpt+1];
            // Faza 1: zapisz stan źródłowy do bufora
            for (int x=0; x<=wdh; x++) for (int y=0; y<=hgt; y++) for (int z=0; z<=dpt; z++)
                buf[x][y][z] = w.getBlockAt(mix+x, miy+y, miz+z).getType();
            int cnt = 0;
            // Faza 2: wklej w mirrored positions
            for (int x=0; x<=wdh; x++) for (int y=0; y<=hgt; y++) for (int z=0; z<=dpt; z++) {
                int tx, ty, tz;
                switch (axisName) {
                    // For x, offset x maps to wdh-x: with x from 10 to 14 the block at 11 moves to
                    // 13 and the middle column 12 maps to itself. y and z reflect the same way on
                    // their own axis.
                    case "x" -> { tx = wdh - x; ty = y; tz = z; }
                    case "y" -> { tx = x; ty = hgt - y; tz = z; }
                    default -> { tx = x; ty = y; tz = dpt - z; }
                }
                w.getBlockAt(mix+tx, miy+ty, miz+tz).setType(buf[x][y][z]);
                cnt++;
            }
            fut.complete("Mirrored region across " + axisName + " axis (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * rotateRegion — obraca region o 0/90/180/270 stopni wokół osi Y,
     * w kwadratowym obszarze o boku max(szerokość, głębokość).
     */
    public String rotateRegion(String wn, int x1, int y1, int z1, int x2, int y2, int z2, int degrees) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.clone")) throw new IllegalStateException("Disabled.");
        if (degrees != 0 && degrees != 90 && degrees != 180 && degrees != 270)
            throw new IllegalArgumentException("Degrees must be 0, 90, 180, or 270 (got " + degrees + ").");
        validateRegion(x1, y1, z1, x2, y2, z2);
        int mix = Math.min(x1,x2), max = Math.max(x1,x2), miy = Math.min(y1,y2), may = Math.max(y1,y2), miz = Math.min(z1,z2), maz = Math.max(z1,z2);
        // side is the larger of the two index extents, so the square has side+1 blocks per axis
        // from the min corner. A 5x3 footprint (wdh 4, dpt 2) is treated as 5x5, and the cells
        // beyond the region on the short axis are read and rotated too.
        int wdh = max - mix, dpt = maz - miz; int side = Math.max(wdh, dpt); // square bbox
        int hgt = may - miy;
        // This second check can fail for a region that passed the first, because the square
        // reaches further than the region on its shorter axis.
        validateRegion(mix, miy, miz, mix + side, may, miz + side); // the square is what is written
        int deg = degrees;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            Material[][][] buf = new Material[side+1][hgt+1][side+1];
            // Faza 1: copy to bufor w (origin) coords
            for (int x=0; x<=side; x++) for (int y=0; y<=hgt; y++) for (int z=0; z<=side; z++) {
                buf[x][y][z] = w.getBlockAt(mix + x, miy+y, miz + z).getType();
            }
            int cnt = 0;
            // Faza 2: przepisz z rotacją
            for (int x=0; x<=side; x++) for (int y=0; y<=hgt; y++) for (int z=0; z<=side; z++) {
                int tx, tz;
                switch (deg) {
                    // Offsets rotate inside the square: for 90, (x,z) goes to (z, side-x), so with
                    // side 4, (1,0) lands at (0,3) and (4,4) at (4,0). 180 and 270 are that map
                    // applied twice and three times, and 0 rewrites every cell in place.
                    case 90 -> { tx = z; tz = side - x; }
                    case 180 -> { tx = side - x; tz = side - z; }
                    case 270 -> { tx = side - z; tz = x; }
                    default -> { tx = x; tz = z; }
                }
                int px = mix + tx, pz = miz + tz;
                w.getBlockAt(px, miy + y, pz).setType(buf[x][y][z]);
                cnt++;
            }
            // The count is (side+1)^2*(hgt+1), the whole square whatever the angle.
            fut.complete("Rotated region " + deg + "° (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * stackRegion — powiela region N razy w danym kierunku (x/y/z offset =
     * odpowiedni wymiar bbox).
     */
    public String stackRegion(String wn, int x1, int y1, int z1, int x2, int y2, int z2, int count, String direction) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.clone")) throw new IllegalStateException("Disabled.");
        if (direction == null) throw new IllegalArgumentException("Direction required.");
        String dir = direction.trim().toLowerCase();
        if (!(dir.equals("+x") || dir.equals("-x") || dir.equals("+y") || dir.equals("-y") || dir.equals("+z") || dir.equals("-z")))
            throw new IllegalArgumentException("Direction must be +x/-x/+y/-y/+z/-z (got '" + direction + "').");
        if (count < 1) throw new IllegalArgumentException("Count must be >= 1.");
        if (count > 64) throw new IllegalArgumentException("Count too large (max 64).");
        validateRegion(x1, y1, z1, x2, y2, z2);
        int mix = Math.min(x1,x2), max = Math.max(x1,x2), miy = Math.min(y1,y2), may = Math.max(y1,y2), miz = Math.min(z1,z2), maz = Math.max(z1,z2);
        int wdh = max - mix, hgt = may - miy, dpt = maz - miz;
        // The copies together form one box beside the source; its corners and volume are checked too.
        switch (dir) {
            // Copies are offset by the full size (extent+1), so they touch without overlap. For +x
            // with x 0 to 4 and count 3, the copies fill 5-9, 10-14 and 15-19, and the box
            // validated here runs from 5 to 4+3*5 = 19.
            case "+x" -> validateRegion(max + 1, miy, miz, max + count * (wdh + 1), may, maz);
            case "-x" -> validateRegion(mix - count * (wdh + 1), miy, miz, mix - 1, may, maz);
            case "+y" -> validateRegion(mix, may + 1, miz, max, may + count * (hgt + 1), maz);
            case "-y" -> validateRegion(mix, miy - count * (hgt + 1), miz, max, miy - 1, maz);
            case "+z" -> validateRegion(mix, miy, maz + 1, max, may, maz + count * (dpt + 1));
            default -> validateRegion(mix, miy, miz - count * (dpt + 1), max, may, miz - 1);
        }
        String dirName = dir; int repeats = count;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            // Bufor źródła
            Material[][][] buf = new Material[wdh+1][hgt+1][dpt+1];
            for (int x=0; x<=wdh; x++) for (int y=0; y<=hgt; y++) for (int z=0; z<=dpt; z++)
                buf[x][y][z] = w.getBlockAt(mix+x, miy+y, miz+z).getType();
            int cnt = 0;
            // The source is buffered once and every copy reads from the buffer, so no copy reads
            // blocks written by another copy.
            for (int step=1; step<=repeats; step++) {
                int ox = 0, oy = 0, oz = 0;
                // The direction was checked before scheduling, so exactly one arm matches and no
                // default is needed.
                switch (dirName) {
                    case "+x" -> ox = step * (wdh + 1);
                    case "-x" -> ox = -step * (wdh + 1);
                    case "+y" -> oy = step * (hgt + 1);
                    case "-y" -> oy = -step * (hgt + 1);
                    case "+z" -> oz = step * (dpt + 1);
                    case "-z" -> oz = -step * (dpt + 1);
                }
                for (int x=0; x<=wdh; x++) for (int y=0; y<=hgt; y++) for (int z=0; z<=dpt; z++) {
                    w.getBlockAt(mix+ox+x, miy+oy+y, miz+oz+z).setType(buf[x][y][z]);
                    cnt++;
                }
            }
            fut.complete("Stacked region " + repeats + "x in direction " + dirName + " (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * hollowRegion — usuwa blocks z wnętrza regionu (zostaje tylko skorupa 1-block-thick).
     * Gdy któryś wymiar regionu jest mniejszy niż 3, nic nie jest usuwane.
     */
    public String hollowRegion(String wn, int x1, int y1, int z1, int x2, int y2, int z2) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        validateRegion(x1, y1, z1, x2, y2, z2);
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fy = Math.min(y1,y2), ty = Math.max(y1,y2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // Exclusive bounds give the same interior as hollowOut's inner bounds, but no confirm
            // flag is required. A 4x10x4 box clears 2*8*2 = 32 blocks.
            for (int x = fx+1; x < tx; x++) for (int y = fy+1; y < ty; y++) for (int z = fz+1; z < tz; z++) {
                w.getBlockAt(x, y, z).setType(Material.AIR);
                cnt++;
            }
            fut.complete("Hollowed region (" + cnt + " blocks removed)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * outlineRegion — stawia bloki tylko we wnętrzach ścian regionu
     * (bez krawędzi i narożników).
     */
    public String outlineRegion(String wn, int x1, int y1, int z1, int x2, int y2, int z2, String mn) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        validateRegion(x1, y1, z1, x2, y2, z2);
        Material mat = validateBlockMaterial(mn);
        int mix = Math.min(x1,x2), max = Math.max(x1,x2), miy = Math.min(y1,y2), may = Math.max(y1,y2), miz = Math.min(z1,z2), maz = Math.max(z1,z2);
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int x=mix; x<=max; x++) for (int y=miy; y<=may; y++) for (int z=miz; z<=maz; z++) {
                // In a 3x3x3 box only the six face centres have exactly one boundary coordinate,
                // giving 6 blocks. A flat region (y1 == y2) puts every cell on the y boundary, so
                // the inside of the rectangle is filled and its border left empty.
                int faceCount = 0;
                if (x==mix || x==max) faceCount++;
                if (y==miy || y==may) faceCount++;
                if (z==miz || z==maz) faceCount++;
                // Dokładnie JEDNA skrajna współrzędna = wnętrze ściany; dwie lub trzy = krawędź/narożnik (pomijane)
                if (faceCount == 1) { w.getBlockAt(x, y, z).setType(mat); cnt++; }
            }
            fut.complete("Outlined region (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * flattenRegion — "uplaszcza" obszar X-Z do danego Y: dopełnia doły materiałem
     * i usuwa (air) wszystko ponad poziomem.
     */
    public String flattenRegion(String wn, int x1, int z1, int x2, int z2, int yLevel, String mn) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        // yLevel is bounded by MIN_Y and MAX_Y before the corners are passed to validateCoords.
        if (yLevel < MIN_Y || yLevel > MAX_Y) throw new IllegalArgumentException("Y level out of bounds: " + yLevel);
        validateCoords(Math.min(x1,x2), yLevel, Math.min(z1,z2)); validateCoords(Math.max(x1,x2), yLevel, Math.max(z1,z2));
        long area = (long) (Math.abs(x2-x1)+1) * (Math.abs(z2-z1)+1);
        if (area > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Flatten area " + area + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(mn);
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fz = Math.min(z1,z2), tz = Math.max(z1,z2), y = yLevel;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            int placed = 0, cleared = 0;
            for (int x=fx; x<=tx; x++) for (int z=fz; z<=tz; z++) {
                // getHighestBlockYAt gives the column's current top; the column is then filled up
                // to y or cut down to y, and left alone when its top already equals y.
                int top = w.getHighestBlockYAt(x, z);
                if (top < y) {
                    // Filling starts just above the old top, so hollows below the surface stay as
                    // they are: top 60 and y 64 places blocks at 61 to 64.
                    for (int yy=top+1; yy<=y; yy++) { w.getBlockAt(x, yy, z).setType(mat); placed++; }
                } else if (top > y) {
                    // Cutting clears from y+1 to the old top, so top 70 and y 64 clears 6 blocks;
                    // the block at y is then filled only if it is AIR, giving a solid surface at
                    // y.
                    for (int yy=y+1; yy<=top; yy++) { w.getBlockAt(x, yy, z).setType(Material.AIR); cleared++; }
                    // Jeśli na samym poziomie docelowym jest powietrze, wypełnij je materiałem
                    if (w.getBlockAt(x, y, z).getType() == Material.AIR) {
                        w.getBlockAt(x, y, z).setType(mat); placed++;
                    }
                }
            }
            // The column count comes from the bounds, so it equals the area even when some columns
            // needed no change.
            fut.complete("Flattened " + (tx-fx+1)*(tz-fz+1) + " columns (placed=" + placed + ", cleared=" + cleared + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * smoothRegion — wygładza wysokość terenu (top-surface Y): uśrednia każdą kolumnę
     * z jej 4 sąsiadami x/z, potem dopełnia lub ścina najwyżej kilka bloków na kolumnę.
     */
    public String smoothRegion(String wn, int x1, int y1, int z1, int x2, int y2, int z2, int iterations, String fillBlock) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (iterations < 1) throw new IllegalArgumentException("Iterations must be >= 1.");
        if (iterations > 10) throw new IllegalArgumentException("Iterations too large (max 10).");
        validateRegion(x1, y1, z1, x2, y2, z2);
        // Only the x-z area is limited here, on top of the box volume already checked by
        // validateRegion.
        long area = (long) (Math.abs(x2-x1)+1) * (Math.abs(z2-z1)+1);
        if (area > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Smooth area " + area + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        // A null or empty fillBlock falls back to GRASS_BLOCK.
        Material surface = (fillBlock != null && !fillBlock.isEmpty()) ? validateBlockMaterial(fillBlock) : Material.GRASS_BLOCK;
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fy = Math.min(y1,y2), ty = Math.max(y1,y2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        int its = iterations;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            // Bufor wysokości z surface y dla każdej kolumny
            int[][] heightmap = new int[tx-fx+1][tz-fz+1];
            // Heights are read from the world once; every pass works on this array, and only the
            // final result touches blocks.
            for (int x=fx; x<=tx; x++) for (int z=fz; z<=tz; z++) heightmap[x-fx][z-fz] = w.getHighestBlockYAt(x, z);
            int changed = 0;
            for (int it=0; it<its; it++) {
                int[][] next = new int[tx-fx+1][tz-fz+1];
                // Each pass writes the rounded mean of a cell and its in-range x/z neighbours into
                // a new array, so order within a pass does not matter. Interior cells average 5
                // values, edges 4, corners 3: a column at 70 among four at 64 gives 326/5 = 65.2,
                // which rounds to 65.
                for (int i=0; i<heightmap.length; i++) for (int j=0; j<heightmap[0].length; j++) {
                    int sum = heightmap[i][j];
                    int cnt = 1;
                    if (i > 0) { sum += heightmap[i-1][j]; cnt++; }
                    if (i < heightmap.length-1) { sum += heightmap[i+1][j]; cnt++; }
                    if (j > 0) { sum += heightmap[i][j-1]; cnt++; }
                    if (j < heightmap[0].length-1) { sum += heightmap[i][j+1]; cnt++; }
                    next[i][j] = Math.round((float) sum / cnt);
                }
                heightmap = next;
            }
            // Apply: if newHeight > oldHeight → add fill, else remove
            for (int x=fx; x<=tx; x++) for (int z=fz; z<=tz; z++) {
                int newY = heightmap[x-fx][z-fz];
                if (newY < fy || newY > ty) continue; // outside Y band
                int current = w.getHighestBlockYAt(x, z);
                if (current <= MIN_Y) continue;
                if (current < newY) {
                    // Fill from max(current+1, newY-2) to newY
                    int fillBottom = Math.max(current + 1, newY - 2);
                    for (int yy = fillBottom; yy <= newY; yy++) { w.getBlockAt(x, yy, z).setType(surface); changed++; }
                } else if (current > newY) {
                    // Remove from newY+1 to min(current, newY+2)
                    int clearTop = Math.min(current, newY + 2);
                    for (int yy = newY + 1; yy <= clearTop; yy++) { w.getBlockAt(x, yy, z).setType(Material.AIR); changed++; }
                }
            }
            fut.complete("Smoothed terrain over " + its + " iterations (" + changed + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildTree — drzewo (oak/spruce/birch/jungle/acacia/dark_oak) przy (x, y, z).
     * Stawia pień z logów o wysokości `height` od y w górę, potem generuje
     * drzewo Bukkit TreeType w tym miejscu.
     */
    public String buildTree(String wn, int x, int y, int z, String treeType, int height) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (height < 1) throw new IllegalArgumentException("Height must be >= 1.");
        if (height > 100) throw new IllegalArgumentException("Height too large (max 100).");
        validateCoords(x, y, z);
        validateCoords(x, y + height, z);
        if (treeType == null) throw new IllegalArgumentException("Tree type required.");
        TreeType type;
        Material logMat;
        // Names are matched case-insensitively after trimming; spruce maps to REDWOOD and oak to
        // TREE.
        switch (treeType.toLowerCase().trim()) {
            case "oak" -> { type = TreeType.TREE; logMat = Material.OAK_LOG; }
            case "spruce" -> { type = TreeType.REDWOOD; logMat = Material.SPRUCE_LOG; }
            case "birch" -> { type = TreeType.BIRCH; logMat = Material.BIRCH_LOG; }
            case "jungle" -> { type = TreeType.JUNGLE; logMat = Material.JUNGLE_LOG; }
            case "acacia" -> { type = TreeType.ACACIA; logMat = Material.ACACIA_LOG; }
            case "dark_oak" -> { type = TreeType.DARK_OAK; logMat = Material.DARK_OAK_LOG; }
            default -> throw new IllegalArgumentException("Unknown tree type: " + treeType + " (expected: oak, spruce, birch, jungle, acacia, dark_oak)");
        }
        int px = x, py = y, pz = z, h = height;
        TreeType t = type; Material log = logMat;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            // Place trunk first
            for (int dy=0; dy<h; dy++) w.getBlockAt(px, py + dy, pz).setType(log);
            // Generate canopy via Bukkit TreeType
            boolean ok = w.generateTree(new Location(w, px + 0.5, py, pz + 0.5), t);
            if (!ok) { fut.completeExceptionally(new IllegalStateException("Tree generation failed (no space or unsupported for this world).")); return; }
            fut.complete("Grew " + t.name() + " tree at " + px + "," + py + "," + pz);
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildBridge — most z (x1,y1,z1) do (x2,y2,z2) o szerokości `width`,
     * z balustradami po bokach i opcjonalnymi torami na środku.
     */
    public String buildBridge(String wn, int x1, int y1, int z1, int x2, int y2, int z2,
                              int width, String mn, boolean withRails) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        // Width is limited to 1 to 7 blocks.
        if (width < 1 || width > 7) throw new IllegalArgumentException("Width must be 1-7 (got " + width + ").");
        validateCoords(x1, y1, z1); validateCoords(x2, y2, z2);
        Material mat = validateBlockMaterial(mn);
        Material rails = withRails ? Material.RAIL : null;
        int fx1 = x1, fy1 = y1, fz1 = z1, fx2 = x2, fy2 = y2, fz2 = z2, wdh = width;
        Material railMat = rails;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            int dx = fx2 - fx1, dy = fy2 - fy1, dz = fz2 - fz1;
            int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz));
            if (steps == 0) { fut.completeExceptionally(new IllegalArgumentException("Bridge endpoints must differ.")); return; }
            int cnt = 0;
            // Even widths lose a block: width 4 gives half 1 and offsets -1 to 1, a deck 3 wide.
            int half = (wdh - 1) / 2;
            for (int i = 0; i <= steps; i++) {
                // Math.round on a float returns an int; as in buildLine, each step moves at most
                // one block on each axis.
                int cx = Math.round(fx1 + (float) dx * i / steps);
                int cy = Math.round(fy1 + (float) dy * i / steps);
                int cz = Math.round(fz1 + (float) dz * i / steps);
                // Determine perpendicular direction (the axis with smaller span is perpendicular)
                // For a simple bridge: perpendicular axis is Z if dx dominates, else X
                int ox, oz;
                // Width runs along z when the x change is at least the z change, otherwise along
                // x; a tie, including a purely vertical bridge, spreads along z.
                if (Math.abs(dx) >= Math.abs(dz)) { ox = 0; oz = 1; } else { ox = 1; oz = 0; }
                for (int off = -half; off <= half; off++) {
                    int bx = cx + ox * off, bz = cz + oz * off;
                    // Deck
                    w.getBlockAt(bx, cy, bz).setType(mat); cnt++;
                    // Railings at outermost edges (off == -half or off == half)
                    if (off == -half || off == half) { w.getBlockAt(bx, cy + 1, bz).setType(mat); cnt++; }
                }
                // Rail track along the center line
                if (railMat != null) { w.getBlockAt(cx, cy + 1, cz).setType(railMat); cnt++; }
            }
            fut.complete("Built bridge (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * placeTorches — postawia pochodnie / lanterns / soul torches co `spacing`
     * bloków w siatce x-z regionu. Kładzie je nad najwyższym nie-powietrznym
     * blokiem w danej kolumnie.
     */
    public String placeTorches(String wn, int x1, int y1, int z1, int x2, int y2, int z2,
                               int spacing, String torchType) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (spacing < 1) throw new IllegalArgumentException("Spacing must be >= 1 (got " + spacing + ").");
        if (spacing > 64) throw new IllegalArgumentException("Spacing too large (max 64).");
        if (torchType == null) throw new IllegalArgumentException("Torch type required.");
        Material torch;
        // The type is uppercased and trimmed, then matched to one of four materials.
        switch (torchType.toUpperCase().trim()) {
            case "TORCH" -> torch = Material.TORCH;
            case "SOUL_TORCH" -> torch = Material.SOUL_TORCH;
            case "LANTERN" -> torch = Material.LANTERN;
            case "SHROOMLIGHT" -> torch = Material.SHROOMLIGHT;
            default -> throw new IllegalArgumentException("Unknown torch type: " + torchType + " (expected: TORCH, SOUL_TORCH, LANTERN, SHROOMLIGHT)");
        }
        validateRegion(x1, y1, z1, x2, y2, z2);
        long area = (long) (Math.abs(x2-x1)+1) * (Math.abs(z2-z1)+1);
        if (area > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Region area " + area + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fy = Math.min(y1,y2), ty = Math.max(y1,y2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        int sp = spacing;
        Material t = torch;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // Grid points start at the min corner and step by spacing in x and z: spacing 4 over x
            // 0 to 10 hits 0, 4 and 8.
            for (int x=fx; x<=tx; x+=sp) for (int z=fz; z<=tz; z+=sp) {
                // Find top of solid column — iterate from ty down to fy, check for non-air
                int surface = Integer.MIN_VALUE;
                // Scans each column downward from ty to fy and stops at the first non-AIR block; a
                // column that is all AIR within the band is skipped.
                for (int y = ty; y >= fy; y--) {
                    if (w.getBlockAt(x, y, z).getType() != Material.AIR) { surface = y; break; }
                }
                if (surface == Integer.MIN_VALUE) continue;
                // Place torch at surface+1 if that's air
                if (surface + 1 <= MAX_Y && w.getBlockAt(x, surface + 1, z).getType() == Material.AIR) {
                    w.getBlockAt(x, surface + 1, z).setType(t); cnt++;
                }
            }
            fut.complete("Placed " + cnt + " " + t.name() + " (spacing=" + sp + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * generateGarden — losowo rozmieszcza kwiaty i trawę nad najwyższym blokiem
     * grass/dirt w każdej kolumnie; flowerDensity i grassDensity to procenty.
     */
    public String generateGarden(String wn, int x1, int y1, int z1, int x2, int y2, int z2,
                                 int flowerDensity, int grassDensity) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        // Each density is capped at 50, so the two together never pass 100 and one roll can split
        // between them.
        if (flowerDensity < 1 || flowerDensity > 50) throw new IllegalArgumentException("Flower density must be 1-50 (got " + flowerDensity + ").");
        if (grassDensity < 1 || grassDensity > 50) throw new IllegalArgumentException("Grass density must be 1-50 (got " + grassDensity + ").");
        validateRegion(x1, y1, z1, x2, y2, z2);
        long area = (long) (Math.abs(x2-x1)+1) * (Math.abs(z2-z1)+1);
        if (area > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Region area " + area + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fy = Math.min(y1,y2), ty = Math.max(y1,y2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        int fd = flowerDensity, gd = grassDensity;
        Material[] flowers = new Material[]{ Material.POPPY, Material.DANDELION, Material.BLUE_ORCHID, Material.ALLIUM, Material.AZURE_BLUET, Material.RED_TULIP, Material.OXEYE_DAISY, Material.CORNFLOWER };
        Material[] grasses = new Material[]{ Material.GRASS, Material.FERN, Material.TALL_GRASS };
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            Random rng = new Random();
            int flowersPlaced = 0, grassPlaced = 0;
            for (int x=fx; x<=tx; x++) for (int z=fz; z<=tz; z++) {
                // Find grass top
                int surface = Integer.MIN_VALUE;
                // The scan stops at the highest GRASS_BLOCK or DIRT in the band even if other
                // blocks lie above it; the cell above must then be AIR or the column is skipped.
                for (int y = ty; y >= fy; y--) {
                    Material m = w.getBlockAt(x, y, z).getType();
                    if (m == Material.GRASS_BLOCK || m == Material.DIRT) { surface = y; break; }
                }
                if (surface == Integer.MIN_VALUE || surface + 1 > MAX_Y) continue;
                if (w.getBlockAt(x, surface + 1, z).getType() != Material.AIR) continue;
                // One roll per column decides: below fd a flower, below fd+gd a grass, otherwise
                // nothing. With 10 and 30, rolls 0-9 give flowers, 10-39 grass, and 40-99 leave
                // 60% of columns bare.
                int roll = rng.nextInt(100);
                if (roll < fd) {
                    // Each plant is drawn uniformly from its array, eight flowers or three
                    // grasses.
                    Material pick = flowers[rng.nextInt(flowers.length)];
                    w.getBlockAt(x, surface + 1, z).setType(pick);
                    flowersPlaced++;
                } else if (roll < fd + gd) {
                    Material pick = grasses[rng.nextInt(grasses.length)];
                    w.getBlockAt(x, surface + 1, z).setType(pick);
                    grassPlaced++;
                }
            }
            fut.complete("Generated garden (" + flowersPlaced + " flowers, " + grassPlaced + " grass)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * generateRuins — losowo stosuje weathered variants (cobblestone, mossy_cobblestone,
     * stone_bricks, cracked_stone_bricks) na PERYMETRZE regionu o danym density.
     */
    public String generateRuins(String wn, int x1, int y1, int z1, int x2, int y2, int z2, int density) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (density < 1 || density > 100) throw new IllegalArgumentException("Density must be 1-100 (got " + density + ").");
        validateRegion(x1, y1, z1, x2, y2, z2);
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fy = Math.min(y1,y2), ty = Math.max(y1,y2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        int d = density;
        Material[] stones = new Material[]{ Material.COBBLESTONE, Material.MOSSY_COBBLESTONE, Material.STONE_BRICKS, Material.CRACKED_STONE_BRICKS, Material.MOSSY_STONE_BRICKS, Material.STONE };
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            Random rng = new Random();
            int placed = 0;
            for (int x=fx; x<=tx; x++) for (int y=fy; y<=ty; y++) for (int z=fz; z<=tz; z++) {
                // Perimeter only (any of x, y, z at extreme)
                boolean bx = (x==fx || x==tx), by = (y==fy || y==ty), bz = (z==fz || z==tz);
                // A cell is on the shell when any of its coordinates is on the boundary, so all
                // six faces qualify, top and bottom included.
                if (!(bx || by || bz)) continue;
                // The current block is not examined, so air on the shell can turn into stone as
                // readily as solid blocks are swapped. Density 25 on a 5x5x5 box, whose shell has
                // 125-27 = 98 cells, places about 25 on average.
                if (rng.nextInt(100) < d) {
                    Material pick = stones[rng.nextInt(stones.length)];
                    w.getBlockAt(x, y, z).setType(pick);
                    placed++;
                }
            }
            fut.complete("Generated ruins (" + placed + " weathered blocks, density=" + d + "%)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * scatterTrees — losowo stawia `count` drzew w danym region x-z (y = surface).
     * Używa Bukkit TreeType, to samo mapowanie typów co buildTree.
     */
    public String scatterTrees(String wn, int x1, int z1, int x2, int z2, int count, String treeType) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (count < 1) throw new IllegalArgumentException("Count must be >= 1 (got " + count + ").");
        if (count > 5000) throw new IllegalArgumentException("Count too large (max 5000).");
        if (treeType == null) throw new IllegalArgumentException("Tree type required.");
        String tt = treeType.toLowerCase().trim();
        if (!(tt.equals("oak") || tt.equals("spruce") || tt.equals("birch") || tt.equals("jungle") || tt.equals("acacia") || tt.equals("dark_oak") || tt.equals("random")))
            throw new IllegalArgumentException("Unknown tree type: " + treeType + " (expected: oak, spruce, birch, jungle, acacia, dark_oak, random)");
        long area = (long) (Math.abs(x2-x1)+1) * (Math.abs(z2-z1)+1);
        if (area > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Region area " + area + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        // y is not an input, so the corners are validated at MIN_Y and MAX_Y to cover any surface
        // height.
        validateCoords(Math.min(x1,x2), MIN_Y, Math.min(z1,z2)); validateCoords(Math.max(x1,x2), MAX_Y, Math.max(z1,z2));
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        int n = count; String tChoice = tt;
        String[] pickable = { "oak", "spruce", "birch", "jungle", "acacia", "dark_oak" };
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            Random rng = new Random();
            int placed = 0, failed = 0;
            for (int i=0; i<n; i++) {
                // Columns are drawn with replacement, so a column can be picked more than once,
                // and later draws read the highest block after earlier trees have grown.
                int x = fx + rng.nextInt(tx - fx + 1);
                int z = fz + rng.nextInt(tz - fz + 1);
                int y = w.getHighestBlockYAt(x, z) + 1;
                // random picks one of the six names separately for each tree.
                String chosen = tChoice.equals("random") ? pickable[rng.nextInt(pickable.length)] : tChoice;
                TreeType type;
                switch (chosen) {
                    case "oak" -> type = TreeType.TREE;
                    case "spruce" -> type = TreeType.REDWOOD;
                    case "birch" -> type = TreeType.BIRCH;
                    case "jungle" -> type = TreeType.JUNGLE;
                    case "acacia" -> type = TreeType.ACACIA;
                    // The names were checked before scheduling, so this default is reached only by
                    // dark_oak.
                    default -> type = TreeType.DARK_OAK;
                }
                // A false from generateTree is counted as a failure, not raised, so the call
                // succeeds even when no tree grows.
                if (w.generateTree(new Location(w, x + 0.5, y, z + 0.5), type)) placed++;
                else failed++;
            }
            fut.complete("Scattered trees (" + placed + " placed, " + failed + " failed, type=" + tChoice + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildPillar — pionowy filar o przekroju (2·radius−1)² z opcjonalnym capBlock na górze.
     * radius=1 daje filar 1×1.
     */
    public String buildPillar(String wn, int x, int y, int z, int height, int radius, String block, String capBlock) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (height < 1) throw new IllegalArgumentException("Height must be >= 1 (got " + height + ").");
        if (height > 320) throw new IllegalArgumentException("Height too large (max 320).");
        if (radius < 1 || radius > 16) throw new IllegalArgumentException("Radius must be 1-16 (got " + radius + ").");
        validateCoords(x - radius, y, z - radius);
        validateCoords(x + radius, y + height, z + radius);
        // The footprint is (2r-1)^2: radius 3 gives 5x5, and with height 10 the volume is 250.
        // Coordinates are validated at ±radius, one block beyond the footprint.
        long volume = (long) (2 * radius - 1) * (2 * radius - 1) * height;
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Pillar volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(block);
        // A null or empty capBlock means no cap layer.
        Material cap = (capBlock != null && !capBlock.isEmpty()) ? validateBlockMaterial(capBlock) : null;
        int px = x, py = y, pz = z, h = height, r = radius;
        Material capMat = cap;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // Body — solid square footprint from -(r-1) to r-1
            for (int dx=-(r-1); dx<=r-1; dx++) for (int dz=-(r-1); dz<=r-1; dz++)
                for (int dy=0; dy<h; dy++) { w.getBlockAt(px+dx, py+dy, pz+dz).setType(mat); cnt++; }
            // Cap on top one y-level above body
            if (capMat != null && py + h <= MAX_Y) {
                for (int dx=-(r-1); dx<=r-1; dx++) for (int dz=-(r-1); dz<=r-1; dz++) {
                    w.getBlockAt(px+dx, py+h, pz+dz).setType(capMat); cnt++;
                }
            }
            fut.complete("Built pillar (" + cnt + " blocks, height=" + h + ", radius=" + r + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildArch — łuk między dwoma punktami, wznoszący się eliptycznie
     * do `height` ponad y1 w środku rozpiętości.
     * x1,y1,z1 = lewy endpoint, x2,y2,z2 = prawy. width = thickness of arch ribs (1-7).
     */
    public String buildArch(String wn, int x1, int y1, int z1, int x2, int y2, int z2,
                            int width, int height, String block) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (width < 1 || width > 7) throw new IllegalArgumentException("Width must be 1-7 (got " + width + ").");
        if (height < 1) throw new IllegalArgumentException("Height must be >= 1 (got " + height + ").");
        if (height > 64) throw new IllegalArgumentException("Height too large (max 64).");
        validateCoords(x1, y1, z1); validateCoords(x2, y2 + height, z2);
        Material mat = validateBlockMaterial(block);
        int fx1 = x1, fy1 = y1, fz1 = z1, fx2 = x2, fy2 = y2, fz2 = z2, wdh = width, ht = height;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            int dx = fx2 - fx1, dz = fz2 - fz1;
            // span is the larger horizontal difference; y2 is only validated and plays no part in
            // the shape, which starts and ends at y1.
            int span = Math.max(Math.abs(dx), Math.abs(dz));
            if (span == 0) { fut.completeExceptionally(new IllegalArgumentException("Arch endpoints must differ.")); return; }
            // Width offset axis — perpendicular to the dominant horizontal direction
            int ox, oz;
            // Width runs along z when the x change is at least the z change, otherwise along x;
            // even widths build one block narrower, as in buildBridge.
            if (Math.abs(dx) >= Math.abs(dz)) { ox = 0; oz = 1; } else { ox = 1; oz = 0; }
            int half = (wdh - 1) / 2;
            int cnt = 0;
            double radius = span / 2.0;
            for (int i = 0; i <= span; i++) {
                double t = i / (double) span;
                int cx = fx1 + (int) Math.round(dx * t);
                int cz = fz1 + (int) Math.round(dz * t);
                // Elliptical profile: y = sqrt(1 - (2t - 1)^2) * height + bottomY
                double along = (t - 0.5) * 2.0;
                // Span 10 and height 5: t 0 gives 0, t 0.1 gives sqrt(0.36)*5 = 3, t 0.2 gives 4
                // and t 0.5 gives 5, so neighbouring columns near the ends jump several blocks.
                double yOff = Math.sqrt(Math.max(0.0, 1.0 - along * along)) * ht;
                int yArc = fy1 + (int) Math.round(yOff);
                // Place along arc + width offsets
                for (int off = -half; off <= half; off++) {
                    int bx = cx + ox * off, bz = cz + oz * off;
                    // Each column gets blocks only at yArc, so the arch is one block thick
                    // vertically.
                    w.getBlockAt(bx, yArc, bz).setType(mat); cnt++;
                }
            }
            fut.complete("Built arch (" + cnt + " blocks, span=" + span + ", height=" + ht + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildSpiralStaircase — spiralna klatka schodowa wokół osi (cx, cy, cz).
     * radius = promień spirali, height = liczba poziomów; 4 stopnie na poziom, ćwierć obrotu na poziom.
     */
    public String buildSpiralStaircase(String wn, int cx, int cy, int cz, int radius, int height,
                                       String block, String railingBlock) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (radius < 1) throw new IllegalArgumentException("Radius must be >= 1 (got " + radius + ").");
        if (radius > 16) throw new IllegalArgumentException("Radius too large (max 16).");
        if (height < 1) throw new IllegalArgumentException("Height must be >= 1 (got " + height + ").");
        if (height > 320) throw new IllegalArgumentException("Height too large (max 320).");
        validateCoords(cx - radius, cy, cz - radius);
        validateCoords(cx + radius, cy + height, cz + radius);
        // Volume estimate: circumference 2πr × height
        long volume = (long) Math.ceil(2.0 * Math.PI * radius * height);
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Staircase volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(block);
        Material rail = (railingBlock != null && !railingBlock.isEmpty()) ? validateBlockMaterial(railingBlock) : null;
        int originX = cx, originY = cy, originZ = cz, r = radius, hgt = height;
        Material railMat = rail;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // 4 stepsy per y layer, a quarter turn per layer (1 revolution = 4 layers)
            int steps = hgt * 4;
            for (int i = 0; i < steps; i++) {
                // angle grows by pi/8 per step, so the four steps of a layer span one quarter
                // turn. For radius 3 the first layer's steps sit at offsets (3,0), (3,1), (2,2)
                // and (1,3).
                double angle = (i / 4.0) * (Math.PI / 2.0);
                int sx = originX + (int) Math.round(Math.cos(angle) * r);
                int sz = originZ + (int) Math.round(Math.sin(angle) * r);
                // Integer division puts steps 0 to 3 on layer 0 and 4 to 7 on layer 1.
                int sy = originY + i / 4;
                w.getBlockAt(sx, sy, sz).setType(mat); cnt++;
                // Railings only if rail param set
                if (railMat != null && sy + 1 <= MAX_Y) {
                    // Railings sit one block up and one block further out, at radius r+1 along the
                    // same angle.
                    int rx = originX + (int) Math.round(Math.cos(angle) * (r + 1));
                    int rz = originZ + (int) Math.round(Math.sin(angle) * (r + 1));
                    w.getBlockAt(rx, sy + 1, rz).setType(railMat); cnt++;
                }
            }
            fut.complete("Built spiral staircase (" + cnt + " blocks, radius=" + r + ", height=" + hgt + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildFence — stawia płot/kratę wzdłuż linii z postami na każdym `postSpacing`.
     * fenceType = OAK/SPRUCE/BIRCH/JUNGLE/ACACIA/DARK_OAK/NETHER_BRICK _FENCE lub IRON_BARS.
     */
    public String buildFence(String wn, int x1, int y1, int z1, int x2, int y2, int z2,
                             String postSpacing, String fenceType) throws Exception {
        // The density check runs before the permission check and before postSpacing is parsed, so
        // it can reject a request that would otherwise be refused as disabled.
        validateBuildDensity(x1, y1, z1, x2, y2, z2, "build_fence");
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (fenceType == null) throw new IllegalArgumentException("Fence type required.");
        int spacing;
        // postSpacing arrives as text; a value that is not a number becomes an
        // IllegalArgumentException quoting that text.
        try { spacing = Integer.parseInt(postSpacing); }
        catch (NumberFormatException e) { throw new IllegalArgumentException("postSpacing must be an integer 1-8 (got '" + postSpacing + "')."); }
        if (spacing < 1 || spacing > 8) throw new IllegalArgumentException("postSpacing must be 1-8 (got " + spacing + ").");
        Material fence;
        switch (fenceType.toUpperCase().trim()) {
            case "OAK_FENCE" -> fence = Material.OAK_FENCE;
            case "SPRUCE_FENCE" -> fence = Material.SPRUCE_FENCE;
            case "BIRCH_FENCE" -> fence = Material.BIRCH_FENCE;
            case "JUNGLE_FENCE" -> fence = Material.JUNGLE_FENCE;
            case "ACACIA_FENCE" -> fence = Material.ACACIA_FENCE;
            case "DARK_OAK_FENCE" -> fence = Material.DARK_OAK_FENCE;
            case "NETHER_BRICK_FENCE" -> fence = Material.NETHER_BRICK_FENCE;
            case "IRON_BARS" -> fence = Material.IRON_BARS;
            default -> throw new IllegalArgumentException("Unknown fence type: " + fenceType + " (expected: OAK_FENCE, SPRUCE_FENCE, BIRCH_FENCE, JUNGLE_FENCE, ACACIA_FENCE, DARK_OAK_FENCE, NETHER_BRICK_FENCE, IRON_BARS)");
        }
        validateCoords(x1, y1, z1); validateCoords(x2, y2, z2);
        int fx1 = x1, fy1 = y1, fz1 = z1, fx2 = x2, fy2 = y2, fz2 = z2, sp = spacing;
        Material mat = fence; CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            int dx = fx2-fx1, dy = fy2-fy1, dz = fz2-fz1;
            int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz));
            if (steps == 0) { fut.completeExceptionally(new IllegalArgumentException("Fence endpoints must differ.")); return; }
            int cnt = 0;
            // With 10 steps and spacing 4 there are 11 fence blocks plus posts at i 0, 4 and 8, 14
            // in all; the far end gets a post only when steps is a multiple of the spacing.
            for (int i = 0; i <= steps; i++) {
                int x = fx1 + (int) Math.round((double) dx * i / steps);
                int y = fy1 + (int) Math.round((double) dy * i / steps);
                int z = fz1 + (int) Math.round((double) dz * i / steps);
                // Place fence block at ground level
                w.getBlockAt(x, y, z).setType(mat); cnt++;
                // Post on top at every `sp`-th position (only if y+1 <= 320)
                if (i % sp == 0 && y + 1 <= MAX_Y) { w.getBlockAt(x, y + 1, z).setType(mat); cnt++; }
            }
            fut.complete("Built fence line (" + cnt + " blocks, type=" + mat.name() + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildWallPattern — wall z regularnym rozstawem okien.
     * windowSpacing = co ile bloków stawiamy okno na y (w pionie).
     * windowBlock — np GLASS_PANE, MUSHROOM_STEM z mushroom blocks, shroomlight.
     */
    public String buildWallPattern(String wn, int x1, int y1, int z1, int x2, int y2, int z2,
                                   String block, String windowBlock, int windowSpacing) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (windowSpacing < 2 || windowSpacing > 16) throw new IllegalArgumentException("Window spacing must be 2-16 (got " + windowSpacing + ").");
        validateRegion(x1, y1, z1, x2, y2, z2);
        Material mat = validateBlockMaterial(block);
        Material win = validateBlockMaterial(windowBlock);
        int mix = Math.min(x1,x2), max = Math.max(x1,x2), miy = Math.min(y1,y2), may = Math.max(y1,y2), miz = Math.min(z1,z2), maz = Math.max(z1,z2);
        int sp = windowSpacing;
        Material winMat = win; CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            for (int x=mix; x<=max; x++) for (int y=miy; y<=may; y++) for (int z=miz; z<=maz; z++) {
                boolean bx = (x==mix||x==max), by = (y==miy||y==may), bz = (z==miz||z==maz);
                boolean place = bx||bz;
                // Because of this, the top and bottom layers are filled across the whole
                // footprint, closing the box above and below.
                if (by) place = true; // top and bottom always solid
                if (place) {
                    // Windows on all side walls, at regular vertical intervals ((y - miy) % sp == 0)
                    boolean isWindow = false;
                    if ((bx || bz) && !by) { // side walls, not top/bottom
                        // Window rows start at miy+sp, since row miy is the solid bottom. With miy
                        // 64, may 74 and spacing 3, rows 67, 70 and 73 become window bands around
                        // every wall except the corner columns; if may-miy is a multiple of the
                        // spacing, the top row stays solid.
                        if ((y - miy) % sp == 0) {
                            // Don't overwrite corner columns with windows
                            if (!(bx && bz)) isWindow = true;
                        }
                    }
                    w.getBlockAt(x,y,z).setType(isWindow ? winMat : mat); cnt++;
                }
            }
            fut.complete("Built patterned wall (" + cnt + " blocks, spacing=" + sp + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildRoad — droga z surface blocka z opcjonalnym chodnikiem
     * po bokach (edge block). Surface width center, edges outer.
     */
    public String buildRoad(String wn, int x1, int y1, int z1, int x2, int y2, int z2,
                            int width, String surfaceBlock, String edgeBlock) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (width < 1 || width > 15) throw new IllegalArgumentException("Width must be 1-15 (got " + width + ").");
        // Only y1 is used: the road lies flat at that height and the second endpoint is validated
        // at (x2, y1, z2).
        validateCoords(x1, y1, z1); validateCoords(x2, y1, z2);
        Material surface = validateBlockMaterial(surfaceBlock);
        Material edge = (edgeBlock != null && !edgeBlock.isEmpty()) ? validateBlockMaterial(edgeBlock) : null;
        int fx1 = x1, fy = y1, fz1 = z1, fx2 = x2, fz2 = z2, wdh = width;
        Material sMat = surface; Material eMat = edge; CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            int dx = fx2 - fx1, dz = fz2 - fz1;
            int steps = Math.max(Math.abs(dx), Math.abs(dz));
            if (steps == 0) { fut.completeExceptionally(new IllegalArgumentException("Road endpoints must differ.")); return; }
            int ox, oz;
            // Width runs along z when the x change is at least the z change, otherwise along x.
            if (Math.abs(dx) >= Math.abs(dz)) { ox = 0; oz = 1; } else { ox = 1; oz = 0; }
            int half = (wdh - 1) / 2;
            int cnt = 0;
            for (int i = 0; i <= steps; i++) {
                int cx = fx1 + (int) Math.round((double) dx * i / steps);
                int cz = fz1 + (int) Math.round((double) dz * i / steps);
                for (int off = -half; off <= half; off++) {
                    int bx = cx + ox * off, bz = cz + oz * off;
                    // Edges get edge block (sidewalk), interior gets surface
                    Material pick = (eMat != null && (off == -half || off == half)) ? eMat : sMat;
                    w.getBlockAt(bx, fy, bz).setType(pick); cnt++;
                }
            }
            fut.complete("Built road (" + cnt + " blocks, width=" + wdh + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildArchedBridge — płaski pomost na wysokości y1 z łukiem pod spodem.
     * archHeight = o ile bloków łuk schodzi poniżej pomostu w środku rozpiętości.
     */
    public String buildArchedBridge(String wn, int x1, int y1, int z1, int x2, int y2, int z2,
                                    int width, int archHeight, String block) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (width < 1 || width > 7) throw new IllegalArgumentException("Width must be 1-7 (got " + width + ").");
        if (archHeight < 1) throw new IllegalArgumentException("Arch height must be >= 1 (got " + archHeight + ").");
        if (archHeight > 32) throw new IllegalArgumentException("Arch height too large (max 32).");
        int surfaceY = y1; // bridge deck y = endpoints y
        // Validation covers the lowest possible arch point below the start and the deck height at
        // the end.
        validateCoords(x1, surfaceY - archHeight, z1); validateCoords(x2, surfaceY, z2);
        Material mat = validateBlockMaterial(block);
        int fx1 = x1, sy = surfaceY, fz1 = z1, fx2 = x2, fz2 = z2, wdh = width, ah = archHeight;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            int dx = fx2 - fx1, dz = fz2 - fz1;
            int span = Math.max(Math.abs(dx), Math.abs(dz));
            if (span == 0) { fut.completeExceptionally(new IllegalArgumentException("Bridge endpoints must differ.")); return; }
            int ox, oz;
            if (Math.abs(dx) >= Math.abs(dz)) { ox = 0; oz = 1; } else { ox = 1; oz = 0; }
            int half = (wdh - 1) / 2;
            int cnt = 0;
            for (int i = 0; i <= span; i++) {
                double t = i / (double) span;
                int cx = fx1 + (int) Math.round(dx * t);
                int cz = fz1 + (int) Math.round(dz * t);
                // Elliptical drop: largest at middle, 0 at endpoints
                // drop = arch_height * sqrt(1 - (2t-1)^2)
                double along = (t - 0.5) * 2.0;
                double drop = Math.sqrt(Math.max(0.0, 1.0 - along * along)) * ah;
                // Span 8, arch 4: the middle (t 0.5) sits 4 below the deck, and t 0.25 sits
                // round(sqrt(0.75)*4) = round(3.46) = 3 below.
                int archY = sy - (int) Math.round(drop);
                // Deck
                for (int off = -half; off <= half; off++) {
                    int bx = cx + ox * off, bz = cz + oz * off;
                    // The deck stays at y1 for its whole length.
                    w.getBlockAt(bx, sy, bz).setType(mat); cnt++;
                }
                // Arch — single block on the center line below the deck
                if (ah > 0) { w.getBlockAt(cx, archY, cz).setType(mat); cnt++; }
            }
            fut.complete("Built arched bridge (" + cnt + " blocks, span=" + span + ", arch=" + ah + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildRedstoneFloor — grid redstone lamps + redstone wire.
     * lampBlock = materiał lampy (REDSTONE_LAMP default).
     * spacing = co ile bloków z lampą (2-6 typowo).
     */
    public String buildRedstoneFloor(String wn, int x1, int y1, int z1, int x2, int y2, int z2,
                                     int spacing, String lampBlock) throws Exception {
        // The density check comes before the permission and spacing checks.
        validateBuildDensity(x1, y1, z1, x2, y2, z2, "build_redstone_floor");
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (spacing < 1 || spacing > 8) throw new IllegalArgumentException("Spacing must be 1-8 (got " + spacing + ").");
        validateRegion(x1, y1, z1, x2, y2, z2);
        long area = (long) (Math.abs(x2-x1)+1) * (Math.abs(z2-z1)+1);
        if (area > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Region area " + area + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        // A null or empty lampBlock falls back to REDSTONE_LAMP.
        Material lamp = (lampBlock != null && !lampBlock.isEmpty()) ? validateBlockMaterial(lampBlock) : Material.REDSTONE_LAMP;
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fy = Math.min(y1,y2), ty = Math.max(y1,y2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        int sp = spacing;
        Material lampMat = lamp;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // Lamps grid
            for (int x=fx; x<=tx; x+=sp) for (int z=fz; z<=tz; z+=sp) {
                // Lamps go on fy+1 with a wire beneath each on fy; the rest of the given y range
                // is validated but not built on.
                if (fy + 1 <= MAX_Y) {
                    w.getBlockAt(x, fy + 1, z).setType(lampMat); cnt++;
                    // Redstone wire connector below
                    w.getBlockAt(x, fy, z).setType(Material.REDSTONE_WIRE); cnt++;
                }
            }
            // Wire perimeter on the floor layer, below the lamps
            int y = fy;
            for (int x=fx; x<=tx; x++) {
                // Cells already holding wire, such as lamp points on the border, are skipped and
                // not counted again; corners laid in the first loop are skipped in the second.
                if (w.getBlockAt(x, y, fz).getType() != Material.REDSTONE_WIRE) {
                    w.getBlockAt(x, y, fz).setType(Material.REDSTONE_WIRE); cnt++;
                }
                if (w.getBlockAt(x, y, tz).getType() != Material.REDSTONE_WIRE) {
                    w.getBlockAt(x, y, tz).setType(Material.REDSTONE_WIRE); cnt++;
                }
            }
            for (int z=fz; z<=tz; z++) {
                if (w.getBlockAt(fx, y, z).getType() != Material.REDSTONE_WIRE) {
                    w.getBlockAt(fx, y, z).setType(Material.REDSTONE_WIRE); cnt++;
                }
                if (w.getBlockAt(tx, y, z).getType() != Material.REDSTONE_WIRE) {
                    w.getBlockAt(tx, y, z).setType(Material.REDSTONE_WIRE); cnt++;
                }
            }
            fut.complete("Built redstone floor (" + cnt + " blocks, lamps=" + lampMat.name() + ", spacing=" + sp + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildDome — kopuła hemisferyczna (sphere half) na y=cy do y=cy+radius.
     * hollow=true → tylko shell. Promień warstwy zaokrąglany Math.round.
     */
    public String buildDome(String wn, int cx, int cy, int cz, int radius, String block, boolean hollow) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.sphere")) throw new IllegalStateException("Disabled.");
        if (radius < 1) throw new IllegalArgumentException("Radius must be >= 1 (got " + radius + ").");
        if (radius > MAX_RADIUS_BLOCKS) throw new IllegalArgumentException("Radius too large (max 1000).");
        validateCoords(cx - radius, cy, cz - radius);
        validateCoords(cx + radius, cy + radius, cz + radius);
        // Volume: half sphere = ceil(2/3 * pi * r^3)
        long volume = (long) Math.ceil((2.0/3.0) * Math.PI * radius * radius * radius);
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Dome volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(block);
        int originX = cx, originY = cy, originZ = cz, r = radius; boolean h = hollow;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            int r2 = r * r;
            for (int y=0; y<=r; y++) {
                // Radius at height y on hemisphere = sqrt(r² - y²)
                int layerR = (int) Math.round(Math.sqrt(Math.max(0.0, r2 - y * y)));
                int layerR2 = layerR * layerR;
                for (int x=-layerR; x<=layerR; x++) for (int z=-layerR; z<=layerR; z++) {
                    int d2 = x*x + z*z;
                    // The hollow shell is one block thick on the sphere, as in a hollow sphere, so it
                    // also closes over the top.
                    boolean place = h ? (d2 + y*y <= r2 && d2 + y*y >= (r-1)*(r-1)) : (d2 <= layerR2);
                    if (place) { w.getBlockAt(originX+x, originY+y, originZ+z).setType(mat); cnt++; }
                }
            }
            fut.complete("Built dome (" + cnt + " blocks)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildSteppedPyramid — piramida schodowa z N stopniami. Każdy stopień
     * mniejszy o 1 block z każdej strony, wysokość stopnia = stepHeight.
     * baseSize musi być nieparzyste (3, 5, 7...).
     */
    public String buildSteppedPyramid(String wn, int cx, int cy, int cz, int baseSize,
                                      int steps, int stepHeight, String block) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (baseSize < 3) throw new IllegalArgumentException("Base size must be >= 3 (got " + baseSize + ").");
        if (baseSize % 2 == 0) throw new IllegalArgumentException("Base size must be odd (got " + baseSize + ").");
        if (steps < 1) throw new IllegalArgumentException("Steps must be >= 1 (got " + steps + ").");
        if (steps > 32) throw new IllegalArgumentException("Steps too large (max 32).");
        if (stepHeight < 1) throw new IllegalArgumentException("Step height must be >= 1 (got " + stepHeight + ").");
        if (stepHeight > 32) throw new IllegalArgumentException("Step height too large (max 32).");
        // baseSize is odd, so halfBase reaches exactly the base's edge on each side.
        int halfBase = baseSize / 2;
        int topY = cy + steps * stepHeight;
        validateCoords(cx - halfBase, cy, cz - halfBase);
        validateCoords(cx + halfBase, topY, cz + halfBase);
        // The limit uses the full box baseSize^2 * steps*stepHeight, even when the loop stops
        // before all steps.
        long volume = (long) baseSize * baseSize * Math.max(1, topY - cy);
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Stepped pyramid volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(block);
        int originX = cx, originY = cy, originZ = cz;
        int baseSz = baseSize, stepCount = steps, stepH = stepHeight;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            int actualSteps = 0;
            for (int step=0; step<stepCount; step++) {
                // half shrinks by one per step but not below 1, and the loop ends after the first
                // step whose half is 1, so the top is at least 3x3. Base 7, 5 steps, step height
                // 2: halves 3, 2, 1, then stop, layers of 49, 25 and 9 blocks twice each, 166
                // blocks.
                int half = Math.max(1, baseSz / 2 - step);
                for (int dy=0; dy<stepH; dy++) {
                    int y = originY + step * stepH + dy;
                    // This break leaves only the layer loop; the step is still counted in
                    // actualSteps.
                    if (y > MAX_Y) break;
                    for (int x=-half; x<=half; x++) for (int z=-half; z<=half; z++) {
                        w.getBlockAt(originX+x, y, originZ+z).setType(mat); cnt++;
                    }
                }
                actualSteps++;
                if (half <= 1) break;
            }
            fut.complete("Built stepped pyramid (" + cnt + " blocks, " + actualSteps + " steps)");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildCastleWall — wall (1 thick) z blankami/merlonami (raz na co 2 bloki).
     */
    public String buildCastleWall(String wn, int x1, int y1, int z1, int x2, int y2, int z2,
                                  int height, String block, String crenellationBlock) throws Exception {
        // The density check runs on the line's bounding box before the permission check.
        validateBuildDensity(x1, y1, z1, x2, y2, z2, "build_castle_wall");
        if (!ctx.getConfig().permissions().has("construction.walls")) throw new IllegalStateException("Disabled.");
        if (height < 1) throw new IllegalArgumentException("Height must be >= 1 (got " + height + ").");
        if (height > 32) throw new IllegalArgumentException("Height too large (max 32).");
        validateCoords(x1, y1, z1); validateCoords(x2, y2 + height, z2);
        Material mat = validateBlockMaterial(block);
        Material cren = validateBlockMaterial(crenellationBlock);
        int fx1 = x1, fy1 = y1, fz1 = z1, fx2 = x2, fy2 = y2, fz2 = z2, h = height;
        Material crenMat = cren;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn);
            int dx = fx2-fx1, dy = fy2-fy1, dz = fz2-fz1;
            int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz));
            if (steps == 0) { fut.completeExceptionally(new IllegalArgumentException("Wall endpoints must differ.")); return; }
            int cnt = 0;
            // Example: 6 steps and height 4 give 7 columns of 4 blocks plus merlons one above at i
            // 0, 2, 4 and 6, 32 blocks in all.
            for (int i = 0; i <= steps; i++) {
                int x = fx1 + (int) Math.round((double) dx * i / steps);
                int y = fy1 + (int) Math.round((double) dy * i / steps);
                int z = fz1 + (int) Math.round((double) dz * i / steps);
                // Build wall body
                for (int dy2 = 0; dy2 < h; dy2++) {
                    if (y + dy2 <= MAX_Y) { w.getBlockAt(x, y + dy2, z).setType(mat); cnt++; }
                }
                // Crenellation at top every 2nd position
                if (i % 2 == 0 && y + h <= MAX_Y) { w.getBlockAt(x, y + h, z).setType(crenMat); cnt++; }
            }
            fut.complete("Built castle wall (" + cnt + " blocks, height=" + h + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildCastleTower — wieża: pełna podłoga, pusty walec i pierścień
     * blanek (crenellation ring) na szczycie.
     */
    public String buildCastleTower(String wn, int x, int y, int z, int radius, int height,
                                   String block, String crenellationBlock) throws Exception {
        // The density check uses the tower's bounding box and runs before radius and height are
        // validated.
        validateBuildDensity(x - radius, y, z - radius, x + radius, y + height,
            z + radius, "build_castle_tower");
        if (!ctx.getConfig().permissions().has("construction.cylinder")) throw new IllegalStateException("Disabled.");
        if (radius < 2 || radius > 5) throw new IllegalArgumentException("Radius must be 2-5 (got " + radius + ").");
        if (height < 5 || height > 30) throw new IllegalArgumentException("Height must be 5-30 (got " + height + ").");
        validateCoords(x - radius, y, z - radius); validateCoords(x + radius, y + height, z + radius);
        long volume = (long) Math.ceil(Math.PI * radius * radius * height);
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Tower volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(block);
        Material cren = validateBlockMaterial(crenellationBlock);
        int px = x, py = y, pz = z, r = radius, hgt = height;
        Material crenMat = cren;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // Wall cells lie at distance squared from (r-1)^2 to r^2: radius 3 keeps 4 to 9.
            int r2 = r * r, innerR2 = Math.max(0, (r - 1) * (r - 1));
            // Floor disk
            for (int dx=-r; dx<=r; dx++) for (int dz=-r; dz<=r; dz++)
                if (dx*dx+dz*dz <= r2) { w.getBlockAt(px+dx, py, pz+dz).setType(mat); cnt++; }
            // Walls — hollow cylinder
            for (int dy=1; dy<hgt; dy++) {
                int yy = py + dy;
                if (yy > MAX_Y) break;
                for (int dx=-r; dx<=r; dx++) for (int dz=-r; dz<=r; dz++) {
                    int d2 = dx*dx+dz*dz;
                    if (d2 <= r2 && d2 >= innerR2) { w.getBlockAt(px+dx, yy, pz+dz).setType(mat); cnt++; }
                }
            }
            // Crenellation ring on top
            if (py + hgt <= MAX_Y) {
                int idx = 0;
                for (int dx=-r; dx<=r; dx++) for (int dz=-r; dz<=r; dz++) {
                    int d2 = dx*dx+dz*dz;
                    // Candidates have distance squared r^2-1 or r^2 and alternate in scan order, x
                    // outer and z inner, not by angle. For radius 3 the eight cells come as
                    // (-3,0), (-2,-2), (-2,2), (0,-3), (0,3), (2,-2), (2,2), (3,0), and every
                    // other one from the first is placed: 4 merlons.
                    if (d2 >= r2 - 1 && d2 <= r2) {
                        if ((idx++ & 1) == 0) { w.getBlockAt(px+dx, py+hgt, pz+dz).setType(crenMat); cnt++; }
                    }
                }
            }
            fut.complete("Built castle tower (" + cnt + " blocks, radius=" + r + ", height=" + hgt + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildMoat — fosa: pasy water blocks o szerokości `width` wzdłuż krawędzi
     * prostokąta (x1,z1)-(x2,z2), od y=0 do y=depth-1.
     */
    public String buildMoat(String wn, int x1, int z1, int x2, int z2,
                            int width, int depth, String waterBlock) throws Exception {
        // Density is checked from y 0 to depth, the absolute heights used below, before the
        // permission check.
        validateBuildDensity(x1, 0, z1, x2, depth, z2, "build_moat");
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (width < 1 || width > 16) throw new IllegalArgumentException("Width must be 1-16 (got " + width + ").");
        if (depth < 1 || depth > 8) throw new IllegalArgumentException("Depth must be 1-8 (got " + depth + ").");
        int fx = Math.min(x1,x2), tx = Math.max(x1,x2), fz = Math.min(z1,z2), tz = Math.max(z1,z2);
        // Rectangle must be at least 2*width+1 on each axis
        if (tx - fx + 1 < 2 * width + 1) throw new IllegalArgumentException("Rectangle must be larger than 2*width+1 on each axis (got width=" + width + ").");
        if (tz - fz + 1 < 2 * width + 1) throw new IllegalArgumentException("Rectangle must be larger than 2*width+1 on each axis (got width=" + width + ").");
        validateCoords(fx, depth, fz); validateCoords(tx, depth, tz);
        // The estimate counts the corner squares twice: an 11x11 rectangle, width 2, depth 3 gives
        // 2*3*44 = 264, against 216 blocks actually placed.
        long volume = (long) width * depth * (((tx - fx + 1) * 2L) + ((tz - fz + 1) * 2L));
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Moat volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material water = validateBlockMaterial(waterBlock);
        int fxs = fx, txs = tx, fzs = fz, tzs = tz, moatWidth = width, moatDepth = depth;
        Material waterMat = water;
        CompletableFuture<String> fut = new CompletableFuture<>();
        // Layers use absolute world y from 0 to depth-1, not heights relative to anything given.
        // West and east strips span the full z range; north and south span only the x range
        // between them, so no cell is written twice.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World wld = resolveWorld(wn); int cnt = 0;
            // 4 side strips along the rectangle edges
            // West strip
            for (int z=fzs; z<=tzs; z++) for (int x=fxs; x<fxs+moatWidth; x++) for (int dy=0; dy<moatDepth; dy++) { wld.getBlockAt(x, dy, z).setType(waterMat); cnt++; }
            // East strip
            for (int z=fzs; z<=tzs; z++) for (int x=txs-moatWidth+1; x<=txs; x++) for (int dy=0; dy<moatDepth; dy++) { wld.getBlockAt(x, dy, z).setType(waterMat); cnt++; }
            // North strip (excluding already painted corners)
            for (int x=fxs+moatWidth; x<=txs-moatWidth; x++) for (int z=fzs; z<fzs+moatWidth; z++) for (int dy=0; dy<moatDepth; dy++) { wld.getBlockAt(x, dy, z).setType(waterMat); cnt++; }
            // South strip
            for (int x=fxs+moatWidth; x<=txs-moatWidth; x++) for (int z=tzs-moatWidth+1; z<=tzs; z++) for (int dy=0; dy<moatDepth; dy++) { wld.getBlockAt(x, dy, z).setType(waterMat); cnt++; }
            fut.complete("Built moat (" + cnt + " water blocks, width=" + moatWidth + ", depth=" + moatDepth + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildNetherPortal — obsidian frame 4×5 w płaszczyźnie x-y; opcjonalnie
     * komunikat o zapaleniu FLINT_AND_STEEL.
     * x,y,z = dolny lewy narożnik ramy.
     */
    public String buildNetherPortal(String wn, int x, int y, int z, boolean withFlintSteel) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        // FLINT_AND_STEEL is only passed through validateMaterial when requested; nothing is
        // placed for it, and the flag changes only the message.
        if (withFlintSteel) validateMaterial("FLINT_AND_STEEL"); // ensure material reachable
        validateCoords(x, y, z);
        validateCoords(x + 3, y + 4, z); // 4-wide, 5-tall (with corners at y + 4)
        int px = x, py = y, pz = z;
        boolean flint = withFlintSteel;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // Frame blocks (full perimeter including corners)
            for (int dx=0; dx<4; dx++) for (int dy=0; dy<5; dy++) {
                // The 4x5 frame in the x-y plane at z gets 14 blocks, its 20 cells minus the 2x3
                // interior, corners included; the interior keeps what it had.
                boolean edge = (dx==0 || dx==3 || dy==0 || dy==4);
                if (edge) { w.getBlockAt(px+dx, py+dy, pz).setType(Material.OBSIDIAN); cnt++; }
            }
            String suffix = flint ? ". Place FLINT_AND_STEEL inside to ignite." : ".";
            fut.complete("Built nether portal frame (" + cnt + " obsidian blocks)" + suffix);
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildEndPortalFrame — 5×5 END_PORTAL_FRAME blocks. 12 frame blocks
     * perimeter. Aktywacja okiem endera wymaga użytkownika — tu tylko postawi framy.
     */
    public String buildEndPortalFrame(String wn, int x, int y, int z) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        validateCoords(x, y, z); validateCoords(x + 4, y, z + 4);
        int px = x, py = y, pz = z;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // 5×5 perimeter positions (12 frame blocks — skip corners and 3×3 interior)
            int[][] positions = {
                {1,0}, {2,0}, {3,0},   // north edge
                {0,1}, {4,1},          // west + east
                {0,2}, {4,2},
                {0,3}, {4,3},
                {1,4}, {2,4}, {3,4}    // south edge
            };
            // Each of the 12 positions is set by type alone; no facing or eye state is written,
            // and the corners and the central 3x3 are left as they were.
            for (int[] p : positions) { w.getBlockAt(px + p[0], py, pz + p[1]).setType(Material.END_PORTAL_FRAME); cnt++; }
            fut.complete("Built end portal frame (" + cnt + " frame blocks). Add eyes of ender to activate.");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildLighthouse — slim wysoki cylinder z lampą na szczycie; dolne 3/4
     * wysokości o nieco większym promieniu.
     */
    public String buildLighthouse(String wn, int x, int y, int z, int height,
                                  String block, String lightBlock) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.cylinder")) throw new IllegalStateException("Disabled.");
        if (height < 5) throw new IllegalArgumentException("Height must be >= 5 (got " + height + ").");
        if (height > 64) throw new IllegalArgumentException("Height too large (max 64).");
        // Heights over 30 get base radius 3, others 2.
        int baseR = (height > 30) ? 3 : 2;
        validateCoords(x - baseR, y, z - baseR);
        validateCoords(x + baseR, y + height, z + baseR);
        long volume = (long) Math.ceil(Math.PI * baseR * baseR * height);
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Lighthouse volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(block);
        Material light = validateBlockMaterial(lightBlock);
        int px = x, py = y, pz = z, hgt = height, br = baseR;
        Material lightMat = light;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // taperStart is three quarters of the height in integer maths: height 20 gives 15, so
            // layers 0 to 14 use the base radius and 15 to 19 one less, never below 1.
            int taperStart = Math.max(1, hgt * 3 / 4);
            for (int dy=0; dy<hgt; dy++) {
                int layerR = (dy >= taperStart) ? Math.max(1, br - 1) : br;
                int layerR2 = layerR * layerR;
                // Each layer is a ring: radius 2 keeps distance squared 1 to 4, 12 cells around an
                // empty centre, while radius 1 keeps 0 to 1, a solid plus of 5.
                int innerR2 = (layerR >= 1) ? ((layerR - 1) * (layerR - 1)) : 0;
                int yy = py + dy;
                if (yy > MAX_Y) break;
                for (int dx=-layerR; dx<=layerR; dx++) for (int dz=-layerR; dz<=layerR; dz++) {
                    int d2 = dx*dx + dz*dz;
                    if (d2 <= layerR2 && d2 >= innerR2) { w.getBlockAt(px+dx, yy, pz+dz).setType(mat); cnt++; }
                }
            }
            // Lamp on top
            if (py + hgt <= MAX_Y) {
                // The light is one block above the top layer, on the centre line.
                w.getBlockAt(px, py + hgt, pz).setType(lightMat); cnt++;
            }
            fut.complete("Built lighthouse (" + cnt + " blocks, baseR=" + br + ", height=" + hgt + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildGlassGreenhouse — szklarnia: rama z frameBlock + szyby glassBlock.
     * x1,y1,z1 = corner, x2,y2,z2 = opposite. Krawędzie regionu = frame,
     * wszystkie pozostałe bloki (także wnętrze) = glass.
     */
    public String buildGlassGreenhouse(String wn, int x1, int y1, int z1, int x2, int y2, int z2,
                                       String frameBlock, String glassBlock) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        validateRegion(x1, y1, z1, x2, y2, z2);
        Material frame = validateBlockMaterial(frameBlock);
        Material glass = validateBlockMaterial(glassBlock);
        int mix = Math.min(x1,x2), max = Math.max(x1,x2), miy = Math.min(y1,y2), may = Math.max(y1,y2), miz = Math.min(z1,z2), maz = Math.max(z1,z2);
        Material frameMat = frame; Material glassMat = glass;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // Frame on edges, glass everywhere else
            for (int x=mix; x<=max; x++) for (int y=miy; y<=may; y++) for (int z=miz; z<=maz; z++) {
                int edges = 0;
                if (x==mix || x==max) edges++;
                if (y==miy || y==may) edges++;
                if (z==miz || z==maz) edges++;
                // Every cell is written: cells on at least two boundaries become frame, the rest,
                // interior included, glass, so a 5x4x5 box writes all 100 cells.
                Material pick = (edges >= 2) ? frameMat : glassMat;
                w.getBlockAt(x, y, z).setType(pick); cnt++;
            }
            fut.complete("Built glass greenhouse (" + cnt + " blocks, frame=" + frameMat.name() + ", glass=" + glassMat.name() + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildWell — studnia: pierścień bloków od y-1 w dół na `height` bloków,
     * woda na dnie (y-height) i obrzeże na y+1.
     */
    public String buildWell(String wn, int x, int y, int z, int radius, int height,
                            String block, String waterBlock) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (radius < 2 || radius > 3) throw new IllegalArgumentException("Radius must be 2-3 (got " + radius + ").");
        if (height < 2 || height > 5) throw new IllegalArgumentException("Height (depth) must be 2-5 (got " + height + ").");
        validateCoords(x - radius, y - height, z - radius);
        validateCoords(x + radius, y, z + radius);
        long volume = (long) Math.ceil(Math.PI * radius * radius * height);
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Well volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(block);
        Material water = validateBlockMaterial(waterBlock);
        int px = x, py = y, pz = z, r = radius, hgt = height;
        Material waterMat = water;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // Ring cells lie at distance squared from (r-1)^2 to r^2: radius 2 keeps 1 to 4,
            // radius 3 keeps 4 to 9.
            int r2 = r * r, innerR2 = Math.max(0, (r - 1) * (r - 1));
            // Ring sides (depth)
            for (int dy=1; dy<=hgt; dy++) {
                // Sides run from py-1 down to py-hgt; the layer at py itself is never written.
                int yy = py - dy;
                for (int dx=-r; dx<=r; dx++) for (int dz=-r; dz<=r; dz++) {
                    int d2 = dx*dx + dz*dz;
                    if (d2 <= r2 && d2 >= innerR2) { w.getBlockAt(px+dx, yy, pz+dz).setType(mat); cnt++; }
                }
            }
            // Water inside at bottom
            for (int dx=-(r-1); dx<=r-1; dx++) for (int dz=-(r-1); dz<=r-1; dz++) {
                // The water square spans -(r-1) to r-1 on the bottom layer, replacing the ring's
                // inner cells there; radius 2 gives 3x3 water.
                w.getBlockAt(px+dx, py - hgt, pz+dz).setType(waterMat); cnt++;
            }
            // Top rim
            if (py + 1 <= MAX_Y) {
                // The rim sits at py+1, so the layer py between shaft and rim is not written.
                for (int dx=-r; dx<=r; dx++) for (int dz=-r; dz<=r; dz++) {
                    int d2 = dx*dx + dz*dz;
                    if (d2 <= r2 && d2 >= innerR2) { w.getBlockAt(px+dx, py + 1, pz+dz).setType(mat); cnt++; }
                }
            }
            fut.complete("Built well (" + cnt + " blocks, radius=" + r + ", depth=" + hgt + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildFountain — fontanna: zwężające się pierścienie z wodą w najwyższym
     * poziomie i centralną kolumną zakończoną wodą.
     * x,y,z = bottom-center of base.
     */
    public String buildFountain(String wn, int x, int y, int z, int radius, int height,
                                String block, String waterBlock) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (radius < 3 || radius > 6) throw new IllegalArgumentException("Radius must be 3-6 (got " + radius + ").");
        if (height < 2 || height > 4) throw new IllegalArgumentException("Height (levels) must be 2-4 (got " + height + ").");
        validateCoords(x - radius, y, z - radius);
        validateCoords(x + radius, y + height, z + radius);
        long volume = (long) Math.ceil(Math.PI * radius * radius * height);
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Fountain volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(block);
        Material water = validateBlockMaterial(waterBlock);
        int px = x, py = y, pz = z, baseR = radius, levels = height;
        Material waterMat = water;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World w = resolveWorld(wn); int cnt = 0;
            // Stacked rings — each level smaller radius, top has central water
            for (int level=0; level<levels; level++) {
                // Rings narrow by one per level: radius 4 with 3 levels gives ring radii 4, 3 and
                // 2 at py, py+1 and py+2.
                int ringR = Math.max(1, baseR - level);
                int r2 = ringR * ringR, innerR2 = Math.max(0, (ringR - 1) * (ringR - 1));
                int yy = py + level;
                if (yy > MAX_Y) break;
                for (int dx=-ringR; dx<=ringR; dx++) for (int dz=-ringR; dz<=ringR; dz++) {
                    int d2 = dx*dx + dz*dz;
                    if (d2 <= r2 && d2 >= innerR2) { w.getBlockAt(px+dx, yy, pz+dz).setType(mat); cnt++; }
                }
                // Inner water at top level
                if (level == levels - 1) {
                    // Water fills the square from -(ringR-1) to ringR-1 on the top level,
                    // replacing that ring's inner cells; ring radius 2 gives a 3x3 pool.
                    for (int dx=-(ringR-1); dx<=ringR-1; dx++) for (int dz=-(ringR-1); dz<=ringR-1; dz++) {
                        w.getBlockAt(px+dx, yy, pz+dz).setType(waterMat); cnt++;
                    }
                }
            }
            // Central column of block with water on top
            for (int level=0; level<=levels; level++) {
                int yy = py + level;
                if (yy > MAX_Y) break;
                // The column is written after the rings, so its block on the top level replaces
                // the centre of the pool there; the final water block sits above it at py+levels.
                if (level == levels) {
                    w.getBlockAt(px, yy, pz).setType(waterMat);
                } else {
                    w.getBlockAt(px, yy, pz).setType(mat);
                }
                cnt++;
            }
            fut.complete("Built fountain (" + cnt + " blocks, radius=" + baseR + ", levels=" + levels + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }

    /**
     * buildChimney — komin: pusty prostopadłościan (footprint width × width)
     * z pełnym zwieńczeniem; width=1 daje pojedynczą kolumnę.
     */
    public String buildChimney(String wn, int x, int y, int z, int height, int width, String block) throws Exception {
        if (!ctx.getConfig().permissions().has("construction.fill")) throw new IllegalStateException("Disabled.");
        if (height < 5) throw new IllegalArgumentException("Height must be >= 5 (got " + height + ").");
        if (height > 64) throw new IllegalArgumentException("Height too large (max 64).");
        if (width < 1 || width > 3) throw new IllegalArgumentException("Width must be 1-3 (got " + width + ").");
        // width is OUTER width of footprint; anchor (x, y, z) is bottom-center.
        // Footprint is from -(width-1)/2 to +width/2 in X-Z.
        int half = (width - 1) / 2;
        validateCoords(x - half, y, z - half);
        validateCoords(x + width / 2, y + height, z + width / 2);
        // The limit is the full footprint times height, though wider chimneys are hollow.
        long volume = (long) width * width * height;
        if (volume > ctx.getConfig().maxConstructionVolume())
            throw new IllegalArgumentException("Chimney volume " + volume + " exceeds max " + ctx.getConfig().maxConstructionVolume());
        Material mat = validateBlockMaterial(block);
        int px = x, py = y, pz = z, hgt = height, chimneyWidth = width;
        CompletableFuture<String> fut = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { World wld = resolveWorld(wn); int cnt = 0;
            // Width 2 gives h 0 and hi 1, a 2x2 footprint whose cells are all edges, so it is
            // solid; width 3 gives -1 to 1, a ring of 8 around an open centre.
            int h = (chimneyWidth - 1) / 2, hi = chimneyWidth / 2; // footprint -h..hi
            // Width 1 takes this branch and so gets no crown layer.
            if (chimneyWidth == 1) {
                // Single column — fill whole footprint at each y
                for (int dy=0; dy<hgt; dy++) { int yy = py + dy; if (yy <= MAX_Y) { wld.getBlockAt(px, yy, pz).setType(mat); cnt++; } }
            } else {
                // Multi-wide — only outer edges solid (hollow center)
                for (int dy=0; dy<hgt; dy++) {
                    int yy = py + dy;
                    if (yy > MAX_Y) break;
                    for (int dx=-h; dx<=hi; dx++) for (int dz=-h; dz<=hi; dz++) {
                        boolean edge = (dx==-h || dx==hi || dz==-h || dz==hi);
                        if (edge) { wld.getBlockAt(px+dx, yy, pz+dz).setType(mat); cnt++; }
                    }
                }
                // Crown — full top
                if (py + hgt <= MAX_Y) {
                    for (int dx=-h; dx<=hi; dx++) for (int dz=-h; dz<=hi; dz++) {
                        wld.getBlockAt(px+dx, py + hgt, pz+dz).setType(mat); cnt++;
                    }
                }
            }
            fut.complete("Built chimney (" + cnt + " blocks, height=" + hgt + ", width=" + chimneyWidth + ")");
        } catch (Exception e) { fut.completeExceptionally(e); } });
        return fut.get(30, TimeUnit.SECONDS);
    }
}
