// Stand-in of the Bukkit API enum EventPriority (not the real server): handler order, LOWEST first, MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
