// Stand-in of the WorldGuard API type DefaultDomain for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.domains;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/** Player names of a region's owners or members, kept lower-case as WorldGuard does. */
public class DefaultDomain {
    private final Set<String> players = new ConcurrentSkipListSet<>();

    public void addPlayer(String name) { players.add(name.toLowerCase(Locale.ROOT)); }

    public void removePlayer(String name) { players.remove(name.toLowerCase(Locale.ROOT)); }

    public Set<String> getPlayers() { return Collections.unmodifiableSet(players); }

    public String toPlayersString() { return String.join(", ", players); }
}
