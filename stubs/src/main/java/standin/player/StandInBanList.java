// Stand-in server implementation (not the real server) of the name BanList: entries in memory, keyed case-insensitively;
// an entry whose expiry has passed no longer bans and is dropped.
package standin.player;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.BanEntry;
import org.bukkit.BanList;

public class StandInBanList implements BanList {
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    record Entry(String getTarget, String getReason, Date getExpiration, String getSource) implements BanEntry {
        boolean expired() { return getExpiration != null && !getExpiration.after(new Date()); }
    }

    @Override
    public synchronized BanEntry addBan(String target, String reason, Date expires, String source) {
        Entry e = new Entry(target, reason == null || reason.isBlank() ? "no reason given" : reason,
            expires == null ? null : new Date(expires.getTime()), source == null ? "Server" : source);
        entries.put(target.toLowerCase(Locale.ROOT), e);
        return e;
    }

    @Override
    public synchronized Set<BanEntry> getBanEntries() {
        entries.values().removeIf(Entry::expired);
        return new LinkedHashSet<>(entries.values());
    }

    @Override
    public synchronized boolean isBanned(String target) {
        String k = target.toLowerCase(Locale.ROOT);
        Entry e = entries.get(k);
        if (e != null && e.expired()) { entries.remove(k); return false; }
        return e != null;
    }

    @Override
    public synchronized void pardon(String target) { entries.remove(target.toLowerCase(Locale.ROOT)); }
}
