/*
 * Shared base for tool classes that carry a ToolContext and use its plugin, server root and
 * config. Tool methods on other threads hand work to the scheduler through SchedulerHelper and
 * block on a CompletableFuture for at most FOLIA_TOOL_TIMEOUT_SECONDS. Paths from callers go
 * through resolvePath before any file access, and verifyStillInSandbox re-checks a path's real
 * location after a write. Downloads go through openDownload, which checks the scheme and host of
 * the URL and of each redirect. Helpers for coordinates, materials and names reject bad input with
 * IllegalArgumentException before any world or player call.
 */
package com.alvovio.tools;

import com.alvovio.SchedulerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Base class for all tool classes — provides shared constants, thread dispatch,
 * path resolution, validation, and sanitization helpers.
 */
public abstract class BaseTools {

    /**
     * Gives access to the plugin, the server root and the config, all of which the helpers below
     * read on each call.
     */
    protected final ToolContext ctx;

    // Shared constants
    protected static final int MIN_Y = -64;
    protected static final int MAX_Y = 320;
    protected static final int MAX_XZ = 30_000_000;
    protected static final int MAX_SEARCH_RESULTS = 200;
    protected static final int MAX_RADIUS_BLOCKS = 1000;
    protected static final int MAX_SCAN_VOLUME = 100_000;
    protected static final int MAX_STACK_SIZE = 64 * 36;
    /**
     * One Minecraft day is 24000 ticks.
     */
    protected static final int TICKS_PER_DAY = 24000;
    protected static final int SECONDS_PER_MINUTE = 60;
    /**
     * Every future in this class waits this long; when it runs out, the scheduled task is not
     * cancelled and may still run later.
     */
    protected static final int FOLIA_TOOL_TIMEOUT_SECONDS = 30;

    public BaseTools(ToolContext ctx) {
        this.ctx = ctx;
    }

    // ==================== Thread Dispatch ====================

