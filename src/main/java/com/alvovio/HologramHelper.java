/*
 * Thin wrappers over the DecentHolograms DHAPI that create, delete, edit and move holograms by
 * name, each returning a status string. Name lookups throw IllegalArgumentException when no
 * hologram exists. Listing falls back to a message when the API has no listing method.
 */
package com.alvovio;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

public class HologramHelper {

    public static String createHologram(String name, List<String> lines, World world, double x, double y, double z) {
        DHAPI.createHologram(name, new Location(world, x, y, z), lines);
        // The reported line count is the size of the list as passed in.
        return "Created hologram '" + name + "' with " + lines.size() + " lines.";
    }

    public static String deleteHologram(String name) {
        Hologram holo = DHAPI.getHologram(name);
        if (holo == null) throw new IllegalArgumentException("Hologram not found: " + name);
        holo.delete();
        return "Deleted hologram: " + name;
    }

    public static String listHolograms() throws Exception {
        int rawCount = 0;
        try {
            // getHolograms is not present in every API version, so it is looked up reflectively
            Method m = DHAPI.class.getMethod("getHolograms");
            // Called as a static no-argument method; a result that is not a Collection leaves the
            // count at zero. Reflection failures other than a missing method propagate to the
            // caller.
            Object result = m.invoke(null);
            if (result instanceof Collection) {
                rawCount = ((Collection<?>) result).size();
            }
        } catch (NoSuchMethodException e) {
            return "List holograms via /dh list command (API limited in this version).";
        }
        return "Holograms loaded: " + rawCount + ". Use /dh list ingame for details.";
    }

    public static String editHologramLine(String name, int line, String text) {
        Hologram holo = DHAPI.getHologram(name);
        if (holo == null) throw new IllegalArgumentException("Hologram not found: " + name);
        // The line index goes to DHAPI unchanged, so DHAPI decides both the numbering and how
        // out-of-range values are handled.
        DHAPI.setHologramLine(holo, line, text);
        return "Set line " + line + " of hologram '" + name + "' to: " + text;
    }

    public static String moveHologram(String name, World world, double x, double y, double z) {
        Hologram holo = DHAPI.getHologram(name);
        if (holo == null) throw new IllegalArgumentException("Hologram not found: " + name);
        DHAPI.moveHologram(holo, new Location(world, x, y, z));
        return "Moved hologram '" + name + "' to " + x + ", " + y + ", " + z;
    }
}
