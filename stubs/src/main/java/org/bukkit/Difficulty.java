// Stand-in of the Bukkit API enum Difficulty (not the real server).
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
