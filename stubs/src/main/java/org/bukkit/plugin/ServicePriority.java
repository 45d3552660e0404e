// Stand-in of the Bukkit API enum ServicePriority (not the real server): the highest registered provider wins.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
