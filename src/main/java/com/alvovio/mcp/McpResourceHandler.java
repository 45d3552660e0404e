/*
 * Answers MCP resource listing and reading requests for a Bukkit server, returning JSON-RPC
 * results or errors built by McpJsonRpc. list publishes two fixed resources plus one entry per
 * loaded world and three per online player, and read dispatches on the URI prefix to either a file
 * read or a live game lookup. Each game query goes through runOnGlobalRegion, which hands the work
 * to the scheduler and blocks the calling thread until it returns or times out. File reads are
 * confined to the server root, taken as two directories above the plugin's data folder.
 */
package com.alvovio.mcp;

import com.alvovio.SchedulerHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class McpResourceHandler {
    /**
     * Supplies the data folder from which the server root is derived, and owns the tasks handed to
     * the scheduler.
     */
    private final Plugin plugin;

    public McpResourceHandler(Plugin plugin) { this.plugin = plugin; }

    public JsonObject list(JsonElement id) {
        JsonArray resources = new JsonArray();
        resources.add(res("server://properties", "server.properties", "text/plain", "Server configuration"));
        resources.add(res("log://tail", "Recent logs", "text/plain", "Last 200 lines from server log"));

        String[] worldNames;
        String[] playerNames;
        try {
            // Both lookups run as scheduled tasks, waited for one after the other; a failure or
            // 30-second timeout in either turns the whole listing into error -32010, so no partial
            // list is returned.
            worldNames = runOnGlobalRegion(() -> Bukkit.getWorlds().stream().map(World::getName).toArray(String[]::new));
            playerNames = runOnGlobalRegion(() -> Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).toArray(String[]::new));
        } catch (Exception e) {
            return McpJsonRpc.error(id, -32010, "Failed to enumerate worlds/players: " + e.getMessage());
        }

        for (String worldName : worldNames) {
            resources.add(res("world://" + worldName, "World: " + worldName, "application/json", "World metadata"));
        }

        for (String playerName : playerNames) {
            resources.add(res("player://" + playerName + "/location", playerName + " location", "application/json", "Position and world"));
            resources.add(res("player://" + playerName + "/inventory", playerName + " inventory", "application/json", "Inventory contents"));
            resources.add(res("player://" + playerName + "/stats", playerName + " stats", "application/json", "Player statistics"));
        }

        JsonObject result = new JsonObject();
        result.add("resources", resources);
        return McpJsonRpc.result(id, result);
    }

    public JsonObject read(JsonElement id, JsonObject params) {
        // A missing params object or uri key gives -32012, kept apart from the -32010 used for
        // read failures.
        if (params == null || !params.has("uri")) {
            return McpJsonRpc.error(id, -32012, "Missing resource URI");
        }
        JsonElement uriEl = params.get("uri");
        // Numbers and booleans also pass this check and are read in their string form by
        // getAsString.
        if (uriEl == null || !uriEl.isJsonPrimitive()) {
            return McpJsonRpc.error(id, -32012, "Missing or invalid resource URI");
        }
        String uri = uriEl.getAsString();
        String text;
        // Default for world and player resources; the two file branches switch it to text/plain.
        String mime = "application/json";

        try {
            if (uri.startsWith("server://properties")) {
                // The data folder is normally plugins/<name>, so two getParent calls reach the
                // server directory; toRealPath resolves links so the startsWith checks compare
                // real paths, and it throws if the directory does not exist.
                Path serverRoot = plugin.getDataFolder().toPath().toAbsolutePath().getParent().getParent().toRealPath();
                Path propPath = serverRoot.resolve("server.properties").normalize();
                if (!propPath.startsWith(serverRoot)) {
                    throw new SecurityException("Path outside server directory");
                }
                // Only an existing file can be resolved through links; its real location must
                // still lie under the root or the read is refused.
                if (Files.exists(propPath)) {
                    Path real = propPath.toRealPath();
                    if (!real.startsWith(serverRoot)) {
                        throw new SecurityException("Resolved path escapes server directory");
                    }
                }
                // A missing file makes readString throw, which the catch below turns into error
                // -32010.
                text = Files.readString(propPath);
                mime = "text/plain";
            } else if (uri.startsWith("log://tail")) {
                Path serverRoot = plugin.getDataFolder().toPath().toAbsolutePath().getParent().getParent().toRealPath();
                String requested = uri.substring("log://tail".length()).trim();
                int lines = 200;
                if (!requested.isEmpty()) {
                    try { lines = Integer.parseInt(requested); } catch (NumberFormatException ignored) {}
                    lines = Math.max(1, Math.min(lines, 10000));
                }
                Path logPath = serverRoot.resolve("logs").resolve("latest.log").normalize();
                // Here a path outside the logs directory is returned directly as an error instead
                // of being thrown as in the properties branch.
                if (!logPath.startsWith(serverRoot.resolve("logs"))) {
                    return McpJsonRpc.error(id, -32010, "Log path outside server directory");
                }
                if (Files.exists(logPath)) {
                    Path real = logPath.toRealPath();
                    if (!real.startsWith(serverRoot.resolve("logs"))) {
                        return McpJsonRpc.error(id, -32010, "Resolved log path escapes logs directory");
                    }
                }
                List<String> allLines = Files.readAllLines(logPath);
                int n = Math.min(allLines.size(), lines);
                text = String.join("\n", allLines.subList(allLines.size() - n, allLines.size()));
                mime = "text/plain";
            } else if (uri.startsWith("world://")) {
                String worldName = uri.substring("world://".length());
                text = runOnGlobalRegion(() -> {
                    World w = Bukkit.getWorld(worldName);
                    // Thrown inside the scheduled task, this reaches read wrapped in an
                    // ExecutionException from future.get, so the error text carries the exception
                    // class name before this message.
                    if (w == null) throw new IllegalArgumentException("World not found: " + worldName);
                    JsonObject o = new JsonObject();
                    o.addProperty("name", w.getName());
                    // Written as a string, the seed keeps all 64 bits for JSON readers that parse
                    // numbers as doubles.
                    o.addProperty("seed", String.valueOf(w.getSeed()));
                    o.addProperty("difficulty", w.getDifficulty().name());
                    o.addProperty("time", w.getTime());
                    o.addProperty("playerCount", w.getPlayerCount());
                    // Thunder takes precedence: a thundering world is reported as thunder even if
                    // it also has a storm.
                    o.addProperty("weather", w.isThundering() ? "thunder" : (w.hasStorm() ? "rain" : "clear"));
                    return o.toString();
                });
            } else if (uri.startsWith("player://")) {
                // player://<name>/<resource>
                String rest = uri.substring("player://".length());
                if (rest.indexOf('/') < 0) {
                    throw new IllegalArgumentException("Invalid player URI: " + uri);
                }
                int slash = rest.indexOf('/');
                String playerName = rest.substring(0, slash);
                String what = rest.substring(slash + 1);
                text = readPlayerResource(playerName, what);
            } else {
                throw new IllegalArgumentException("Unknown resource URI: " + uri);
            }
        } catch (Exception e) {
            // Every failure above, whether a path check, missing file, timeout or unknown URI,
            // ends here as -32010 with the exception message.
            return McpJsonRpc.error(id, -32010, e.getMessage());
        }

        // The reply wraps the single resource in a contents array whose entry carries its URI,
        // MIME type and text.
        JsonObject content = new JsonObject();
        content.addProperty("uri", uri);
        content.addProperty("mimeType", mime);
        content.addProperty("text", text);
        JsonArray contents = new JsonArray();
        contents.add(content);
        JsonObject result = new JsonObject();
        result.add("contents", contents);
        return McpJsonRpc.result(id, result);
    }

    /**
     * Looks up an online player by exact name and builds one of three JSON views within a single
     * scheduled task, so all fields of a view are read together.
     */
    private String readPlayerResource(String playerName, String what) throws Exception {
        return runOnGlobalRegion(() -> {
            Player p = Bukkit.getPlayerExact(playerName);
            if (p == null) throw new IllegalArgumentException("Player not online: " + playerName);

            return switch (what) {
                case "location" -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("world", p.getWorld().getName());
                    o.addProperty("x", p.getLocation().getX());
                    o.addProperty("y", p.getLocation().getY());
                    o.addProperty("z", p.getLocation().getZ());
                    o.addProperty("health", p.getHealth());
                    o.addProperty("food", p.getFoodLevel());
                    o.addProperty("xp", p.getTotalExperience());
                    yield o.toString();
                }
                case "inventory" -> {
                    JsonArray arr = new JsonArray();
                    // Empty slots come back as null and are skipped, so the array lists only
                    // occupied slots in inventory order, without slot indexes.
                    for (ItemStack item : p.getInventory().getContents()) {
                        if (item != null) {
                            JsonObject o = new JsonObject();
                            o.addProperty("type", item.getType().name());
                            o.addProperty("amount", item.getAmount());
                            arr.add(o);
                        }
                    }
                    yield arr.toString();
                }
                case "stats" -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", p.getName());
                    o.addProperty("health", p.getHealth());
                    o.addProperty("maxHealth", p.getMaxHealth());
                    o.addProperty("food", p.getFoodLevel());
                    o.addProperty("xp", p.getTotalExperience());
                    o.addProperty("level", p.getLevel());
                    o.addProperty("gamemode", p.getGameMode().name());
                    o.addProperty("world", p.getWorld().getName());
                    yield o.toString();
                }
                // Any other suffix fails the task, which read reports as -32010.
                default -> throw new IllegalArgumentException("Unknown player resource: " + what);
            };
        });
    }

    /**
     * Runs the given action through the scheduler and blocks the caller
     * until the result is available (at most 30 seconds).
     */
    private <T> T runOnGlobalRegion(Supplier<T> action) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        // The task completes the future with the supplier's result or its exception, so an error
        // thrown inside the task reaches the waiting caller instead of being lost.
        SchedulerHelper.runTask(plugin, () -> {
            try {
                future.complete(action.get());
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        // After 30 seconds get throws TimeoutException; the task may still run later and complete
        // a future that no one waits on.
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Builds one entry of the resources list in the field layout that list returns.
     */
    private static JsonObject res(String uri, String name, String mime, String desc) {
        JsonObject r = new JsonObject();
        r.addProperty("uri", uri);
        r.addProperty("name", name);
        r.addProperty("mimeType", mime);
        r.addProperty("description", desc);
        return r;
    }
}
