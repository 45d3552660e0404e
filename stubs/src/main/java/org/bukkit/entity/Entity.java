// Stand-in of the Bukkit API interface Entity (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    List<Entity> getNearbyEntities(double x, double y, double z);
    void remove();
}
