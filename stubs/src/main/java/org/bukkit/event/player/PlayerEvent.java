// Stand-in of the Bukkit API class PlayerEvent (not the real server): base of the player events AlvoVio listens to.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected Player player;

    public PlayerEvent(Player who, boolean async) {
        super(async);
        player = who;
    }

    public final Player getPlayer() { return player; }
}
