// Stand-in of the Bukkit API interface ServicesManager (not the real server): service providers by interface.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    void unregisterAll(Plugin plugin);
}
