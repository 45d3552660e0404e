/*
 * Renders the Oraxen item registry as plain text and builds item stacks from it. listItems walks
 * every registered id and builds each one to read its material and display name. getItemInfo
 * builds one id and dumps its meta in more detail, and buildItem just returns the built stack. An
 * id whose lookup yields no builder throws IllegalArgumentException in getItemInfo and buildItem,
 * while listItems prints it as "[unknown]" and moves on.
 */
package com.alvovio;

import io.th0rgal.oraxen.api.OraxenItems;
import io.th0rgal.oraxen.items.ItemBuilder;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class OraxenHelper {

    public static String[] getItemNames() {
        return OraxenItems.getItemNames();
    }

    public static String listItems() {
        String[] ids = getItemNames();
        // The count in the header is the length of the id array, so it includes ids that later
        // print as "[unknown]".
        StringBuilder sb = new StringBuilder("=== Oraxen Items (" + ids.length + ") ===\n");
        for (String id : ids) {
            ItemBuilder builder = OraxenItems.getItemById(id);
            if (builder != null) {
                ItemStack is = builder.build();
                // Falls back to the id when the stack has no meta or no display name, so such an
                // item prints its id twice, as in "id [MATERIAL] id".
                String display = is.hasItemMeta() && is.getItemMeta().hasDisplayName()
                        ? is.getItemMeta().getDisplayName() : id;
                sb.append(id).append(" [").append(is.getType().name()).append("] ").append(display).append('\n');
            } else {
                sb.append(id).append(" [unknown]\n");
            }
        }
        return sb.toString();
    }

    public static String getItemInfo(String itemId) {
        ItemBuilder builder = OraxenItems.getItemById(itemId);
        if (builder == null) throw new IllegalArgumentException("Oraxen item not found: " + itemId);
        // The stack is built fresh on each call, and every field below is read from that new
        // stack.
        ItemStack is = builder.build();

        StringBuilder sb = new StringBuilder("=== Oraxen Item: " + itemId + " ===\n");
        sb.append("material: ").append(is.getType().name()).append('\n');
        sb.append("amount: ").append(is.getAmount()).append('\n');

        // Each meta section is written only when present; absent fields are left out entirely
        // rather than printed empty.
        if (is.hasItemMeta()) {
            ItemMeta meta = is.getItemMeta();
            if (meta.hasDisplayName()) sb.append("display_name: ").append(meta.getDisplayName()).append('\n');
            if (meta.hasLore()) {
                sb.append("lore:\n");
                meta.getLore().forEach(l -> sb.append("  - ").append(l).append('\n'));
            }
            if (meta.hasCustomModelData()) sb.append("custom_model_data: ").append(meta.getCustomModelData()).append('\n');
            if (!meta.getEnchants().isEmpty()) {
                sb.append("enchants:\n");
                // Prints only the key part of each enchantment's namespaced key, without the
                // namespace, followed by its level.
                meta.getEnchants().forEach((e, lv) -> sb.append("  ").append(e.getKey().getKey()).append(": ").append(lv).append('\n'));
            }
        }
        return sb.toString();
    }

    /** Build a fresh ItemStack for the given Oraxen item id. */
    public static ItemStack buildItem(String itemId) {
        ItemBuilder builder = OraxenItems.getItemById(itemId);
        if (builder == null) throw new IllegalArgumentException("Oraxen item not found: " + itemId);
        return builder.build();
    }
}
