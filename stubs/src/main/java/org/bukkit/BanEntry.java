// Stand-in of the Bukkit API type BanEntry (not the real server): only the members AlvoVio calls.
package org.bukkit;

import java.util.Date;

public interface BanEntry {
    String getTarget();

    String getReason();

    String getSource();

    Date getExpiration();
}
