// Stand-in of Oraxen's ItemBuilder for AlvoVio's tests and start, not the real plug-in: builds an ItemStack from an item's settings.
package io.th0rgal.oraxen.items;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemBuilder {
    private final Material type;
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public ItemBuilder(Material type) { this.type = type; }

    public Material getType() { return type; }
    public Integer getCustomModelData() { return customModelData; }

    public ItemBuilder setDisplayName(String name) { displayName = name; return this; }
    public ItemBuilder setLore(List<String> lines) { lore = new ArrayList<>(lines); return this; }
    public ItemBuilder setCustomModelData(int data) { customModelData = data; return this; }
    public ItemBuilder addEnchant(Enchantment enchant, int level) { enchants.put(enchant, level); return this; }

    /** A new stack each call, with the display name, lore, model data and enchantments in its meta. */
    public ItemStack build() {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        if (displayName != null) meta.setDisplayName(displayName);
        if (lore != null) meta.setLore(lore);
        if (customModelData != null) meta.setCustomModelData(customModelData);
        enchants.forEach((e, lvl) -> meta.addEnchant(e, lvl, true));
        item.setItemMeta(meta);
        return item;
    }
}
