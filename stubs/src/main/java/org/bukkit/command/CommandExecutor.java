// Stand-in of the Bukkit API interface CommandExecutor (not the real server): handles a command (plug-ins are executors).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
