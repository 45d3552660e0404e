// Stand-in of the DecentHolograms plug-in for AlvoVio's tests and start, not the real plug-in: the holograms by name, and `dh list`.
package standin.plugins.decentholograms;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class DecentHologramsPlugin extends JavaPlugin {
    private static volatile Map<String, Hologram> holograms;

    /** IllegalStateException when DecentHolograms is not enabled. */
    public static Map<String, Hologram> holograms() {
        Map<String, Hologram> m = holograms;
        if (m == null) throw new IllegalStateException("DecentHolograms is not enabled.");
        return m;
    }

    @Override public void onEnable() { holograms = new ConcurrentSkipListMap<>(); }
    @Override public void onDisable() { holograms = null; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            sender.sendMessage("Holograms (" + holograms().size() + "):");
            for (Hologram h : holograms().values()) {
                Location l = h.getLocation();
                sender.sendMessage(" - " + h.getName() + " @ " + l.getWorld().getName() + " " + l.getX() + ", " + l.getY() + ", " + l.getZ()
                        + " (" + h.size() + " lines)");
            }
            return true;
        }
        sender.sendMessage("Usage: /" + label + " list");
        return true;
    }
}
