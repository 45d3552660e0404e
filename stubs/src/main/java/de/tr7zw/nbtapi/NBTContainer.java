// Stand-in of NBT-API's NBTContainer for AlvoVio's tests and start, not the real plug-in: a compound parsed from SNBT/JSON text.
package de.tr7zw.nbtapi;

import java.util.Map;

import standin.plugins.nbtapi.Snbt;

public class NBTContainer extends NBTCompound {
    private Map<String, Object> compound;

    /** NbtApiException when the text is not one SNBT compound. */
    public NBTContainer(String nbtString) { compound = Snbt.parseCompound(nbtString); }

    @Override Map<String, Object> read() { return Snbt.copy(compound); }
    @Override void write(Map<String, Object> c) { compound = Snbt.copy(c); }
}
