// Stand-in of the Bukkit API interface Keyed (not the real server): a thing with a NamespacedKey.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
