// Stand-in of Vault's Chat service for AlvoVio's tests and start, not the real plug-in: only the members AlvoVio calls.
package net.milkbowl.vault.chat;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class Chat {
    public abstract String getName();
    public abstract String getPlayerPrefix(Player player);
    public abstract String getPlayerSuffix(Player player);
    public abstract void setPlayerPrefix(String world, OfflinePlayer player, String prefix);
    public abstract void setPlayerSuffix(String world, OfflinePlayer player, String suffix);
}
