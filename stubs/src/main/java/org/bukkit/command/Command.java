// Stand-in of the Bukkit API class Command (not the real server): a named command (plug-in commands extend it).
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
