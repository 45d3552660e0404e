// Stand-in of the Bukkit API enum Biome (not the real server): AlvoVio only prints name().
package org.bukkit.block;

public enum Biome { PLAINS, FOREST, DESERT, OCEAN, RIVER, TAIGA, SWAMP, JUNGLE, SAVANNA, BADLANDS, SNOWY_PLAINS, NETHER_WASTES, THE_END, THE_VOID }
