// Stand-in of UnlimitedNameTags' nametag manager for AlvoVio's tests and start, not the real plug-in: per-player nametag state.
package org.alexdev.unlimitednametags.nametags;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class NametagManager {
    /** One player's nametag; the override is a forced text set through the API. */
    public static final class Nametag {
        public volatile boolean hidden;
        public volatile Component forced;
        public volatile float scale = 1f;
        public volatile boolean seeThrough;
        public volatile boolean shadowed;
        /** The text last shown (null while hidden), set by each refresh. */
        public volatile Component shown;
        public volatile int refreshes;
    }

    private final Map<UUID, Nametag> tags = new ConcurrentHashMap<>();

    public void clear() { tags.clear(); }

    public Nametag get(Player player) { return tags.computeIfAbsent(player.getUniqueId(), k -> new Nametag()); }

    /** Recomputes the shown text: nothing while hidden, else the forced text or the player's name. */
    public void forceRefresh(Player player) {
        Nametag t = get(player);
        t.shown = t.hidden ? null : t.forced != null ? t.forced : Component.text(player.getName());
        t.refreshes++;
    }

    public void hideNametag(Player player) { get(player).hidden = true; forceRefresh(player); }
    public void showNametag(Player player) { get(player).hidden = false; forceRefresh(player); }

    public boolean hasNametagOverride(Player player) { return get(player).forced != null; }

    public void removeNametagOverride(Player player) { get(player).forced = null; forceRefresh(player); }

    public void setNametagScale(Player player, float scale) { get(player).scale = scale; forceRefresh(player); }
    public void setNametagSeeThrough(Player player, boolean seeThrough) { get(player).seeThrough = seeThrough; forceRefresh(player); }
    public void setNametagShadowed(Player player, boolean shadowed) { get(player).shadowed = shadowed; forceRefresh(player); }
}
