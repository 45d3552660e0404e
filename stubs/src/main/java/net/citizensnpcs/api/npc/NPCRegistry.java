// Stand-in of the Citizens API interface NPCRegistry for AlvoVio's tests and start, not the real plug-in.
package net.citizensnpcs.api.npc;

import org.bukkit.entity.EntityType;

public interface NPCRegistry {
    NPC createNPC(EntityType type, String name);
    NPC getById(int id);
    Iterable<NPC> sorted();
}
