// Stand-in of UnlimitedNameTags' UNTPaperAPI for AlvoVio's tests and start, not the real plug-in: forced nametags, the shift system, the manager.
package org.alexdev.unlimitednametags;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.alexdev.unlimitednametags.nametags.NametagManager;
import org.bukkit.entity.Player;

public final class UNTPaperAPI {
    /** One API object per JVM, so a caller that kept it stays valid when the plug-in is enabled again (several stand-in servers may run in turn). */
    private static final UNTPaperAPI INSTANCE = new UNTPaperAPI();
    private volatile UnlimitedNameTags plugin;
    private final NametagManager manager = new NametagManager();
    private final Set<UUID> shiftBlocked = ConcurrentHashMap.newKeySet();

    private UNTPaperAPI() {}

    /** Called by the plug-in on enable and disable; each enable starts with no nametag state. */
    public static synchronized void start(UnlimitedNameTags plugin) {
        INSTANCE.manager.clear();
        INSTANCE.shiftBlocked.clear();
        INSTANCE.plugin = plugin;
    }

    public static synchronized void stop(UnlimitedNameTags plugin) { if (INSTANCE.plugin == plugin) INSTANCE.plugin = null; }

    /** IllegalStateException when UnlimitedNameTags is not enabled. */
    public static UNTPaperAPI getInstance() {
        if (INSTANCE.plugin == null) throw new IllegalStateException("UnlimitedNameTags is not enabled");
        return INSTANCE;
    }

    public NametagManager nametagManager() { return manager; }
    public UnlimitedNameTags paperPlugin() { return plugin; }

    public void setForcedNametag(Player player, Component text) {
        manager.get(player).forced = text;
        manager.forceRefresh(player);
    }

    public void clearForcedNametag(Player player) {
        manager.get(player).forced = null;
        manager.forceRefresh(player);
    }

    public void setShiftSystemBlocked(Player player, boolean blocked) {
        if (blocked) shiftBlocked.add(player.getUniqueId()); else shiftBlocked.remove(player.getUniqueId());
    }

    public boolean isShiftSystemBlocked(Player player) { return shiftBlocked.contains(player.getUniqueId()); }
}
