// Stand-in server implementation (not the real server): the vanilla potion effect types, found by legacy Bukkit name or vanilla key.
package standin.player;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.potion.PotionEffectType;

public final class StandInPotionEffectType extends PotionEffectType {
    private static final Map<String, StandInPotionEffectType> BY_NAME = new HashMap<>();

    static {
        String[] table = {
            "SPEED speed", "SLOW slowness", "FAST_DIGGING haste", "SLOW_DIGGING mining_fatigue", "INCREASE_DAMAGE strength",
            "HEAL instant_health", "HARM instant_damage", "JUMP jump_boost", "CONFUSION nausea", "REGENERATION regeneration",
            "DAMAGE_RESISTANCE resistance", "FIRE_RESISTANCE fire_resistance", "WATER_BREATHING water_breathing",
            "INVISIBILITY invisibility", "BLINDNESS blindness", "NIGHT_VISION night_vision", "HUNGER hunger", "WEAKNESS weakness",
            "POISON poison", "WITHER wither", "HEALTH_BOOST health_boost", "ABSORPTION absorption", "SATURATION saturation",
            "GLOWING glowing", "LEVITATION levitation", "LUCK luck", "UNLUCK unluck", "SLOW_FALLING slow_falling",
            "CONDUIT_POWER conduit_power", "DOLPHINS_GRACE dolphins_grace", "BAD_OMEN bad_omen",
            "HERO_OF_THE_VILLAGE hero_of_the_village", "DARKNESS darkness",
        };
        for (String row : table) {
            String[] f = row.split(" ");
            StandInPotionEffectType t = new StandInPotionEffectType(f[0]);
            BY_NAME.put(f[0], t);
            BY_NAME.put(f[1].toUpperCase(Locale.ROOT), t);
        }
    }

    private final String name;

    private StandInPotionEffectType(String name) {
        this.name = name;
    }

    public static PotionEffectType byName(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        return BY_NAME.get(n);
    }

    @Override
    public String getName() { return name; }

    @Override
    public String toString() { return "PotionEffectType[" + name + "]"; }
}
