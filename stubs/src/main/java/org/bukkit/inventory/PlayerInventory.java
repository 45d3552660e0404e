// Stand-in of the Bukkit API type PlayerInventory (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();

    /** Never null: an empty hand gives an AIR stack. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();
}
