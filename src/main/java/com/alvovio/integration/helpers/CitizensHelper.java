/*
 * Wraps the Citizens plugin's NPC registry behind static methods that create, delete, list,
 * inspect, teleport, path and voice player-type NPCs, each returning a human-readable status
 * string. Every public method first calls checkCitizensEnabled, so a missing or disabled plugin
 * surfaces as an IllegalStateException before any CitizensAPI call is made. Methods that take an
 * ID look it up in the registry and throw IllegalArgumentException when it is absent. npcSpeak is
 * the one path that goes through console commands rather than the API, so it cleans the message
 * text before building the command line.
 */
package com.alvovio.integration.helpers;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent;

public class CitizensHelper {

    /**
     * Plugin name looked up in the plugin manager to decide whether the Citizens API may be used.
     */
    private static final String CITIZENS_PLUGIN = "Citizens";

    /**
     * Rejects both an absent plugin and one that is installed but not enabled.
     */
    private static void checkCitizensEnabled() {
        var p = Bukkit.getPluginManager().getPlugin(CITIZENS_PLUGIN);
        if (p == null || !p.isEnabled())
            throw new IllegalStateException("Citizens plugin not available");
    }

    /** Create an NPC. */
    public static String createNpc(String name, String skin, World world, double x, double y, double z) {
        checkCitizensEnabled();
        if (world == null) throw new IllegalArgumentException("World not found");

        // The registry assigns the numeric ID that the other methods in this class take as their
        // lookup key.
        NPC npc = CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, name);
        // A blank or whitespace-only skin leaves the NPC without a SkinTrait, and the trait is
        // attached before spawning so the skin applies from the first appearance.
        if (skin != null && !skin.trim().isEmpty()) {
            npc.getOrAddTrait(SkinTrait.class).setSkinName(skin);
        }
        npc.spawn(new Location(world, x, y, z));

        return "Created NPC '" + name + "' with ID: " + npc.getId() + " at " + x + ", " + y + ", " + z;
    }

    /** Delete an NPC by ID. */
    public static String deleteNpc(int id) {
        checkCitizensEnabled();
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        if (npc == null) throw new IllegalArgumentException("NPC with ID " + id + " not found.");
        npc.destroy();
        return "Deleted NPC with ID: " + id;
    }

    /** List all NPCs. */
    public static String listNpcs() {
        checkCitizensEnabled();
        // Iterates NPCs in the registry's sorted order, so IDs appear in a stable sequence between
        // calls.
        Iterable<NPC> npcs = CitizensAPI.getNPCRegistry().sorted();
        StringBuilder sb = new StringBuilder("=== NPCs ===\n");
        int count = 0;
        for (NPC npc : npcs) {
            sb.append("ID=").append(npc.getId()).append(" name=").append(npc.getName());
            // A despawned NPC has no entity to ask, so its type is reported as PLAYER, the type
            // createNpc always uses.
            if (npc.isSpawned() && npc.getEntity() != null) {
                sb.append(" type=").append(npc.getEntity().getType().name());
            } else {
                sb.append(" type=PLAYER");
            }
            sb.append(" at=").append(npc.isSpawned() ? npc.getStoredLocation() : "(despawned)");
            sb.append("\n");
            count++;
        }
        // With no NPCs the header built above is discarded and only this short message is
        // returned.
        if (count == 0) return "No NPCs found.";
        sb.append("Total: ").append(count);
        return sb.toString();
    }

    /** Get info about an NPC. */
    public static String npcInfo(int id) {
        checkCitizensEnabled();
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        if (npc == null) throw new IllegalArgumentException("NPC with ID " + id + " not found.");

        StringBuilder sb = new StringBuilder("=== NPC " + id + " ===\n");
        sb.append("name: ").append(npc.getName()).append("\n");
        if (npc.isSpawned() && npc.getEntity() != null) {
            sb.append("type: ").append(npc.getEntity().getType().name()).append("\n");
        } else {
            sb.append("type: PLAYER\n");
        }
        sb.append("spawned: ").append(npc.isSpawned()).append("\n");
        // Location is printed only while spawned; a despawned NPC shows just "spawned: false".
        if (npc.isSpawned()) {
            sb.append("location: ").append(npc.getStoredLocation()).append("\n");
        }
        var traitNames = new ArrayList<String>();
        // Traits are listed by simple class name, for example SkinTrait for an NPC created with a
        // skin.
        for (var t : npc.getTraits()) traitNames.add(t.getClass().getSimpleName());
        sb.append("traits: ").append(String.join(", ", traitNames)).append("\n");
        return sb.toString();
    }

    /** Teleport NPC to location. */
    public static String npcTeleport(int id, World world, double x, double y, double z) {
        checkCitizensEnabled();
        if (world == null) throw new IllegalArgumentException("World not found");
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        if (npc == null) throw new IllegalArgumentException("NPC with ID " + id + " not found.");
        Location loc = new Location(world, x, y, z);
        // The COMMAND cause marks the move as command-driven in the teleport event that listeners
        // receive.
        npc.teleport(loc, PlayerTeleportEvent.TeleportCause.COMMAND);
        return "Teleported NPC " + id + " to " + x + ", " + y + ", " + z;
    }

    /** Make NPC speak. */
    public static String npcSpeak(int id, String message) {
        checkCitizensEnabled();
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        if (npc == null) throw new IllegalArgumentException("NPC with ID " + id + " not found.");

        // Neutralise characters that could break Citizens command parsing
        if (message == null) message = "";
        // Escape backslashes and quotes, drop semicolons, replace newlines, carriage returns and null bytes with spaces
        StringBuilder sb = new StringBuilder();
        // One match covers a whole run of special characters, and the loop below rewrites it
        // character by character; for a;"b" followed by a newline and c the result is a\"b\" c,
        // with the semicolon gone and the newline turned into a space.
        Pattern injectPattern = Pattern.compile("[\\n\\r\\t\\x00;\\\\\"]+");
        Matcher m = injectPattern.matcher(message);
        int lastEnd = 0;
        while (m.find()) {
            sb.append(message, lastEnd, m.start());
            String match = m.group();
            for (char c : match.toCharArray()) {
                if (c == '\\') sb.append("\\\\");
                else if (c == '"') sb.append("\\\"");
                else if (c == ';') continue;
                else sb.append(c == '\t' ? '\t' : ' ');
            }
            lastEnd = m.end();
        }
        // Appends whatever follows the last match, or the whole message when nothing matched.
        sb.append(message.substring(lastEnd));
        String sanitizedMessage = sb.toString().trim();

        // Cap message length
        if (sanitizedMessage.length() > 256) sanitizedMessage = sanitizedMessage.substring(0, 256);

        // The speak command acts on the console sender's selected NPC, so the selection of this ID
        // has to be dispatched first.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "npc sel " + id);
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "npc speak " + sanitizedMessage);
        return "NPC " + id + " speaking: " + sanitizedMessage;
    }

    /** Set NPC path to a location. */
    public static String npcPath(int id, World world, double x, double y, double z) {
        checkCitizensEnabled();
        if (world == null) throw new IllegalArgumentException("World not found");
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        if (npc == null) throw new IllegalArgumentException("NPC with ID " + id + " not found.");
        Location target = new Location(world, x, y, z);
        // Sets a navigation target only; the NPC moves toward it over later ticks, and the
        // returned text does not mean it has arrived.
        npc.getNavigator().setTarget(target);
        return "NPC " + id + " now pathing to " + x + ", " + y + ", " + z;
    }
}
