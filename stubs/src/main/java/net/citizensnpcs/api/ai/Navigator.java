// Stand-in of the Citizens API interface Navigator for AlvoVio's tests and start, not the real plug-in.
package net.citizensnpcs.api.ai;

import org.bukkit.Location;

public interface Navigator {
    void setTarget(Location target);
}
