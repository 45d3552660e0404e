// Stand-in of the Bukkit API class PotionEffectType (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit.potion;

public abstract class PotionEffectType {
    /** Legacy Bukkit name (e.g. SLOW) or vanilla key (e.g. slowness, minecraft:slowness); null if unknown. */
    public static PotionEffectType getByName(String name) {
        return standin.player.StandInPotionEffectType.byName(name);
    }

    /** The legacy Bukkit name, e.g. SLOW. */
    public abstract String getName();
}
