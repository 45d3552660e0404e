// Stand-in of the Bukkit API type OfflinePlayer (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
