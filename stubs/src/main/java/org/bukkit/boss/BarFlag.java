// Stand-in of the Bukkit API enum BarFlag (not the real server): only the varargs type of Bukkit.createBossBar.
package org.bukkit.boss;

public enum BarFlag { DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG }
