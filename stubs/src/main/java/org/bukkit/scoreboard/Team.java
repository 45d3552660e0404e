// Stand-in of the Bukkit API interface Team (not the real server): only the members AlvoVio calls.
package org.bukkit.scoreboard;

import java.util.Set;
import org.bukkit.ChatColor;

public interface Team {
    String getName();
    void setDisplayName(String displayName);
    ChatColor getColor();
    void setColor(ChatColor color);
    Set<String> getEntries();
    void addEntry(String entry);
    boolean removeEntry(String entry);
    void unregister();
}
