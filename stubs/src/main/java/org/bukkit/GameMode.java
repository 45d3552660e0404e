// Stand-in of the Bukkit API enum GameMode (not the real server).
package org.bukkit;

public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
