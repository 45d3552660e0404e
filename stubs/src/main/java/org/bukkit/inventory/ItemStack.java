// Stand-in of the Bukkit API class ItemStack (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short damage;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /** Damage taken (0 = undamaged). */
    @Deprecated
    public short getDurability() { return damage; }

    @Deprecated
    public void setDurability(short durability) { damage = durability; }

    public boolean hasItemMeta() { return meta != null && !type.isAir() && !meta.equals(standin.player.StandInItemMeta.forType(type)); }

    /** A copy (AIR has none: null); changes reach the stack only through setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : standin.player.StandInItemMeta.forType(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Any level on any item, as the real method allows. */
    public void addUnsafeEnchantment(Enchantment ench, int level) {
        ItemMeta m = getItemMeta();
        if (m == null) throw new IllegalArgumentException("Cannot enchant AIR");
        m.addEnchant(ench, level, true);
        meta = m;
    }

    /** Same type and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && other.damage == damage && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (damage != 0 ? ", damage " + damage : "") + (meta != null ? ", " + meta : "") + "}";
    }
}
