// Stand-in of the Bukkit API interface ScoreboardManager (not the real server).
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
