// Stand-in of the Bukkit API enum DisplaySlot (not the real server).
package org.bukkit.scoreboard;

public enum DisplaySlot { BELOW_NAME, PLAYER_LIST, SIDEBAR }
