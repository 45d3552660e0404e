// Stand-in of the Bukkit API interface ConsoleCommandSender (not the real server): the server console as a sender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
