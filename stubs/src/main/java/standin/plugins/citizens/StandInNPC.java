// Stand-in of a Citizens NPC for AlvoVio's tests and start, not the real plug-in: while spawned it is an entity in a stand-in world.
package standin.plugins.citizens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.citizensnpcs.api.ai.Navigator;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent;

import standin.world.StandInEntity;

final class StandInNPC implements NPC, Navigator {
    /** Blocks per tick, about a player's walking speed. */
    static final double SPEED = 0.2;
    private final StandInNPCRegistry registry;
    private final int id;
    private final EntityType type;
    private final String name;
    private final List<Trait> traits = new CopyOnWriteArrayList<>();
    private volatile StandInEntity entity;
    private volatile Location stored;
    private volatile Location target;
    private volatile int navigation;

    StandInNPC(StandInNPCRegistry registry, int id, EntityType type, String name) {
        this.registry = registry;
        this.id = id;
        this.type = type;
        this.name = name;
    }

    @Override public int getId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isSpawned() { return entity != null; }
    @Override public Entity getEntity() { return entity; }

    @Override public Location getStoredLocation() {
        StandInEntity e = entity;
        return e != null ? e.getLocation() : stored == null ? null : stored.clone();
    }

    @Override public Iterable<Trait> getTraits() { return new ArrayList<>(traits); }

    @Override public synchronized <T extends Trait> T getOrAddTrait(Class<T> clazz) {
        for (Trait t : traits) if (clazz.isInstance(t)) return clazz.cast(t);
        try {
            T t = clazz.getDeclaredConstructor().newInstance();
            // The new trait is never linked to this NPC or told that it was attached, while
            // Citizens does both before returning it.
            traits.add(t);
            return t;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create trait " + clazz.getName(), e);
        }
    }

    @Override public synchronized boolean spawn(Location at) {
        if (entity != null || at == null || at.getWorld() == null) return false;
        entity = new StandInEntity(type, at);
        stored = at.clone();
        return true;
    }

    @Override public synchronized boolean despawn() {
        StandInEntity e = entity;
        if (e == null) return false;
        stored = e.getLocation();
        e.remove();
        entity = null;
        navigation++;
        target = null;
        return true;
    }

    @Override public void destroy() {
        despawn();
        registry.deregister(this);
    }

    @Override public void teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        StandInEntity e = entity;
        if (e != null) e.teleport(to);
        else stored = to.clone();
    }

    @Override public Navigator getNavigator() { return this; }

    /** Walks the spawned NPC in a straight line to the target, SPEED blocks a tick; a new target replaces the old one. */
    @Override public synchronized void setTarget(Location to) {
        int run = ++navigation;
        StandInEntity e = entity;
        if (e == null || to == null || to.getWorld() != e.getWorld()) { target = null; return; }
        target = to.clone();
        Bukkit.getScheduler().runTaskLater(registry.plugin, () -> step(run), 1L);
    }

    private synchronized void step(int run) {
        StandInEntity e = entity;
        Location t = target;
        if (run != navigation || e == null || t == null) return;
        Location at = e.getLocation();
        double dist = Math.sqrt(at.distanceSquared(t));
        if (dist <= SPEED) {
            e.teleport(t);
            target = null;
            return;
        }
        double f = SPEED / dist;
        // Each step moves straight through blocks with no pathfinding or collision, while
        // Citizens' navigator plans a path around obstacles.
        e.teleport(new Location(at.getWorld(), at.getX() + (t.getX() - at.getX()) * f, at.getY() + (t.getY() - at.getY()) * f,
                at.getZ() + (t.getZ() - at.getZ()) * f));
        Bukkit.getScheduler().runTaskLater(registry.plugin, () -> step(run), 1L);
    }
}
