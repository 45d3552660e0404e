// Stand-in of the Bukkit API interface TabCompleter (not the real server): tab completion of a command's arguments.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
