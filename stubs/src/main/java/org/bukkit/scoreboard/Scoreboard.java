// Stand-in of the Bukkit API interface Scoreboard (not the real server): only the members AlvoVio calls.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Objective registerNewObjective(String name, String criteria, String displayName);
    Objective getObjective(String name);
    Set<Objective> getObjectives();
    Set<String> getEntries();
    Team registerNewTeam(String name);
    Team getTeam(String name);
    Set<Team> getTeams();
}
