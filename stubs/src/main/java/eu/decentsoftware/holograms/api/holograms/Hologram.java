// Stand-in of the DecentHolograms class Hologram for AlvoVio's tests and start, not the real plug-in: a name, a location and lines.
package eu.decentsoftware.holograms.api.holograms;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;

import standin.plugins.decentholograms.DecentHologramsPlugin;

public class Hologram {
    private final String name;
    private volatile Location location;
    private final List<HologramLine> lines = new CopyOnWriteArrayList<>();

    public Hologram(String name, Location location, List<String> lines) {
        this.name = name;
        this.location = location.clone();
        if (lines != null) for (String l : lines) this.lines.add(new HologramLine(l));
    }

    public String getName() { return name; }
    public Location getLocation() { return location.clone(); }
    public void setLocation(Location location) { this.location = location.clone(); }
    public int size() { return lines.size(); }

    public HologramLine getLine(int index) {
        return index >= 0 && index < lines.size() ? lines.get(index) : null;
    }

    /** Removes the hologram from the plug-in's registry. */
    public void delete() {
        DecentHologramsPlugin.holograms().remove(name, this);
    }
}
