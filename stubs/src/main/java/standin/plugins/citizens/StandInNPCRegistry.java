// Stand-in of the Citizens NPC registry for AlvoVio's tests and start, not the real plug-in: NPCs by id, ids from 0 upward.
package standin.plugins.citizens;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.entity.EntityType;

final class StandInNPCRegistry implements NPCRegistry {
    final CitizensPlugin plugin;
    private final ConcurrentSkipListMap<Integer, StandInNPC> npcs = new ConcurrentSkipListMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    StandInNPCRegistry(CitizensPlugin plugin) { this.plugin = plugin; }

    @Override public NPC createNPC(EntityType type, String name) {
        StandInNPC npc = new StandInNPC(this, nextId.getAndIncrement(), type, name);
        npcs.put(npc.getId(), npc);
        return npc;
    }

    @Override public NPC getById(int id) { return npcs.get(id); }

    @Override public Iterable<NPC> sorted() { return new ArrayList<>(npcs.values()); }

    void deregister(StandInNPC npc) { npcs.remove(npc.getId()); }

    void despawnAll() { npcs.values().forEach(StandInNPC::despawn); }
}
