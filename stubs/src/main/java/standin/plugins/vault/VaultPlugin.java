// Stand-in of the Vault plug-in for AlvoVio's tests and start, not the real plug-in: registers an economy, a chat and a permission provider.
package standin.plugins.vault;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers the providers in onEnable (AlvoVio soft-depends on Vault, so it enables first). Balances, prefixes and suffixes live in plugins/Vault/data.properties. */
public class VaultPlugin extends JavaPlugin {
    private final Properties data = new Properties();
    private Path file;

    @Override
    public void onEnable() {
        file = getDataFolder().toPath().resolve("data.properties");
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) { data.load(r); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        var services = getServer().getServicesManager();
        services.register(Economy.class, new StandInEconomy(this), this, ServicePriority.Normal);
        services.register(Chat.class, new StandInChat(this), this, ServicePriority.Normal);
        services.register(Permission.class, new Permission() {
            @Override public String getName() { return "StandInPermission"; }
        }, this, ServicePriority.Lowest);
    }

    synchronized String get(String key) { return data.getProperty(key); }

    /** Sets (or with null, removes) one value and writes the file. */
    synchronized void put(String key, String value) {
        if (value == null) data.remove(key); else data.setProperty(key, value);
        try {
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file)) { data.store(w, "Stand-in Vault data: balance.<uuid>, prefix.<uuid>, suffix.<uuid>"); }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
