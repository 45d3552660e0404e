// Stand-in of the WorldGuard plug-in for AlvoVio's tests and start, not the real plug-in.
package standin.plugins.worldguard;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import org.bukkit.plugin.java.JavaPlugin;

/** Serves WorldGuard's region container; regions live in plugins/WorldGuard/worlds/<world>/regions.yml. */
public class WorldGuardPlugin extends JavaPlugin {
    private RegionContainer container;

    @Override
    public void onEnable() {
        container = new RegionContainer(getDataFolder().toPath().resolve("worlds"));
        WorldGuard.getInstance().setPlatform(() -> container);
    }

    @Override
    public void onDisable() {
        for (RegionManager rm : container.getLoaded()) {
            try {
                rm.save();
            } catch (StorageException e) {
                getLogger().warning(e.getMessage());
            }
        }
        WorldGuard.getInstance().setPlatform(null);
    }
}
