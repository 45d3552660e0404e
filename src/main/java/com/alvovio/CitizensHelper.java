/*
 * Wraps Citizens NPC registry operations in static methods that each return a readable status
 * string. Each id-based method looks the NPC up in the registry and throws
 * IllegalArgumentException when the id is unknown. It then acts on the NPC directly or, for
 * speech, through console commands. Coordinates arrive as a world plus x, y, z and become a Bukkit
 * Location. No state is kept here; the NPCs live in the Citizens registry.
 */
package com.alvovio;

import java.util.ArrayList;
import java.util.List;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent;

public class CitizensHelper {

    public static String createNpc(String name, String skin, World world, double x, double y, double z) {
        NPC npc = CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, name);
        // A skin is applied only when the name has non-whitespace content; null, "" or "  " leave
        // the NPC without a SkinTrait set here, and the trait is configured before spawn runs.
        if (skin != null && !skin.trim().isEmpty()) {
            SkinTrait skinTrait = npc.getOrAddTrait(SkinTrait.class);
            skinTrait.setSkinName(skin);
        }
        npc.spawn(new Location(world, x, y, z));
        // The reply carries the registry-assigned id, which every other method in this class takes
        // as its key.
        return "Created NPC '" + name + "' with ID: " + npc.getId() + " at " + x + ", " + y + ", " + z;
    }

    public static String deleteNpc(int id) {
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        if (npc == null) throw new IllegalArgumentException("NPC with ID " + id + " not found.");
        npc.destroy();
        return "Deleted NPC with ID: " + id;
    }

    public static String listNpcs() {
        // Walks the registry in its sorted order, building one line per NPC.
        Iterable<NPC> npcs = CitizensAPI.getNPCRegistry().sorted();
        StringBuilder sb = new StringBuilder("=== NPCs ===\n");
        int count = 0;
        for (NPC npc : npcs) {
            sb.append("ID=").append(npc.getId()).append(" name=").append(npc.getName());
            // When the NPC is not spawned or has no entity, the type falls back to "PLAYER" (the
            // type createNpc uses) and the location prints "(despawned)".
            sb.append(" type=").append(npc.isSpawned() && npc.getEntity() != null ? npc.getEntity().getType().name() : "PLAYER");
            sb.append(" at=").append(npc.isSpawned() ? npc.getStoredLocation() : "(despawned)");
            sb.append("\n");
            count++;
        }
        // With an empty registry the header built so far is discarded and only this message is
        // returned.
        if (count == 0) return "No NPCs found.";
        sb.append("Total: ").append(count);
        return sb.toString();
    }

    public static String npcInfo(int id) {
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        if (npc == null) throw new IllegalArgumentException("NPC with ID " + id + " not found.");
        StringBuilder sb = new StringBuilder("=== NPC " + id + " ===\n");
        sb.append("name: ").append(npc.getName()).append("\n");
        sb.append("type: ").append(npc.isSpawned() && npc.getEntity() != null ? npc.getEntity().getType().name() : "PLAYER").append("\n");
        sb.append("spawned: ").append(npc.isSpawned()).append("\n");
        if (npc.isSpawned()) {
            sb.append("location: ").append(npc.getStoredLocation()).append("\n");
        }
        List<String> traitNames = new ArrayList<>();
        // Traits are reported by simple class name, such as SkinTrait; an NPC with no traits
        // yields an empty "traits: " line.
        for (Object t : npc.getTraits()) {
            traitNames.add(t.getClass().getSimpleName());
        }
        sb.append("traits: ").append(String.join(", ", traitNames)).append("\n");
        return sb.toString();
    }

    public static String npcTeleport(int id, World world, double x, double y, double z) {
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        if (npc == null) throw new IllegalArgumentException("NPC with ID " + id + " not found.");
        Location loc = new Location(world, x, y, z);
        npc.teleport(loc, PlayerTeleportEvent.TeleportCause.COMMAND);
        return "Teleported NPC " + id + " to " + x + ", " + y + ", " + z;
    }

    public static String npcSpeak(int id, String message) {
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        if (npc == null) throw new IllegalArgumentException("NPC with ID " + id + " not found.");
        // The NPC is selected on the console first because the speak command that follows acts on
        // the current selection. speechText is evaluated only while building that second command,
        // so a rejected message throws after the selection has already run.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "npc sel " + id);
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "npc speak " + speechText(message));
        // The reply echoes the message exactly as it was passed in.
        return "NPC " + id + " speaking: " + message;
    }

    /**
     * A message is accepted only if it is non-null, has no ISO control code point such as a
     * newline or tab, and no whitespace-separated word is one or more dashes followed by a letter.
     * For example "hello -5 world" passes, while "say --loud" and "-x" throw. An accepted message
     * is returned unchanged.
     */
    private static String speechText(String message) {
        if (message == null || message.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Message must be a single line of text.");
        }
        for (String word : message.split("\\s+")) {
            if (word.matches("-+\\p{Alpha}.*")) {
                throw new IllegalArgumentException("Message words must not start with '-': " + word);
            }
        }
        return message;
    }

    public static String npcPath(int id, World world, double x, double y, double z) {
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        if (npc == null) throw new IllegalArgumentException("NPC with ID " + id + " not found.");
        // Only sets the navigator's target and returns at once, so the reply does not mean the NPC
        // has arrived.
        npc.getNavigator().setTarget(new Location(world, x, y, z));
        return "NPC " + id + " now pathing to " + x + ", " + y + ", " + z;
    }
}
