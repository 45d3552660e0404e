// Stand-in of the Bukkit API class Enchantment (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

public abstract class Enchantment implements Keyed {
    /** Legacy Bukkit name (e.g. DAMAGE_ALL) or vanilla key (e.g. sharpness, minecraft:sharpness); null if unknown. */
    public static Enchantment getByName(String name) {
        return standin.player.StandInEnchantment.byName(name);
    }

    /** The legacy Bukkit name, e.g. DAMAGE_ALL. */
    public abstract String getName();

    public abstract int getMaxLevel();
}
