// Stand-in of the Citizens API interface NPC for AlvoVio's tests and start, not the real plug-in.
package net.citizensnpcs.api.npc;

import net.citizensnpcs.api.ai.Navigator;
import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;

public interface NPC {
    int getId();
    String getName();
    boolean isSpawned();
    Entity getEntity();
    Location getStoredLocation();
    Iterable<Trait> getTraits();
    <T extends Trait> T getOrAddTrait(Class<T> trait);
    boolean spawn(Location at);
    boolean despawn();
    void destroy();
    void teleport(Location to, PlayerTeleportEvent.TeleportCause cause);
    Navigator getNavigator();
}
