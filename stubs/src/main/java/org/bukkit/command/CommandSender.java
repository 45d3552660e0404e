// Stand-in of the Bukkit API interface CommandSender (not the real server): who runs a command and gets its output.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
}
