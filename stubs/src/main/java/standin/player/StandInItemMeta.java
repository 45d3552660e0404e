// Stand-in server implementation (not the real server) of ItemMeta: display name, lore, custom model data, enchantments,
// and the custom NBT tags the NBT-API stand-in keeps on an item.
package standin.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    /** Custom NBT data (NBT-API's custom_data), never changed in place: replaced whole by setCustomTags. */
    private Map<String, Object> customTags = Map.of();

    public Map<String, Object> getCustomTags() { return customTags; }
    public void setCustomTags(Map<String, Object> tags) { customTags = tags == null ? Map.of() : tags; }

    /** A fresh, empty meta of the kind the material carries (BookMeta for books). */
    public static ItemMeta forType(Material type) {
        // Only the two book materials get their own meta kind here, whereas Bukkit's item factory
        // gives a specialised meta for many more materials and null for AIR, where this gives a
        // plain meta.
        String n = type.name();
        return n.equals("WRITTEN_BOOK") || n.equals("WRITABLE_BOOK") ? new StandInBookMeta() : new StandInItemMeta();
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }

    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> l) { lore = l == null ? null : new ArrayList<>(l); }

    @Override public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("This item has no custom model data; ask hasCustomModelData() first");
        return customModelData;
    }

    @Override public void setCustomModelData(Integer data) { customModelData = data; }

    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // A level of 0 or below passes this check, unlike a Bukkit server, which also refuses a
        // level under the enchantment's start level unless the restriction is ignored.
        if (!ignoreLevelRestriction && level > ench.getMaxLevel()) return false;
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta c = (StandInItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && o.getClass() == getClass() && Objects.equals(displayName, m.displayName)
            && Objects.equals(lore, m.lore) && Objects.equals(customModelData, m.customModelData) && enchants.equals(m.enchants)
            && customTags.equals(m.customTags);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, customModelData, enchants, customTags); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("meta{");
        if (displayName != null) sb.append("name=").append(displayName).append(' ');
        if (hasLore()) sb.append("lore=").append(lore).append(' ');
        if (customModelData != null) sb.append("cmd=").append(customModelData).append(' ');
        enchants.forEach((e, l) -> sb.append(e.getName()).append(':').append(l).append(' '));
        if (!customTags.isEmpty()) sb.append("tags=").append(customTags).append(' ');
        return sb.toString().trim() + "}";
    }
}
