// Stand-in server implementation (not the real server): the vanilla enchantments, found by legacy Bukkit name or vanilla key.
package standin.player;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

public final class StandInEnchantment extends Enchantment {
    private static final Map<String, StandInEnchantment> BY_NAME = new HashMap<>();

    static {
        String[] table = {
            "PROTECTION_ENVIRONMENTAL protection 4", "PROTECTION_FIRE fire_protection 4", "PROTECTION_FALL feather_falling 4",
            "PROTECTION_EXPLOSIONS blast_protection 4", "PROTECTION_PROJECTILE projectile_protection 4", "OXYGEN respiration 3",
            "WATER_WORKER aqua_affinity 1", "THORNS thorns 3", "DEPTH_STRIDER depth_strider 3", "FROST_WALKER frost_walker 2",
            "BINDING_CURSE binding_curse 1", "DAMAGE_ALL sharpness 5", "DAMAGE_UNDEAD smite 5", "DAMAGE_ARTHROPODS bane_of_arthropods 5",
            "KNOCKBACK knockback 2", "FIRE_ASPECT fire_aspect 2", "LOOT_BONUS_MOBS looting 3", "SWEEPING_EDGE sweeping_edge 3",
            "DIG_SPEED efficiency 5", "SILK_TOUCH silk_touch 1", "DURABILITY unbreaking 3", "LOOT_BONUS_BLOCKS fortune 3",
            "ARROW_DAMAGE power 5", "ARROW_KNOCKBACK punch 2", "ARROW_FIRE flame 1", "ARROW_INFINITE infinity 1",
            "LUCK luck_of_the_sea 3", "LURE lure 3", "LOYALTY loyalty 3", "IMPALING impaling 5", "RIPTIDE riptide 3",
            "CHANNELING channeling 1", "MULTISHOT multishot 1", "QUICK_CHARGE quick_charge 3", "PIERCING piercing 4",
            "MENDING mending 1", "VANISHING_CURSE vanishing_curse 1", "SOUL_SPEED soul_speed 3", "SWIFT_SNEAK swift_sneak 3",
            "DENSITY density 5", "BREACH breach 4", "WIND_BURST wind_burst 3",
        };
        for (String row : table) {
            String[] f = row.split(" ");
            StandInEnchantment e = new StandInEnchantment(f[0], f[1], Integer.parseInt(f[2]));
            BY_NAME.put(f[0], e);
            BY_NAME.put(f[1].toUpperCase(Locale.ROOT), e);
        }
    }

    private final String name;
    private final String key;
    private final int maxLevel;

    private StandInEnchantment(String name, String key, int maxLevel) {
        this.name = name;
        this.key = key;
        this.maxLevel = maxLevel;
    }

    public static Enchantment byName(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        return BY_NAME.get(n);
    }

    @Override
    public String getName() { return name; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }

    @Override
    public int getMaxLevel() { return maxLevel; }

    @Override
    public String toString() { return "Enchantment[minecraft:" + key + ", " + name + "]"; }
}
