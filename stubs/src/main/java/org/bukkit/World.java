// Stand-in of the Bukkit API interface World (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    String getName();
    Environment getEnvironment();
    long getSeed();
    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(int x, int z);
    boolean generateTree(Location location, TreeType type);
    List<Entity> getEntities();
    Chunk[] getLoadedChunks();
    int getChunkCount();
    Entity spawnEntity(Location location, EntityType type);
    LightningStrike strikeLightning(Location location);
    boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks);
    Item dropItem(Location location, ItemStack item);
    long getTime();
    void setTime(long time);
    long getFullTime();
    boolean hasStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    void setThundering(boolean thundering);
    void setWeatherDuration(int ticks);
    void setThunderDuration(int ticks);
    <T> boolean setGameRule(GameRule<T> rule, T value);
    <T> T getGameRuleValue(GameRule<T> rule);
    Location getSpawnLocation();
    boolean setSpawnLocation(int x, int y, int z);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);
    List<Player> getPlayers();
    int getPlayerCount();
    Difficulty getDifficulty();
    void setDifficulty(Difficulty difficulty);
    WorldBorder getWorldBorder();
}
