// Stand-in of NBT-API's NBTCompound for AlvoVio's tests and start, not the real plug-in: a compound kept by a subclass (text, item or entity).
package de.tr7zw.nbtapi;

import java.util.Map;

import standin.plugins.nbtapi.Snbt;

public abstract class NBTCompound {
    /** A copy of the current compound. */
    abstract Map<String, Object> read();

    abstract void write(Map<String, Object> compound);

    /** Merges the other compound into this one: nested compounds key by key, other values replaced. */
    public void mergeCompound(NBTCompound other) {
        Map<String, Object> m = read();
        Snbt.merge(m, other.read());
        write(m);
    }

    @Override
    public String toString() { return Snbt.write(read()); }
}
