// Stand-in server implementation (not the real server) of OfflinePlayer: a name with its offline-mode UUID.
package standin.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.OfflinePlayer;

public class StandInOfflinePlayer implements OfflinePlayer {
    private final String name;

    public StandInOfflinePlayer(String name) { this.name = name; }

    /** The UUID an offline-mode server gives a name. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuidOf(name); }
    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && getUniqueId().equals(p.getUniqueId()); }
    @Override public int hashCode() { return getUniqueId().hashCode(); }
    @Override public String toString() { return "OfflinePlayer{" + name + "}"; }
}
