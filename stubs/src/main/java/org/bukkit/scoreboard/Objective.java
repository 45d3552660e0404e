// Stand-in of the Bukkit API interface Objective (not the real server): only the members AlvoVio calls.
package org.bukkit.scoreboard;

public interface Objective {
    String getName();
    String getCriteria();
    DisplaySlot getDisplaySlot();
    void setDisplaySlot(DisplaySlot slot);
    Score getScore(String entry);
    void unregister();
}
