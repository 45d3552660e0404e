// Stand-in of a chat-meta plug-in behind Vault for AlvoVio's tests and start, not a real one: a prefix and a suffix per player.
package standin.plugins.vault;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** The world argument is ignored: prefixes and suffixes are global, as with a null world in Vault. */
public class StandInChat extends Chat {
    private final VaultPlugin vault;

    StandInChat(VaultPlugin vault) { this.vault = vault; }

    @Override public String getName() { return "StandInChat"; }

    @Override public String getPlayerPrefix(Player player) { return vault.get("prefix." + player.getUniqueId()); }

    @Override public String getPlayerSuffix(Player player) { return vault.get("suffix." + player.getUniqueId()); }

    @Override public void setPlayerPrefix(String world, OfflinePlayer player, String prefix) { vault.put("prefix." + player.getUniqueId(), prefix); }

    @Override public void setPlayerSuffix(String world, OfflinePlayer player, String suffix) { vault.put("suffix." + player.getUniqueId(), suffix); }
}
