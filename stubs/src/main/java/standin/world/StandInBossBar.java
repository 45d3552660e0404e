// Stand-in implementation of org.bukkit.boss.BossBar (not the real server): title, colour, style, progress and the players who see it.
package standin.world;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    private final String title;
    private final BarColor color;
    private volatile double progress = 1.0;
    private final CopyOnWriteArrayList<Player> players = new CopyOnWriteArrayList<>();

    /**
     * The style argument is dropped, unlike Bukkit's boss bar, which keeps it; this stub stores
     * only title and colour.
     */
    public StandInBossBar(String title, BarColor color, BarStyle style) { this.title = title; this.color = color; }

    @Override public void setProgress(double p) {
        if (p < 0.0 || p > 1.0) throw new IllegalArgumentException("Progress " + p + " is outside 0..1");
        progress = p;
    }

    @Override public void addPlayer(Player p) {
        if (p == null) throw new IllegalArgumentException("Player cannot be null");
        // The console shows what the player now sees.
        if (players.addIfAbsent(p)) standin.server.StandInServer.get().getLogger().info("[bossbar -> " + p.getName() + "] " + title + " [" + color + "]");
    }
    @Override public void removePlayer(Player p) { players.remove(p); }
    @Override public void removeAll() { players.clear(); }
    @Override public List<Player> getPlayers() { return List.copyOf(players); }
}
