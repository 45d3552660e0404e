// Stand-in of the Bukkit API class PlayerTeleportEvent (not the real server): only its TeleportCause enum is used.
package org.bukkit.event.player;

public class PlayerTeleportEvent {
    private PlayerTeleportEvent() {}

    public enum TeleportCause { COMMAND, PLUGIN, UNKNOWN }
}
