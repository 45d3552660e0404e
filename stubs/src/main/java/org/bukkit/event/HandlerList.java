// Stand-in of the Bukkit API class HandlerList (not the real server): the listener registry lives in the stand-in
// plugin manager; unregisterAll removes a listener from it.
package org.bukkit.event;

import org.bukkit.Bukkit;
import standin.server.StandInPluginManager;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        if (Bukkit.getServer() != null && Bukkit.getPluginManager() instanceof StandInPluginManager pm) pm.unregisterEvents(listener);
    }
}
