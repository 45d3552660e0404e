// Stand-in of the DecentHolograms API class DHAPI for AlvoVio's tests and start, not the real plug-in.
package eu.decentsoftware.holograms.api;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.decentsoftware.holograms.api.holograms.HologramLine;

import java.util.Collection;
import java.util.List;

import org.bukkit.Location;

import standin.plugins.decentholograms.DecentHologramsPlugin;

public final class DHAPI {
    private DHAPI() {}

    /** IllegalArgumentException for a bad or taken name. */
    public static Hologram createHologram(String name, Location location, List<String> lines) {
        if (name == null || !name.matches("[a-zA-Z0-9_-]+"))
            throw new IllegalArgumentException("Hologram name can only contain alphanumeric characters, underscores and dashes.");
        if (location == null || location.getWorld() == null) throw new IllegalArgumentException("Location and its world must not be null.");
        Hologram h = new Hologram(name, location, lines);
        if (DecentHologramsPlugin.holograms().putIfAbsent(name, h) != null)
            throw new IllegalArgumentException("Hologram with that name already exists!");
        return h;
    }

    public static Hologram getHologram(String name) {
        return name == null ? null : DecentHologramsPlugin.holograms().get(name);
    }

    public static Collection<Hologram> getHolograms() {
        return List.copyOf(DecentHologramsPlugin.holograms().values());
    }

    /** Null when the hologram has no line at this index. */
    public static HologramLine getHologramLine(Hologram hologram, int index) {
        return hologram.getLine(index);
    }

    /** Replaces an existing line; IllegalArgumentException when there is no line at this index. */
    public static HologramLine setHologramLine(Hologram hologram, int index, String content) {
        HologramLine line = hologram.getLine(index);
        if (line == null) throw new IllegalArgumentException("Line index " + index + " is out of bounds (hologram " + hologram.getName() + " has " + hologram.size() + " lines).");
        line.setContent(content);
        return line;
    }

    public static void moveHologram(Hologram hologram, Location location) {
        if (location == null || location.getWorld() == null) throw new IllegalArgumentException("Location and its world must not be null.");
        hologram.setLocation(location);
    }
}
