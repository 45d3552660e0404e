// Stand-in of the Bukkit API type BanList (not the real server): non-generic, only the members AlvoVio and the stand-ins call.
package org.bukkit;

import java.util.Date;
import java.util.Set;

public interface BanList {
    enum Type { NAME, IP }

    BanEntry addBan(String target, String reason, Date expires, String source);

    Set<BanEntry> getBanEntries();

    boolean isBanned(String target);

    void pardon(String target);
}
