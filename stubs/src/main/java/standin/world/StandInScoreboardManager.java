// Stand-in implementation of org.bukkit.scoreboard.ScoreboardManager and the main scoreboard (not the real server):
// objectives with scores and display slots, and teams, kept in memory for the server's lifetime.
package standin.world;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.ChatColor;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class StandInScoreboardManager implements ScoreboardManager {
    private final Board main = new Board();

    @Override public Scoreboard getMainScoreboard() { return main; }

    /** One lock (the board) guards all its objectives, scores and teams. */
    static final class Board implements Scoreboard {
        private final Map<String, Obj> objectives = new LinkedHashMap<>();
        private final Map<String, TeamImpl> teams = new LinkedHashMap<>();

        @Override public synchronized Objective registerNewObjective(String name, String criteria, String displayName) {
            if (name == null || criteria == null) throw new IllegalArgumentException("Objective name and criteria cannot be null");
            if (objectives.containsKey(name)) throw new IllegalArgumentException("Objective " + name + " exists already");
            // The displayName argument is dropped here; Bukkit's objective stores it and rejects a
            // null one, while this stub keeps only name and criteria.
            Obj o = new Obj(this, name, criteria);
            objectives.put(name, o);
            return o;
        }

        @Override public synchronized Objective getObjective(String name) { return objectives.get(name); }
        @Override public synchronized Set<Objective> getObjectives() { return Collections.unmodifiableSet(new LinkedHashSet<>(objectives.values())); }

        @Override public synchronized Set<String> getEntries() {
            Set<String> out = new LinkedHashSet<>();
            for (Obj o : objectives.values()) out.addAll(o.scores.keySet());
            return Collections.unmodifiableSet(out);
        }

        @Override public synchronized Team registerNewTeam(String name) {
            if (name == null) throw new IllegalArgumentException("Team name cannot be null");
            if (teams.containsKey(name)) throw new IllegalArgumentException("Team " + name + " exists already");
            TeamImpl t = new TeamImpl(this, name);
            teams.put(name, t);
            return t;
        }

        @Override public synchronized Team getTeam(String name) { return teams.get(name); }
        @Override public synchronized Set<Team> getTeams() { return Collections.unmodifiableSet(new LinkedHashSet<>(teams.values())); }
    }

    static final class Obj implements Objective {
        private final Board board;
        private final String name, criteria;
        private final Map<String, Integer> scores = new LinkedHashMap<>();
        private DisplaySlot slot;
        private boolean registered = true;

        Obj(Board board, String name, String criteria) { this.board = board; this.name = name; this.criteria = criteria; }

        private void check() { if (!registered) throw new IllegalStateException("Objective " + name + " was unregistered"); }

        @Override public String getName() { synchronized (board) { check(); return name; } }
        @Override public String getCriteria() { synchronized (board) { check(); return criteria; } }
        @Override public DisplaySlot getDisplaySlot() { synchronized (board) { check(); return slot; } }

        /** One objective per slot: taking a slot clears it from the objective that had it. */
        @Override public void setDisplaySlot(DisplaySlot s) {
            synchronized (board) {
                check();
                if (s != null) for (Obj o : board.objectives.values()) if (o.slot == s) o.slot = null;
                slot = s;
            }
        }

        @Override public Score getScore(String entry) {
            if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
            synchronized (board) { check(); }
            return new ScoreImpl(this, entry);
        }

        @Override public void unregister() { synchronized (board) { check(); registered = false; board.objectives.remove(name); } }
    }

    record ScoreImpl(Obj objective, String entry) implements Score {
        @Override public int getScore() { synchronized (objective.board) { objective.check(); return objective.scores.getOrDefault(entry, 0); } }
        @Override public void setScore(int score) { synchronized (objective.board) { objective.check(); objective.scores.put(entry, score); } }
        @Override public boolean isScoreSet() { synchronized (objective.board) { objective.check(); return objective.scores.containsKey(entry); } }
    }

    static final class TeamImpl implements Team {
        private static final Set<String> FORMATS = Set.of("MAGIC", "BOLD", "STRIKETHROUGH", "UNDERLINE", "ITALIC");
        private final Board board;
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private String displayName;
        private ChatColor color = ChatColor.RESET;
        private boolean registered = true;

        TeamImpl(Board board, String name) { this.board = board; this.name = name; this.displayName = name; }

        private void check() { if (!registered) throw new IllegalStateException("Team " + name + " was unregistered"); }

        @Override public String getName() { synchronized (board) { check(); return name; } }
        /**
         * A null name becomes an empty string in this stub, where Bukkit's team rejects null with
         * an IllegalArgumentException.
         */
        @Override public void setDisplayName(String d) { synchronized (board) { check(); displayName = d == null ? "" : d; } }
        @Override public ChatColor getColor() { synchronized (board) { check(); return color; } }

        @Override public void setColor(ChatColor c) {
            if (c == null) throw new IllegalArgumentException("Color cannot be null");
            if (FORMATS.contains(c.name())) throw new IllegalArgumentException(c + " is a format code, not a color");
            synchronized (board) { check(); color = c; }
        }

        @Override public Set<String> getEntries() { synchronized (board) { check(); return Collections.unmodifiableSet(new LinkedHashSet<>(entries)); } }

        /** An entry belongs to one team at a time, as in vanilla. */
        @Override public void addEntry(String entry) {
            if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
            synchronized (board) {
                check();
                for (TeamImpl t : board.teams.values()) t.entries.remove(entry);
                entries.add(entry);
            }
        }

        @Override public boolean removeEntry(String entry) { synchronized (board) { check(); return entries.remove(entry); } }
        @Override public void unregister() { synchronized (board) { check(); registered = false; board.teams.remove(name); } }
    }
}
