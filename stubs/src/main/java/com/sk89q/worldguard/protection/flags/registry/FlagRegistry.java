// Stand-in of the WorldGuard API type FlagRegistry for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

public interface FlagRegistry extends Iterable<Flag<?>> {
    /** The flag with exactly this name (ignoring case), or null. */
    default Flag<?> get(String name) {
        for (Flag<?> f : this) if (f.getName().equalsIgnoreCase(name)) return f;
        return null;
    }
}
