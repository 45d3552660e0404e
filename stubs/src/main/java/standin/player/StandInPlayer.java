// Stand-in server implementation (not the real server) of Player: a joined player's state held in memory. What it
// receives (messages, titles, action bars, sounds, resource packs, kicks) is kept in received() and logged to the console.
package standin.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import standin.server.StandInServer;
import standin.world.StandInEntity;

public class StandInPlayer extends StandInEntity implements Player {
    private static final double MAX_HEALTH = 20;
    private final String name;
    private final UUID uuid;
    private final long joinedAtNanos = System.nanoTime();
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final List<String> received = new ArrayList<>();
    private final Map<Statistic, Integer> stats = java.util.Collections.synchronizedMap(new EnumMap<>(Statistic.class));
    private final Map<PotionEffectType, Active> effects = new LinkedHashMap<>();
    private final Map<String, AdvancementProgress> advancements = new ConcurrentHashMap<>();
    private volatile String displayName;
    private volatile double health = MAX_HEALTH;
    private volatile int food = 20, level;
    private final GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean op, flying, allowFlight, invulnerable;
    private volatile float walkSpeed = 0.2f, flySpeed = 0.1f;

    private record Active(PotionEffect effect, long endsAtNanos) {}

    public StandInPlayer(String name, Location spawn) {
        super(EntityType.PLAYER, spawn);
        this.name = name;
        this.uuid = StandInOfflinePlayer.uuidOf(name);
        this.displayName = name;
    }

    /** Everything this player was sent, oldest first, as the console lines that logged it. */
    public List<String> received() {
        synchronized (received) { return new ArrayList<>(received); }
    }

    private void receive(String kind, String text) {
        String line = "[" + kind + (kind.isEmpty() ? "" : " ") + "-> " + name + "] " + text;
        synchronized (received) { received.add(line); }
        StandInServer.get().getLogger().info(line);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String n) { displayName = n == null ? name : n; }

    @Override public double getHealth() { return health; }

    @Override
    public void setHealth(double h) {
        if (h < 0 || h > MAX_HEALTH) throw new IllegalArgumentException("Health " + h + " is outside 0.." + MAX_HEALTH);
        boolean dies = health > 0 && h == 0;
        health = h;
        if (dies) {
            stats.merge(Statistic.DEATHS, 1, Integer::sum);
            StandInServer.get().getLogger().info(name + " died");
        }
    }

    @Override public double getMaxHealth() { return MAX_HEALTH; }
    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int f) { food = Math.max(0, Math.min(20, f)); }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int l) { level = l; }
    /** The experience points that reaching the current level takes (vanilla's curve). */
    @Override
    public int getTotalExperience() {
        int l = level;
        // Worked out from the level alone, so progress toward the next level never counts, while
        // Bukkit returns the player's stored running total of experience.
        return (int) (l <= 16 ? l * l + 6 * l : l <= 31 ? 2.5 * l * l - 40.5 * l + 360 : 4.5 * l * l - 162.5 * l + 2220);
    }
    /**
     * Always SURVIVAL in this stub because the field is final, while on a real server the game
     * mode follows the player's current mode.
     */
    @Override public GameMode getGameMode() { return gameMode; }

    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean value) { invulnerable = value; }
    @Override public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException(name + " may not fly: setAllowFlight(true) first");
        flying = value;
    }

    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        if (!allow) flying = false;
    }

    @Override public void setWalkSpeed(float s) { walkSpeed = checkSpeed(s); }
    @Override public float getFlySpeed() { return flySpeed; }
    @Override public void setFlySpeed(float s) { flySpeed = checkSpeed(s); }

    private static float checkSpeed(float s) {
        if (s < -1 || s > 1) throw new IllegalArgumentException("Speed " + s + " is outside -1..1");
        return s;
    }

    /** A stand-in player has no network connection, so no latency. */
    @Override public int getPing() { return 0; }

    @Override
    public int getStatistic(Statistic s) {
        int v = stats.getOrDefault(s, 0);
        // PLAY_ONE_MINUTE grows with wall-clock time at 50 ms a tick here, whether or not the
        // server keeps pace, while Bukkit counts the ticks the server actually ran.
        if (s == Statistic.PLAY_ONE_MINUTE) v += (int) ((System.nanoTime() - joinedAtNanos) / 50_000_000L);
        return v;
    }

    /** Sets a counted statistic (for PLAY_ONE_MINUTE, the ticks played before this join). */
    public void setStatistic(Statistic s, int value) { stats.put(s, value); }

    /** Instant effects change health at once (no harm in god mode); others replace any active effect of the same type. */
    @Override
    public boolean addPotionEffect(PotionEffect e) {
        double factor = Math.pow(2, Math.min(e.getAmplifier(), 30));
        String t = e.getType().getName();
        if (t.equals("HEAL")) setHealth(Math.min(MAX_HEALTH, health + 4 * factor));
        else if (t.equals("HARM")) { if (!invulnerable) setHealth(Math.max(0, health - 6 * factor)); }
        else synchronized (effects) { effects.put(e.getType(), new Active(e, System.nanoTime() + e.getDuration() * 50_000_000L)); }
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        synchronized (effects) { effects.remove(type); }
    }

    /** Effects still running, each with its remaining duration in ticks. */
    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        long now = System.nanoTime();
        List<PotionEffect> out = new ArrayList<>();
        synchronized (effects) {
            effects.values().removeIf(a -> a.endsAtNanos <= now);
            for (Active a : effects.values()) {
                PotionEffect e = a.effect;
                // Each copy is built ambient and with particles, whatever flags the added effect
                // carried, while Bukkit keeps each effect's own flags.
                out.add(new PotionEffect(e.getType(), (int) ((a.endsAtNanos - now) / 50_000_000L), e.getAmplifier(), true, true));
            }
        }
        return out;
    }

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement adv) {
        return advancements.computeIfAbsent(adv.getKey().toString(), k -> new StandInAdvancements.Progress(adv,
            a -> StandInServer.get().getLogger().info(name + " completed the advancement " + a.getKey())));
    }

    @Override public PlayerInventory getInventory() { return inventory; }

    /** An operator has every permission; others what the permission plug-in's hook (if any) grants. */
    @Override
    public boolean hasPermission(String perm) { return op || StandInServer.get().permissionHookGrants(this, perm); }

    @Override
    public void kickPlayer(String message) {
        if (!StandInServer.get().getOnlinePlayers().contains(this)) return;
        receive("kick", message == null ? "" : message);
        StandInServer.get().removePlayer(this);
    }

    @Override public void sendMessage(String message) { receive("", message); }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // fadeIn, stay and fadeOut are ignored here and only the text is kept, while Bukkit sends
        // the timings to the client.
        receive("title", (title == null ? "" : title) + (subtitle == null ? "" : " | " + subtitle));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The location is ignored here, while Bukkit plays the sound at that spot for the player.
        receive("sound", sound.name() + " volume=" + volume + " pitch=" + pitch);
    }

    @Override public void setResourcePack(String url) { receive("resourcepack", url); }

    @Override
    public void setResourcePack(String url, byte[] hash) {
        receive("resourcepack", url + (hash == null ? "" : " sha1=" + HexFormat.of().formatHex(hash)));
    }

    private final Spigot spigot = new Spigot() {
        @Override public int getPing() { return StandInPlayer.this.getPing(); }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            String text = component.toLegacyText();
            if (position == ChatMessageType.ACTION_BAR) receive("actionbar", text); else receive("", text);
        }
    };

    @Override public Spigot spigot() { return spigot; }

    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