    protected <T> T runOnMain(Supplier<T> task) {
        // The calling thread blocks on this future while the scheduled task runs; an exception
        // thrown by the supplier is passed to the waiter rather than lost on the scheduler thread.
        CompletableFuture<T> future = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                future.complete(task.get());
            } catch (Exception ex) {
                future.completeExceptionally(ex);
            }
        });
        try {
            return future.get(FOLIA_TOOL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Timeout, interruption and the supplier's own exception (wrapped in
            // ExecutionException) all come back to the caller as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    // ==================== Validation ====================

    protected void requireConfirm(boolean confirmed, String action) {
        if (!confirmed)
            throw new IllegalArgumentException("DESTRUCTIVE: '" + action + "' requires confirm=true");
    }

    protected String fmtTps(double[] tps) {
        // Needs at least three values; for {19.96, 20.0, 18.04} it returns "20.0, 20.0, 18.0".
        if (tps == null || tps.length < 3) return "N/A";
        return String.format("%.1f, %.1f, %.1f", tps[0], tps[1], tps[2]);
    }

    protected org.bukkit.World resolveWorld(String worldName) {
        if (worldName != null && !worldName.isEmpty()) {
            org.bukkit.World w = Bukkit.getWorld(worldName);
            if (w == null)
                throw new IllegalArgumentException("World not found: " + worldName);
            return w;
        }
        // A null or empty name picks the first loaded world; it fails only if no world is loaded
        // at all.
        org.bukkit.World w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (w == null) throw new IllegalArgumentException("No worlds loaded.");
        return w;
    }

    // ==================== Sandbox / Path Security ====================

    protected Path resolvePath(String input) {
        Path root = ctx.getServerRoot();
        // An empty path or "." returns the server root without the allowed-roots check; a null
        // input throws NullPointerException here.
        if (input.isEmpty() || input.equals(".")) return root;
        // Resolving against the root and normalizing folds "a/../b" to "b", so the first check
        // compares lexical paths.
        Path req = root.resolve(input).normalize();

        if (ctx.getConfig().enforceSandbox()) {
            boolean allowed = false;
            for (Path r : ctx.getConfig().allowedRoots()) {
                Path allowedAbs = root.resolve(r).normalize();
                if (req.startsWith(allowedAbs)) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed)
                throw new SecurityException("Access denied: outside allowed roots.");
        }
        try {
            // The second check follows symlinks, so a link inside an allowed root that points
            // outside it is refused.
            Path real = req.toRealPath();
            if (ctx.getConfig().enforceSandbox()) {
                boolean allowed = false;
                for (Path r : ctx.getConfig().allowedRoots()) {
                    Path allowedAbs = root.resolve(r).normalize().toRealPath();
                    if (real.startsWith(allowedAbs)) {
                        allowed = true;
                        break;
                    }
                }
                if (!allowed) throw new SecurityException("Access denied: resolved path outside allowed roots.");
            }
            return real;
        } catch (IOException ignored) {
            // When the real path cannot be found, for example because the file does not exist yet,
            // the normalized path that passed the lexical check is returned.
            return req;
        }
    }

    protected void verifyStillInSandbox(Path path) throws IOException {
        Path root = ctx.getServerRoot();
        // Throws an IOException if the path does not exist, so callers call it only after the file
        // has been created.
        Path real = path.toRealPath();
        if (ctx.getConfig().enforceSandbox()) {
            boolean allowed = false;
            for (Path r : ctx.getConfig().allowedRoots()) {
                Path allowedAbs = root.resolve(r).normalize().toRealPath();
                if (real.startsWith(allowedAbs)) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed)
                throw new SecurityException("Path escaped sandbox after resolution: " + real);
        }
    }

    /**
     * Opens an http(s) download. Unless full access is on, the host of the URL and of every
     * redirect must resolve to public addresses only: loopback, private, link-local (such as
     * cloud metadata), unique-local, wildcard and multicast addresses are refused. Redirects are
     * followed here, at most 20 as the JDK does, so that each target is checked.
     */
    protected InputStream openDownload(URI uri) throws IOException {
        // The count runs from 0 to 20, so the first request plus up to 20 redirects are made
        // before giving up.
        for (int redirects = 0; redirects <= 20; redirects++) {
            String scheme = uri.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) || uri.getHost() == null)
                throw new SecurityException("Only http/https URLs are allowed.");
            if (!ctx.getConfig().fullAccess()) {
                for (InetAddress a : InetAddress.getAllByName(uri.getHost())) {
                    // Masking the first byte of an IPv6 address with 0xfe keeps 0xfc and 0xfd both
                    // equal to 0xfc, which covers the fc00::/7 range.
                    if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress()
                            || a.isMulticastAddress() || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc))
                        throw new SecurityException("Downloads from local or private network addresses are not allowed: " + uri.getHost());
                }
            }
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            // Redirects are turned off so the loop can check each target host before connecting to
            // it.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            // Any 3xx status with a Location header counts as a redirect; a 3xx without one falls
            // through and returns the response body.
            String location = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
            if (location == null) return c.getInputStream();
            c.disconnect();
            // Resolving against the current URI handles relative Location values such as
            // "/file.jar".
            uri = uri.resolve(location);
        }
        throw new IOException("Too many redirects.");
    }

    // ==================== Coordinate / Material Validation ====================

    protected void validateCoords(int x, int y, int z) {
        // Bounds are inclusive, so 30000000 passes and 30000001 fails; likewise y=320 passes and
        // y=321 fails.
        if (x < -MAX_XZ || x > MAX_XZ)
            throw new IllegalArgumentException("X out of bounds: " + x + " (must be ±30000000)");
        if (y < MIN_Y || y > MAX_Y) throw new IllegalArgumentException("Y out of bounds: "
            + y + " (must be " + MIN_Y + " to " + MAX_Y + ")");
        if (z < -MAX_XZ || z > MAX_XZ) throw new IllegalArgumentException("Z out of bounds: " + z + " (must be ±30000000)");
    }

    protected Material validateBlockMaterial(String name) {
        // matchMaterial resolves the name; a null result means the name is not known.
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("Unknown material: " + name);
        if (!m.isBlock()) throw new IllegalArgumentException("Not a block material: " + name);
        return m;
    }

    protected Material validateMaterial(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("Unknown material: " + name);
        return m;
    }

    protected boolean hasFAWE() {
        // Looks the plugin up by name only, so a registered but disabled plugin still counts.
        return Bukkit.getPluginManager().getPlugin("FastAsyncWorldEdit") != null;
    }

    // ==================== Player Name / Input Sanitization ====================

    protected String sanitizePlayerName(String name) {
        if (name == null || name.isBlank())
            throw new IllegalArgumentException("Player name cannot be null or blank.");
        // Newlines, tabs and semicolons are removed before matching, so "Steve;\n" becomes
        // "Steve", while "Ste ve" still fails because of the space.
        String stripped = name.replaceAll("[\\n\\r\\t;]+", "").trim();
        if (!stripped.matches("^[a-zA-Z0-9_]{3,16}$"))
            throw new IllegalArgumentException("Invalid player name '" + stripped
                + "'. Must be 3-16 alphanumeric characters or underscores.");
        return stripped;
    }

    protected String sanitizeHomeName(String name) {
        if (name == null || name.isBlank())
            throw new IllegalArgumentException("Home/warp name cannot be null or blank.");
        // Control characters and the shell-style symbols ; ` $ | & are dropped, then the whitelist
        // is applied, so "spawn$" becomes "spawn" and "my home" is refused.
        String stripped = name.replaceAll("[\\n\\r\\t\\x00-\\x1F;`$|&]", "").trim();
        if (stripped.isEmpty() || !stripped.matches("^[a-zA-Z0-9._-]{1,32}$"))
            throw new IllegalArgumentException("Invalid home/warp name: must be 1-32 chars of [a-zA-Z0-9._-].");
        return stripped;
    }

    // ==================== Thread-safe execution helpers ====================

    protected String runOnPlayer(String safeName, java.util.function.Function<Player, String> action) throws Exception {
        // An offline player gives a result string rather than an exception, and the action is not
        // scheduled.
        Player player = Bukkit.getPlayerExact(safeName);
        if (player == null)
            return "Not found: " + safeName;
        CompletableFuture<String> future = new CompletableFuture<>();
        SchedulerHelper.runTaskForEntity(ctx.getPlugin(), player, () -> {
            try {
                future.complete(action.apply(player));
            } catch (Exception ex) {
                future.completeExceptionally(ex);
            }
        });
        // Errors from the action surface as ExecutionException and a slow task as
        // TimeoutException, both thrown to the caller.
        return future.get(FOLIA_TOOL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    protected String runOnWorld(org.bukkit.World world, java.util.function.Function<org.bukkit.World, String> action) throws Exception {
        if (world == null)
            return "World not found.";
        CompletableFuture<String> future = new CompletableFuture<>();
        // Runs on the global scheduler, not a world-specific region.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                future.complete(action.apply(world));
            } catch (Exception ex) {
                future.completeExceptionally(ex);
            }
        });
        return future.get(FOLIA_TOOL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    protected String runOnRegion(Location loc, java.util.function.Supplier<String> action) throws Exception {
        CompletableFuture<String> future = new CompletableFuture<>();
        // Scheduled on the region that owns loc, so block reads and writes there run on that
        // region's thread.
        SchedulerHelper.runTaskOnRegion(ctx.getPlugin(), loc, () -> {
            try {
                future.complete(action.get());
            } catch (Exception ex) {
                future.completeExceptionally(ex);
            }
        });
        return future.get(FOLIA_TOOL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
}
