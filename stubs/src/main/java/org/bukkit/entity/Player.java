// Stand-in of the Bukkit API type Player (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit.entity;

import java.util.Collection;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface Player extends Entity, OfflinePlayer, CommandSender {
    String getName();

    String getDisplayName();

    void setDisplayName(String name);

    double getHealth();

    /** Throws IllegalArgumentException outside 0..getMaxHealth(). */
    void setHealth(double health);

    @Deprecated
    double getMaxHealth();

    int getFoodLevel();

    void setFoodLevel(int food);

    int getLevel();

    void setLevel(int level);

    int getTotalExperience();

    GameMode getGameMode();

    boolean isOp();

    void setOp(boolean op);

    boolean isInvulnerable();

    void setInvulnerable(boolean invulnerable);

    boolean isFlying();

    /** Throws IllegalArgumentException when flight is not allowed. */
    void setFlying(boolean flying);

    boolean getAllowFlight();

    void setAllowFlight(boolean allow);

    void setWalkSpeed(float speed);

    float getFlySpeed();

    void setFlySpeed(float speed);

    int getPing();

    int getStatistic(Statistic statistic);

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    AdvancementProgress getAdvancementProgress(Advancement advancement);

    PlayerInventory getInventory();

    void kickPlayer(String message);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void setResourcePack(String url);

    void setResourcePack(String url, byte[] hash);

    Spigot spigot();

    class Spigot {
        public int getPing() { throw new UnsupportedOperationException("Not supported yet."); }

        public void sendMessage(ChatMessageType position, BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
