// Stand-in of the Bukkit API interface Block (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {
    Material getType();
    void setType(Material type);
    Location getLocation();
    Biome getBiome();
    byte getLightLevel();
    BlockState getState();
}
