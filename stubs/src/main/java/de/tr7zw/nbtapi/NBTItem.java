// Stand-in of NBT-API's NBTItem for AlvoVio's tests and start, not the real plug-in: works on a copy of the item, given back by getItem().
package de.tr7zw.nbtapi;

import java.util.Map;

import org.bukkit.inventory.ItemStack;

import standin.plugins.nbtapi.NbtData;

public class NBTItem extends NBTCompound {
    private final ItemStack item;

    public NBTItem(ItemStack item) {
        if (item == null || item.getType().isAir()) throw new NullPointerException("NBT needs an item that is not air");
        this.item = item.clone();
    }

    /** A copy of the item with the current data. */
    public ItemStack getItem() { return item.clone(); }

    @Override Map<String, Object> read() { return NbtData.read(item); }
    @Override void write(Map<String, Object> c) { NbtData.write(item, c); }
}
