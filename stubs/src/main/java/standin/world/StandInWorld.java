// Stand-in implementation of org.bukkit.World (not the real server): a sparse, thread-safe block map (unset reads AIR)
// with entities, time, weather, game rules, spawn, border; saved to its folder as level.txt + standin-blocks.txt.
package standin.world;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {
    private static final Logger LOG = Logger.getLogger("StandInWorld");

    /** The server's logger (console and logs/latest.log) when a server runs, else this class's own. */
    private static Logger log() {
        try { return Bukkit.getLogger(); } catch (RuntimeException e) { return LOG; }
    }
    /** Worlds with unsaved changes are written every AUTOSAVE_SECONDS (a real server autosaves too). */
    private static final int AUTOSAVE_SECONDS = 2;
    private static final ScheduledExecutorService AUTOSAVE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StandIn-autosave"); t.setDaemon(true); return t;
    });
    private static final Map<String, Object> RULE_DEFAULTS = Map.ofEntries(
            Map.entry("announceAdvancements", true), Map.entry("commandBlockOutput", true), Map.entry("disableRaids", false),
            Map.entry("doDaylightCycle", true), Map.entry("doEntityDrops", true), Map.entry("doFireTick", true),
            Map.entry("doImmediateRespawn", false), Map.entry("doInsomnia", true), Map.entry("doMobLoot", true),
            Map.entry("doMobSpawning", true), Map.entry("doPatrolSpawning", true), Map.entry("doTileDrops", true),
            Map.entry("doTraderSpawning", true), Map.entry("doWardenSpawning", true), Map.entry("doWeatherCycle", true),
            Map.entry("drowningDamage", true), Map.entry("fallDamage", true), Map.entry("fireDamage", true),
            Map.entry("forgiveDeadPlayers", true), Map.entry("freezeDamage", true), Map.entry("keepInventory", false),
            Map.entry("logAdminCommands", true), Map.entry("mobGriefing", true), Map.entry("naturalRegeneration", true),
            Map.entry("reducedDebugInfo", false), Map.entry("sendCommandFeedback", true), Map.entry("showDeathMessages", true),
            Map.entry("spectatorsGenerateChunks", true), Map.entry("universalAnger", false), Map.entry("maxCommandChainLength", 65536),
            Map.entry("maxEntityCramming", 24), Map.entry("playersSleepingPercentage", 100), Map.entry("randomTickSpeed", 3),
            Map.entry("snowAccumulationHeight", 1), Map.entry("spawnRadius", 10));
    private static final Set<Material> SOIL = Set.of(Material.DIRT, Material.GRASS_BLOCK, Material.PODZOL, Material.COARSE_DIRT,
            Material.ROOTED_DIRT, Material.MYCELIUM, Material.MOSS_BLOCK, Material.MUD, Material.FARMLAND);
    private static final Set<Material> BLAST_PROOF = Set.of(Material.BEDROCK, Material.OBSIDIAN, Material.CRYING_OBSIDIAN,
            Material.BARRIER, Material.END_PORTAL_FRAME, Material.END_PORTAL, Material.ANCIENT_DEBRIS, Material.ENCHANTING_TABLE,
            Material.ANVIL, Material.NETHERITE_BLOCK, Material.RESPAWN_ANCHOR);

    /** Told of every block change in any stand-in world (the CoreProtect stand-in logs them); actor is null for non-player changes. */
    public interface BlockChangeListener { void changed(World world, int x, int y, int z, Material from, Material to, Player actor); }
    private static volatile BlockChangeListener blockChangeListener;

    public static void setBlockChangeListener(BlockChangeListener l) { blockChangeListener = l; }

    private final String name;
    private final Environment environment;
    private final long seed;
    private final Path folder;
    private final int minY, maxY;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Long, String[]> signLines = new ConcurrentHashMap<>();
    /** Non-air blocks per chunk key, so loaded chunks are those holding a block or an entity. */
    private final Map<Long, Integer> chunkBlockCounts = new ConcurrentHashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final Map<String, Object> gameRules = new ConcurrentHashMap<>();
    private final StandInWorldBorder border = new StandInWorldBorder(this);
    private volatile boolean dirty, loading;
    private final ScheduledFuture<?> autosaveTask;
    // Time: full time = timeBase + ticks elapsed since timeBaseNanos while doDaylightCycle is on (20 ticks/s).
    private long timeBase;
    private long timeBaseNanos = System.nanoTime();
    private volatile boolean storm, thundering;
    private volatile int weatherDuration, thunderDuration;
    private volatile Difficulty difficulty = Difficulty.EASY;
    private volatile int spawnX, spawnY = 64, spawnZ;

    public StandInWorld(String name, Environment env, long seed, Path folder) {
        this.name = name;
        this.environment = env;
        this.seed = seed;
        this.folder = folder;
        this.minY = env == Environment.NORMAL ? -64 : 0;
        this.maxY = env == Environment.NORMAL ? 320 : 256;
        load();
        save();
        autosaveTask = AUTOSAVE.scheduleWithFixedDelay(this::autosave, AUTOSAVE_SECONDS, AUTOSAVE_SECONDS, TimeUnit.SECONDS);
    }

    /** Saves unsaved changes; stops once the server no longer serves this world (a new server replaced it). */
    private void autosave() {
        World current;
        try { current = Bukkit.getWorld(name); } catch (RuntimeException e) { current = null; }
        if (current != this) { autosaveTask.cancel(false); return; }
        if (dirty) save();
    }

    // ---- blocks ----

    private static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }
    private static long chunkKey(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    Material getType(int x, int y, int z) {
        Material m = blocks.get(key(x, y, z));
        return m == null ? Material.AIR : m;
    }

    /** Sets a block (ignored outside the world's height range); AIR removes it from the map. A changed type drops sign text. */
    void setType(int x, int y, int z, Material type) {
        if (y < minY || y >= maxY || type == null) return;
        long k = key(x, y, z);
        Material old = type.isAir() ? blocks.remove(k) : blocks.put(k, type);
        if (old == type || (old == null && type.isAir())) return;
        signLines.remove(k);
        int delta = (old == null ? 0 : -1) + (type.isAir() ? 0 : 1);
        if (delta != 0) chunkBlockCounts.merge(chunkKey(x >> 4, z >> 4), delta, (a, b) -> a + b == 0 ? null : a + b);
        dirty = true;
        BlockChangeListener l = blockChangeListener;
        if (l != null && !loading) l.changed(this, x, y, z, old == null ? Material.AIR : old, type, null);
    }

    String[] getSignLines(int x, int y, int z) {
        String[] l = signLines.get(key(x, y, z));
        return l == null ? new String[] {"", "", "", ""} : l.clone();
    }

    void setSignLines(int x, int y, int z, String[] lines) { signLines.put(key(x, y, z), lines.clone()); dirty = true; }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    /** The y of the highest non-air block in the column, or minY - 1 for an empty column. */
    @Override public int getHighestBlockYAt(int x, int z) {
        // Any block held in the map counts, whereas Bukkit's default uses the MOTION_BLOCKING
        // heightmap, which skips blocks such as flowers that do not block motion.
        for (int y = maxY - 1; y >= minY; y--) if (blocks.containsKey(key(x, y, z))) return y;
        return minY - 1;
    }

    Biome getBiome() {
        return switch (environment) { case NETHER -> Biome.NETHER_WASTES; case THE_END -> Biome.THE_END; default -> Biome.PLAINS; };
    }

    /** 15 under open sky (no block above) outside the nether, else 0: the stand-in keeps no block light. */
    byte getLightLevel(int x, int y, int z) {
        return (byte) (environment != Environment.NETHER && y > getHighestBlockYAt(x, z) ? 15 : 0);
    }

    /**
     * Grows a tree standing on the block below {@code loc}. Fails (false) when that block is not soil (dirt, grass, podzol, ...)
     * or when a trunk cell holds anything but air, a sapling or this tree's log. The trunk is this type's height, or
     * longer when the caller already stacked that many logs; leaves fill only air cells in a canopy around its top.
     */
    @Override public boolean generateTree(Location loc, TreeType type) {
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        if (!SOIL.contains(getType(x, y - 1, z))) return false;
        String wood = switch (type) {
            case REDWOOD, TALL_REDWOOD -> "SPRUCE"; case BIRCH -> "BIRCH"; case JUNGLE, SMALL_JUNGLE -> "JUNGLE";
            // Tree types not listed, such as RED_MUSHROOM, CRIMSON_FUNGUS or MEGA_REDWOOD, fall
            // back to an oak here, and all types get this one trunk-and-canopy shape, where Bukkit
            // grows each type's own feature.
            case ACACIA -> "ACACIA"; case DARK_OAK -> "DARK_OAK"; case MANGROVE -> "MANGROVE"; case CHERRY -> "CHERRY"; default -> "OAK";
        };
        Material log = Material.valueOf(wood + "_LOG"), leaves = Material.valueOf(wood + "_LEAVES");
        int height = switch (type) { case REDWOOD, BIRCH -> 6; case TALL_REDWOOD, JUNGLE, BIG_TREE -> 8; default -> 5; };
        while (getType(x, y + height, z) == log) height++;
        if (y + height + 2 >= maxY) return false;
        for (int dy = 0; dy < height; dy++) {
            Material m = getType(x, y + dy, z);
            if (!m.isAir() && m != log && !m.name().endsWith("_SAPLING")) return false;
        }
        for (int dy = 0; dy < height; dy++) setType(x, y + dy, z, log);
        int top = y + height - 1;
        for (int dy = -2; dy <= 1; dy++) {
            int r = dy < 0 ? 2 : 1;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (Math.abs(dx) == r && Math.abs(dz) == r && r > 1) continue;
                if (getType(x + dx, top + dy, z + dz).isAir()) setType(x + dx, top + dy, z + dz, leaves);
            }
        }
        if (getType(x, top + 2, z).isAir()) setType(x, top + 2, z, leaves);
        return true;
    }

    /** Clears every non-blast-proof block within radius {@code power} when breakBlocks; with setFire, some cleared cells that rest on a block catch fire. */
    @Override public boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks) {
        int r = (int) Math.ceil(power);
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        int cleared = 0;
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            // The whole sphere is cleared, and only BLAST_PROOF blocks resist; Bukkit's explosion
            // weakens its rays by each block's blast resistance and also damages entities, which
            // this stub leaves untouched.
            if (dx * dx + dy * dy + dz * dz > power * power) continue;
            int px = bx + dx, py = by + dy, pz = bz + dz;
            Material m = getType(px, py, pz);
            if (breakBlocks && !m.isAir() && !BLAST_PROOF.contains(m)) { setType(px, py, pz, Material.AIR); cleared++; m = Material.AIR; }
            if (setFire && m.isAir() && !getType(px, py - 1, pz).isAir() && ThreadLocalRandom.current().nextInt(3) == 0) setType(px, py, pz, Material.FIRE);
        }
        log().info("[" + name + "] explosion at " + bx + "," + by + "," + bz + " power=" + power + " cleared " + cleared + " blocks");
        return true;
    }

    // ---- entities and chunks ----

    public void addEntity(StandInEntity e) { if (!entities.contains(e)) entities.add(e); }
    public void removeEntity(StandInEntity e) { entities.remove(e); }

    private List<StandInEntity> liveEntities() {
        entities.removeIf(e -> e instanceof Lightning l && System.nanoTime() > l.expires);
        return entities;
    }

    @Override public List<Entity> getEntities() { return new ArrayList<>(liveEntities()); }

    List<Entity> entitiesInChunk(int cx, int cz) {
        List<Entity> out = new ArrayList<>();
        for (StandInEntity e : liveEntities()) {
            Location l = e.getLocation();
            if (l.getBlockX() >> 4 == cx && l.getBlockZ() >> 4 == cz) out.add(e);
        }
        return out;
    }

    @Override public Chunk[] getLoadedChunks() {
        Set<Long> keys = new HashSet<>(chunkBlockCounts.keySet());
        for (StandInEntity e : liveEntities()) {
            Location l = e.getLocation();
            keys.add(chunkKey(l.getBlockX() >> 4, l.getBlockZ() >> 4));
        }
        return keys.stream().map(k -> new StandInChunk(this, (int) (k >> 32), (int) (long) k)).toArray(Chunk[]::new);
    }

    @Override public int getChunkCount() { return getLoadedChunks().length; }

    @Override public Entity spawnEntity(Location loc, EntityType type) {
        // Only PLAYER is rejected; Bukkit also refuses types that are not spawnable, and the
        // object returned here is a plain StandInEntity, not an instance of the type's entity
        // class.
        if (type == EntityType.PLAYER) throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        return new StandInEntity(type, new Location(this, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch()));
    }

    /** A lightning bolt entity that lasts one second, plus fire on the struck air cell. */
    @Override public LightningStrike strikeLightning(Location loc) {
        Lightning bolt = new Lightning(new Location(this, loc.getX(), loc.getY(), loc.getZ()));
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        if (getType(x, y, z).isAir() && !getType(x, y - 1, z).isAir() && (Boolean) getRule("doFireTick")) setType(x, y, z, Material.FIRE);
        log().info("[" + name + "] lightning at " + x + "," + y + "," + z);
        return bolt;
    }

    /**
     * The ItemStack argument is ignored and the returned item carries no stack, unlike Bukkit,
     * whose dropped item entity holds that stack.
     */
    @Override public Item dropItem(Location loc, ItemStack item) { return new DroppedItem(new Location(this, loc.getX(), loc.getY(), loc.getZ())); }

    /** Players online whose location is in this world. */
    @Override public List<Player> getPlayers() {
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        List<Player> out = new ArrayList<>();
        for (Player p : online) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override public int getPlayerCount() { return getPlayers().size(); }

    @Override public void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz, double extra) {
        // Only logs the particle and ignores the offsets and extra; unlike Bukkit, nothing is
        // shown to players.
        log().info(String.format("[%s] particle %s x%d at %.1f,%.1f,%.1f", name, particle, count, x, y, z));
    }

    // ---- time, weather, rules, spawn ----

    @Override public synchronized long getFullTime() {
        // The clock follows wall-clock nanoseconds at one tick per 50 ms rather than server ticks,
        // so it runs whether or not any tick loop does; setGameRule rebases it first, so turning
        // doDaylightCycle off freezes the current time.
        return timeBase + (Boolean.TRUE.equals(getRule("doDaylightCycle")) ? (System.nanoTime() - timeBaseNanos) / 50_000_000L : 0);
    }

    private synchronized void setFullTime(long t) { timeBase = t; timeBaseNanos = System.nanoTime(); dirty = true; }

    @Override public long getTime() { return getFullTime() % 24000; }

    /** As Bukkit: moves the clock forward to the given time of day. */
    @Override public synchronized void setTime(long time) {
        long full = getFullTime();
        long margin = Math.floorMod(time - full, 24000L);
        setFullTime(full + margin);
    }

    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean s) { storm = s; if (!s) thundering = false; dirty = true; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean t) { thundering = t; dirty = true; }
    @Override public void setWeatherDuration(int ticks) { weatherDuration = ticks; dirty = true; }
    @Override public void setThunderDuration(int ticks) { thunderDuration = ticks; dirty = true; }

    private Object getRule(String rule) { return gameRules.getOrDefault(rule, RULE_DEFAULTS.get(rule)); }

    @Override public <T> boolean setGameRule(GameRule<T> rule, T value) {
        if (rule == null || value == null) return false;
        if (rule == GameRule.DO_DAYLIGHT_CYCLE) setFullTime(getFullTime());
        gameRules.put(rule.getName(), value);
        dirty = true;
        return true;
    }

    @Override public <T> T getGameRuleValue(GameRule<T> rule) { return rule.getType().cast(getRule(rule.getName())); }

    @Override public Location getSpawnLocation() { return new Location(this, spawnX, spawnY, spawnZ); }
    @Override public boolean setSpawnLocation(int x, int y, int z) { spawnX = x; spawnY = y; spawnZ = z; dirty = true; return true; }

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public long getSeed() { return seed; }
    @Override public Difficulty getDifficulty() { return difficulty; }
    @Override public void setDifficulty(Difficulty d) { difficulty = d; dirty = true; }
    @Override public WorldBorder getWorldBorder() { return border; }
    void markDirty() { dirty = true; }

    // ---- saving ----

    /** Writes level.txt (state) and standin-blocks.txt ("x y z MATERIAL" lines) into the world folder. */
    public synchronized void save() {
        dirty = false;
        try {
            Files.createDirectories(folder);
            Properties p = new Properties();
            p.setProperty("name", name); p.setProperty("environment", environment.name()); p.setProperty("seed", Long.toString(seed));
            p.setProperty("time", Long.toString(getFullTime()));
            p.setProperty("storm", Boolean.toString(storm)); p.setProperty("thundering", Boolean.toString(thundering));
            p.setProperty("weatherDuration", Integer.toString(weatherDuration)); p.setProperty("thunderDuration", Integer.toString(thunderDuration));
            p.setProperty("difficulty", difficulty.name());
            p.setProperty("spawn", spawnX + " " + spawnY + " " + spawnZ);
            border.save(p);
            gameRules.forEach((k, v) -> p.setProperty("rule." + k, v.toString()));
            signLines.forEach((k, v) -> p.setProperty("sign." + k, String.join("\n", v)));
            try (Writer w = Files.newBufferedWriter(folder.resolve("level.txt"), StandardCharsets.UTF_8)) { p.store(w, "Stand-in world state"); }
            try (Writer w = Files.newBufferedWriter(folder.resolve("standin-blocks.txt"), StandardCharsets.UTF_8)) {
                for (Map.Entry<Long, Material> e : blocks.entrySet()) {
                    long k = e.getKey();
                    int x = (int) (k >> 38), y = (int) (k << 52 >> 52), z = (int) (k << 26 >> 38);
                    w.write(x + " " + y + " " + z + " " + e.getValue().name() + "\n");
                }
            }
        } catch (IOException e) {
            dirty = true;
            log().log(Level.WARNING, "Could not save world " + name, e);
        }
    }

    private void load() {
        Path level = folder.resolve("level.txt"), data = folder.resolve("standin-blocks.txt");
        loading = true;
        try {
            if (Files.isRegularFile(data)) for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                String[] f = line.trim().split(" ");
                Material m = f.length == 4 ? Material.matchMaterial(f[3]) : null;
                if (m != null) setType(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), m);
            }
            if (!Files.isRegularFile(level)) return;
            Properties p = new Properties();
            try (Reader r = Files.newBufferedReader(level, StandardCharsets.UTF_8)) { p.load(r); }
            for (String k : p.stringPropertyNames()) {
                String v = p.getProperty(k);
                if (k.startsWith("rule.")) {
                    Object def = RULE_DEFAULTS.get(k.substring(5));
                    gameRules.put(k.substring(5), def instanceof Integer ? (Object) Integer.valueOf(v) : (Object) Boolean.valueOf(v));
                } else if (k.startsWith("sign.")) signLines.put(Long.parseLong(k.substring(5)), v.split("\n", -1));
            }
            setFullTime(Long.parseLong(p.getProperty("time", "0")));
            storm = Boolean.parseBoolean(p.getProperty("storm")); thundering = Boolean.parseBoolean(p.getProperty("thundering"));
            weatherDuration = Integer.parseInt(p.getProperty("weatherDuration", "0")); thunderDuration = Integer.parseInt(p.getProperty("thunderDuration", "0"));
            difficulty = Difficulty.valueOf(p.getProperty("difficulty", "EASY"));
            String[] s = p.getProperty("spawn", "0 64 0").split(" ");
            spawnX = Integer.parseInt(s[0]); spawnY = Integer.parseInt(s[1]); spawnZ = Integer.parseInt(s[2]);
            border.load(p);
        } catch (IOException | RuntimeException e) {
            log().log(Level.WARNING, "Could not load world " + name + " from " + folder, e);
        } finally {
            loading = false;
        }
    }

    @Override public String toString() { return "StandInWorld{name=" + name + "}"; }

    /** The entity World.strikeLightning returns; it leaves the world a second later. */
    static final class Lightning extends StandInEntity implements LightningStrike {
        final long expires = System.nanoTime() + 1_000_000_000L;
        Lightning(Location loc) { super(EntityType.LIGHTNING_BOLT, loc); }
    }

    static final class DroppedItem extends StandInEntity implements Item {
        DroppedItem(Location loc) { super(EntityType.ITEM, loc); }
    }
}
