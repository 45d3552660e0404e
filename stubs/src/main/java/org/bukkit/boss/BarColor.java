// Stand-in of the Bukkit API enum BarColor (not the real server).
package org.bukkit.boss;

public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
