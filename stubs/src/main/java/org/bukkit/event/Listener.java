// Stand-in of the Bukkit API interface Listener (not the real server): marker for classes with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
