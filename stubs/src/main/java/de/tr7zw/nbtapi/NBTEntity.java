// Stand-in of NBT-API's NBTEntity for AlvoVio's tests and start, not the real plug-in: reads and writes the live entity's data.
package de.tr7zw.nbtapi;

import java.util.Map;

import org.bukkit.entity.Entity;

import standin.plugins.nbtapi.NbtData;

public class NBTEntity extends NBTCompound {
    private final Entity entity;

    public NBTEntity(Entity entity) {
        if (entity == null) throw new NullPointerException("No entity given");
        this.entity = entity;
    }

    @Override Map<String, Object> read() { return NbtData.read(entity); }
    @Override void write(Map<String, Object> c) { NbtData.write(entity, c); }
}
