// Stand-in of the Bukkit API interface Sign (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit.block;

public interface Sign extends BlockState {
    String[] getLines();
    void setLine(int index, String line);
}
