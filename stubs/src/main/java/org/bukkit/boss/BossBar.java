// Stand-in of the Bukkit API interface BossBar (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit.boss;

import java.util.List;
import org.bukkit.entity.Player;

public interface BossBar {
    void setProgress(double progress);
    void addPlayer(Player player);
    void removePlayer(Player player);
    void removeAll();
    List<Player> getPlayers();
}
