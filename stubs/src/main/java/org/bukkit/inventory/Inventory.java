// Stand-in of the Bukkit API type Inventory (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    /** The live stack in the slot, or null if it is empty. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Leftovers that did not fit, keyed by the argument index; empty when all fit. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** All slots, with null for empty ones. */
    ItemStack[] getContents();

    void clear();
}
