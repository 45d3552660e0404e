// Stand-in of the WorldGuard API type Flags for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.protection.flags;

import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The built-in flags (a subset of WorldGuard's: the common state and message flags). */
public final class Flags {
    private static final List<Flag<?>> LIST = new ArrayList<>();
    /**
     * This list is also the whole flag registry of the stub WorldGuard, so no flag beyond these
     * can be found or registered, unlike WorldGuard's registry, which accepts flags from other
     * plug-ins.
     */
    public static final List<Flag<?>> INBUILT_FLAGS = Collections.unmodifiableList(LIST);

    public static final StateFlag BUILD = register(new StateFlag("build"));
    public static final StateFlag INTERACT = register(new StateFlag("interact"));
    public static final StateFlag BLOCK_BREAK = register(new StateFlag("block-break"));
    public static final StateFlag BLOCK_PLACE = register(new StateFlag("block-place"));
    public static final StateFlag USE = register(new StateFlag("use"));
    public static final StateFlag CHEST_ACCESS = register(new StateFlag("chest-access"));
    public static final StateFlag PVP = register(new StateFlag("pvp"));
    public static final StateFlag TNT = register(new StateFlag("tnt"));
    public static final StateFlag CREEPER_EXPLOSION = register(new StateFlag("creeper-explosion"));
    public static final StateFlag FIRE_SPREAD = register(new StateFlag("fire-spread"));
    public static final StateFlag MOB_SPAWNING = register(new StateFlag("mob-spawning"));
    public static final StateFlag MOB_DAMAGE = register(new StateFlag("mob-damage"));
    public static final StateFlag ITEM_DROP = register(new StateFlag("item-drop"));
    public static final StateFlag ENTRY = register(new StateFlag("entry"));
    public static final StateFlag EXIT = register(new StateFlag("exit"));
    public static final StateFlag INVINCIBILITY = register(new StateFlag("invincible"));
    public static final StringFlag GREET_MESSAGE = register(new StringFlag("greeting"));
    public static final StringFlag FAREWELL_MESSAGE = register(new StringFlag("farewell"));
    public static final StringFlag DENY_MESSAGE = register(new StringFlag("deny-message"));

    private Flags() {}

    private static <T extends Flag<?>> T register(T flag) {
        LIST.add(flag);
        return flag;
    }

    /** The flag whose name matches, ignoring case and dashes; null if none. */
    public static Flag<?> fuzzyMatchFlag(FlagRegistry registry, String id) {
        String want = id.replace("-", "");
        for (Flag<?> flag : registry)
            if (flag.getName().replace("-", "").equalsIgnoreCase(want)) return flag;
        return null;
    }
}
