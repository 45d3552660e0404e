// Stand-in implementation of org.bukkit.entity.Entity (not the real server): an entity of a type at a location in a StandInWorld.
package standin.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class StandInEntity implements Entity {
    private final EntityType type;
    private volatile Location location;
    private volatile boolean removed;
    /** Custom NBT data (as NBT-API writes it), replaced whole by setNbt. */
    private volatile Map<String, Object> nbt = Map.of();

    public Map<String, Object> getNbt() { return nbt; }
    public void setNbt(Map<String, Object> data) { nbt = data == null ? Map.of() : data; }

    public StandInEntity(EntityType type, Location loc) {
        this.type = type;
        this.location = loc.clone();
        if (loc.getWorld() instanceof StandInWorld w) w.addEntity(this);
    }

    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override public synchronized boolean teleport(Location to) {
        if (removed || to == null || to.getWorld() == null) return false;
        World from = location.getWorld();
        if (from != to.getWorld()) {
            if (from instanceof StandInWorld w) w.removeEntity(this);
            location = to.clone();
            if (to.getWorld() instanceof StandInWorld w) w.addEntity(this);
        } else {
            location = to.clone();
        }
        return true;
    }

    @Override public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        Location l = location;
        for (Entity e : l.getWorld().getEntities()) {
            if (e == this) continue;
            Location o = e.getLocation();
            // Compares positions only, whereas Bukkit returns the entities whose bounding boxes
            // meet this entity's box grown by dx, dy and dz.
            if (Math.abs(o.getX() - l.getX()) <= dx && Math.abs(o.getY() - l.getY()) <= dy && Math.abs(o.getZ() - l.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    @Override public synchronized void remove() {
        removed = true;
        if (location.getWorld() instanceof StandInWorld w) w.removeEntity(this);
    }

    @Override public String toString() { return getClass().getSimpleName() + "{" + type + " @ " + location + "}"; }
}
