/*
 * Manages DecentHolograms holograms by name: creating, deleting, counting, editing a line and
 * moving. Each method checks that the plugin is enabled, throwing IllegalStateException otherwise,
 * then acts through the static DHAPI calls and returns a status string. Lookups by name throw
 * IllegalArgumentException when no hologram matches, and world arguments are checked for null
 * before any location is built.
 */
package com.alvovio.integration.helpers;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class HologramHelper {

    /**
     * Plugin name looked up in the plugin manager before any DHAPI call.
     */
    private static final String DECENT_HOLOGRAMS_PLUGIN = "DecentHolograms";

    private static void checkHologramsEnabled() {
        var p = Bukkit.getPluginManager().getPlugin(DECENT_HOLOGRAMS_PLUGIN);
        if (p == null || !p.isEnabled())
            throw new IllegalStateException("DecentHolograms plugin not available");
    }

    /**
     * Create a floating hologram with the given lines.
     */
    public static String createHologram(String name, List<String> lines, World world, double x, double y, double z) {
        checkHologramsEnabled();
        if (world == null) throw new IllegalArgumentException("World not found");

        DHAPI.createHologram(name, new Location(world, x, y, z), lines);
        // The lines list must be non-null, since its size is read for the returned message.
        return "Created hologram '" + name + "' with " + lines.size() + " lines.";
    }

    /** Delete a hologram by name. */
    public static String deleteHologram(String name) {
        checkHologramsEnabled();
        Hologram holo = DHAPI.getHologram(name);
        if (holo == null) throw new IllegalArgumentException("Hologram not found: " + name);
        holo.delete();
        return "Deleted hologram: " + name;
    }

    /** Report the number of loaded holograms. */
    public static String listHolograms() throws Exception {
        checkHologramsEnabled();
        int rawCount = 0;
        try {
            // getHolograms is looked up by reflection, so its absence is reported as a hint
            // message instead of failing; if it returns something other than a Collection the
            // count stays 0, and other reflection errors propagate to the caller.
            var m = DHAPI.class.getMethod("getHolograms");
            Object result = m.invoke(null);
            if (result instanceof Collection<?> c) rawCount = c.size();
        } catch (NoSuchMethodException e) {
            return "List holograms via /dh list command (API limited in this version).";
        }
        return "Holograms loaded: " + rawCount + ". Use /dh list ingame for details.";
    }

    /**
     * Edit a line of an existing hologram.
     */
    public static String editHologramLine(String name, int line, String text) {
        checkHologramsEnabled();
        Hologram holo = DHAPI.getHologram(name);
        if (holo == null) throw new IllegalArgumentException("Hologram not found: " + name);
        // Only negative indices are rejected here; an index beyond the hologram's lines is left to
        // DHAPI.setHologramLine.
        if (line < 0) throw new IndexOutOfBoundsException("Line index " + line + " cannot be negative");
        DHAPI.setHologramLine(holo, line, text);
        return "Set line " + line + " of hologram '" + name + "' to: " + text;
    }

    /** Move a hologram. */
    public static String moveHologram(String name, World world, double x, double y, double z) {
        checkHologramsEnabled();
        if (world == null) throw new IllegalArgumentException("World not found");
        Hologram holo = DHAPI.getHologram(name);
        if (holo == null) throw new IllegalArgumentException("Hologram not found: " + name);
        // The move can change world as well as position, since the new Location carries the given
        // world.
        DHAPI.moveHologram(holo, new Location(world, x, y, z));
        return "Moved hologram '" + name + "' to " + x + ", " + y + ", " + z;
    }
}
