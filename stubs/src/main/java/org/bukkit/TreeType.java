// Stand-in of the Bukkit API enum TreeType (not the real server): the tree kinds AlvoVio asks for.
package org.bukkit;

public enum TreeType { TREE, BIG_TREE, REDWOOD, TALL_REDWOOD, BIRCH, JUNGLE, SMALL_JUNGLE, ACACIA, DARK_OAK, SWAMP, MANGROVE, CHERRY }
