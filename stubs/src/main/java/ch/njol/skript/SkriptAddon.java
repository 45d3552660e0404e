// Stand-in of Skript's ch.njol.skript.SkriptAddon for AlvoVio's tests and start, not the real plug-in: an add-on jar found in plugins/Skript/addons.
package ch.njol.skript;

public class SkriptAddon {
    private final String name;

    public SkriptAddon(String name) { this.name = name; }

    public String getName() { return name; }
}
