// Stand-in server implementation (not the real server) of advancements: a handful of vanilla advancements with their
// criteria, and the per-player progress on one of them.
package standin.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;

public final class StandInAdvancements {
    private StandInAdvancements() {}

    record Adv(NamespacedKey getKey, List<String> getCriteria) implements Advancement {}

    private static final Map<String, Adv> BY_KEY = Map.ofEntries(
        adv("story/root", "crafting_table"),
        adv("story/mine_stone", "get_stone"),
        adv("story/upgrade_tools", "stone_pickaxe"),
        adv("story/smelt_iron", "iron"),
        adv("story/obtain_armor", "iron_helmet", "iron_chestplate", "iron_leggings", "iron_boots"),
        adv("story/iron_tools", "iron_pickaxe"),
        adv("story/mine_diamond", "diamond"),
        adv("story/enter_the_nether", "entered_nether"),
        adv("nether/root", "entered_nether"),
        adv("end/root", "entered_end"),
        adv("adventure/root", "killed_something", "killed_by_something"),
        adv("adventure/sleep_in_bed", "slept_in_bed"),
        adv("husbandry/root", "consumed_item"),
        adv("husbandry/plant_seed", "wheat", "pumpkin_stem", "melon_stem", "beetroots", "nether_wart"));

    private static Map.Entry<String, Adv> adv(String key, String... criteria) {
        return Map.entry("minecraft:" + key, new Adv(NamespacedKey.minecraft(key), List.of(criteria)));
    }

    /** null if no such advancement. */
    public static Advancement get(NamespacedKey key) {
        // Only the advancements listed above are found, and any other key gives null, whereas a
        // real server knows every vanilla advancement.
        return key == null ? null : BY_KEY.get(key.toString());
    }

    /** One player's progress on one advancement; onDone runs when the last criterion is awarded. */
    static final class Progress implements AdvancementProgress {
        private final Advancement adv;
        private final Set<String> awarded = new LinkedHashSet<>();
        private final Consumer<Advancement> onDone;

        Progress(Advancement adv, Consumer<Advancement> onDone) {
            this.adv = adv;
            this.onDone = onDone;
        }

        /**
         * Every criterion is needed here, whereas vanilla completes story/obtain_armor,
         * adventure/root and husbandry/plant_seed when any one of their criteria is awarded.
         */
        @Override public synchronized boolean isDone() { return awarded.containsAll(adv.getCriteria()); }

        @Override
        public synchronized boolean awardCriteria(String c) {
            if (!adv.getCriteria().contains(c) || !awarded.add(c)) return false;
            if (isDone()) onDone.accept(adv);
            return true;
        }

        @Override public synchronized boolean revokeCriteria(String c) { return awarded.remove(c); }

        @Override
        public synchronized Collection<String> getRemainingCriteria() {
            List<String> r = new ArrayList<>(adv.getCriteria());
            r.removeAll(awarded);
            return r;
        }

        @Override public synchronized Collection<String> getAwardedCriteria() { return new ArrayList<>(awarded); }
    }
}
