// Stand-in of the Bukkit API interface Score (not the real server): only the members AlvoVio calls.
package org.bukkit.scoreboard;

public interface Score {
    int getScore();
    void setScore(int score);
    boolean isScoreSet();
}
