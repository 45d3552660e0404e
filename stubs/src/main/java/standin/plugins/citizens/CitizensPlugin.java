// Stand-in of the Citizens plug-in for AlvoVio's tests and start, not the real plug-in: the NPC registry and the `npc sel` / `npc speak` commands.
package standin.plugins.citizens;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class CitizensPlugin extends JavaPlugin {
    /** Citizens' default chat range (npc.chat.options.range). */
    static final double CHAT_RANGE = 5;
    private static volatile StandInNPCRegistry registry;
    private final Map<String, Integer> selected = new ConcurrentHashMap<>();

    public static NPCRegistry registry() {
        StandInNPCRegistry r = registry;
        if (r == null) throw new IllegalStateException("no implementation set");
        return r;
    }

    @Override public void onEnable() { registry = new StandInNPCRegistry(this); }

    @Override public void onDisable() {
        StandInNPCRegistry r = registry;
        if (r != null) r.despawnAll();
        registry = null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // An id is always required here, while Citizens' npc sel with no id picks the nearest NPC.
        if (args.length == 2 && args[0].equalsIgnoreCase("sel")) {
            NPC npc;
            try {
                npc = registry().getById(Integer.parseInt(args[1]));
            } catch (NumberFormatException e) {
                npc = null;
            }
            if (npc == null) {
                sender.sendMessage("No NPC has the id " + args[1] + ".");
            } else {
                selected.put(sender.getName(), npc.getId());
                sender.sendMessage("Selected NPC " + npc.getId() + " (" + npc.getName() + ").");
            }
            return true;
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("speak")) {
            Integer id = selected.get(sender.getName());
            NPC npc = id == null ? null : registry().getById(id);
            if (npc == null) {
                sender.sendMessage("Select an NPC first: npc sel <id>.");
                return true;
            }
            speak(npc, String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)));
            return true;
        }
        // Every other subcommand only gets this usage line here, while Citizens handles many more.
        sender.sendMessage("Usage: /" + label + " sel <id> | /" + label + " speak <text>");
        return true;
    }

    /** The line goes to the players within CHAT_RANGE of the spawned NPC, and to the console. */
    private void speak(NPC npc, String text) {
        String line = "[" + npc.getName() + "]: " + text;
        if (npc.isSpawned()) {
            Location at = npc.getEntity().getLocation();
            for (Player p : Bukkit.getOnlinePlayers()) {
                Location l = p.getLocation();
                if (l.getWorld() == at.getWorld() && l.distanceSquared(at) <= CHAT_RANGE * CHAT_RANGE) p.sendMessage(line);
            }
        }
        Bukkit.getConsoleSender().sendMessage(line);
    }
}
