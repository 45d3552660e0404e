// Stand-in of the Bukkit API class GameRule (not the real server): the common vanilla rules, looked up by name.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameRule<T> {
    /**
     * Holds only the rules declared in this stub, each added by its constructor. A real vanilla
     * rule that is left out, such as doLimitedCrafting, therefore gives null from getByName here.
     * A null name also gives null here, where the real method throws an IllegalArgumentException.
     */
    private static final Map<String, GameRule<?>> BY_NAME = new ConcurrentHashMap<>();

    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = bool("announceAdvancements");
    public static final GameRule<Boolean> COMMAND_BLOCK_OUTPUT = bool("commandBlockOutput");
    public static final GameRule<Boolean> DISABLE_RAIDS = bool("disableRaids");
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = bool("doDaylightCycle");
    public static final GameRule<Boolean> DO_ENTITY_DROPS = bool("doEntityDrops");
    public static final GameRule<Boolean> DO_FIRE_TICK = bool("doFireTick");
    public static final GameRule<Boolean> DO_IMMEDIATE_RESPAWN = bool("doImmediateRespawn");
    public static final GameRule<Boolean> DO_INSOMNIA = bool("doInsomnia");
    public static final GameRule<Boolean> DO_MOB_LOOT = bool("doMobLoot");
    public static final GameRule<Boolean> DO_MOB_SPAWNING = bool("doMobSpawning");
    public static final GameRule<Boolean> DO_PATROL_SPAWNING = bool("doPatrolSpawning");
    public static final GameRule<Boolean> DO_TILE_DROPS = bool("doTileDrops");
    public static final GameRule<Boolean> DO_TRADER_SPAWNING = bool("doTraderSpawning");
    public static final GameRule<Boolean> DO_WARDEN_SPAWNING = bool("doWardenSpawning");
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = bool("doWeatherCycle");
    public static final GameRule<Boolean> DROWNING_DAMAGE = bool("drowningDamage");
    public static final GameRule<Boolean> FALL_DAMAGE = bool("fallDamage");
    public static final GameRule<Boolean> FIRE_DAMAGE = bool("fireDamage");
    public static final GameRule<Boolean> FORGIVE_DEAD_PLAYERS = bool("forgiveDeadPlayers");
    public static final GameRule<Boolean> FREEZE_DAMAGE = bool("freezeDamage");
    public static final GameRule<Boolean> KEEP_INVENTORY = bool("keepInventory");
    public static final GameRule<Boolean> LOG_ADMIN_COMMANDS = bool("logAdminCommands");
    public static final GameRule<Boolean> MOB_GRIEFING = bool("mobGriefing");
    public static final GameRule<Boolean> NATURAL_REGENERATION = bool("naturalRegeneration");
    public static final GameRule<Boolean> REDUCED_DEBUG_INFO = bool("reducedDebugInfo");
    public static final GameRule<Boolean> SEND_COMMAND_FEEDBACK = bool("sendCommandFeedback");
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = bool("showDeathMessages");
    public static final GameRule<Boolean> SPECTATORS_GENERATE_CHUNKS = bool("spectatorsGenerateChunks");
    public static final GameRule<Boolean> UNIVERSAL_ANGER = bool("universalAnger");
    public static final GameRule<Integer> MAX_COMMAND_CHAIN_LENGTH = integer("maxCommandChainLength");
    public static final GameRule<Integer> MAX_ENTITY_CRAMMING = integer("maxEntityCramming");
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = integer("playersSleepingPercentage");
    public static final GameRule<Integer> RANDOM_TICK_SPEED = integer("randomTickSpeed");
    public static final GameRule<Integer> SNOW_ACCUMULATION_HEIGHT = integer("snowAccumulationHeight");
    public static final GameRule<Integer> SPAWN_RADIUS = integer("spawnRadius");

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) { this.name = name; this.type = type; BY_NAME.put(name, this); }

    private static GameRule<Boolean> bool(String name) { return new GameRule<>(name, Boolean.class); }
    private static GameRule<Integer> integer(String name) { return new GameRule<>(name, Integer.class); }

    /** The rule with this exact (case-sensitive, as in vanilla) name, or null. */
    public static GameRule<?> getByName(String name) { return name == null ? null : BY_NAME.get(name); }

    public String getName() { return name; }
    public Class<T> getType() { return type; }
    @Override public String toString() { return "GameRule{key=" + name + ", type=" + type.getSimpleName() + "}"; }
}
