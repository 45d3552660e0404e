// Stand-in server part (not the real server): a command declared in a plugin.yml, run by its plug-in's onCommand.
package standin.server;

import java.util.List;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Runs its plug-in's onCommand and prints the usage on false; the aliases argument is not kept,
 * unlike Bukkit's Command, which stores them.
 */
final class StandInCommand extends Command {
    final Plugin plugin;
    final String usage;

    StandInCommand(String name, Plugin plugin, List<String> aliases, String usage) {
        super(name);
        this.plugin = plugin;
        this.usage = usage;
    }

    boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Command '" + label + "' not run: " + plugin.getName() + " is disabled.");
        boolean ok = plugin.onCommand(sender, this, label, args);
        if (!ok && usage != null && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }
}
