// Stand-in of the Bukkit API interface BukkitTask (not the real server): a scheduled task's handle (nothing reads it).
package org.bukkit.scheduler;

public interface BukkitTask {
}
