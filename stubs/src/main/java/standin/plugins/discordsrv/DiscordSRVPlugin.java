// Stand-in of DiscordSRV for AlvoVio's tests and start, not the real plug-in: Discord is not reached; it logs what it would send and answers links from its config.
package standin.plugins.discordsrv;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordSRVPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        saveDefaultConfig();
    }

    @Override
    public boolean onCommand(CommandSender s, Command command, String label, String[] a) {
        String sub = a.length > 0 ? a[0].toLowerCase() : "";
        // Read on each command, so channels and links edited in config.yml apply at once.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        if (sub.equals("broadcast") && a.length > 1) {
            ConfigurationSection channels = config.getConfigurationSection("Channels");
            List<String> names = channels == null ? List.of() : List.copyOf(channels.getKeys(false));
            String first = a[1].startsWith("#") ? a[1].substring(1) : a[1];
            String channel = names.stream().filter(first::equalsIgnoreCase).findFirst().orElse(null);
            String text = String.join(" ", List.of(a).subList(channel != null ? 2 : 1, a.length));
            if (channel == null) channel = names.isEmpty() ? null : names.get(0);
            if (channel == null) { s.sendMessage("[DiscordSRV] No channel is configured; nothing sent."); return true; }
            if (text.isBlank()) { s.sendMessage("Usage: /discord broadcast [#channel] <message>"); return true; }
            s.sendMessage("[DiscordSRV] Discord is not connected in this stand-in; would send to #" + channel
                    + " (" + channels.getString(channel) + "): " + text);
        } else if (sub.equals("linked") && a.length > 1) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(a[1]);
            String name = op.getName() != null ? op.getName() : a[1];
            ConfigurationSection links = config.getConfigurationSection("LinkedAccounts");
            String id = null;
            if (links != null) for (String key : links.getKeys(false))
                if (key.equalsIgnoreCase(name) || key.equalsIgnoreCase(op.getUniqueId().toString())) id = links.getString(key);
            s.sendMessage(id != null ? name + " is linked to Discord user " + id + "." : name + " is not linked to a Discord account.");
        } else {
            s.sendMessage("Usage: /discord broadcast [#channel] <message> | /discord linked <player>");
        }
        return true;
    }
}
