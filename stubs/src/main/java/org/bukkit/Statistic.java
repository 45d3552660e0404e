// Stand-in of the Bukkit API enum Statistic (not the real server): the untyped statistics AlvoVio reads.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE, DEATHS, PLAYER_KILLS, MOB_KILLS, DAMAGE_DEALT, DAMAGE_TAKEN, WALK_ONE_CM, JUMP, ANIMALS_BRED
}
