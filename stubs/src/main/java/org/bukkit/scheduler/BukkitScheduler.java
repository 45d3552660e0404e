// Stand-in of the Bukkit API interface BukkitScheduler (not the real server): main-thread, delayed and async tasks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    void cancelTasks(Plugin plugin);
}
