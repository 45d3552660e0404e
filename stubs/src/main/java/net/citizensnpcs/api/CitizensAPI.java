// Stand-in of the Citizens API entry point for AlvoVio's tests and start, not the real plug-in.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;
import standin.plugins.citizens.CitizensPlugin;

public final class CitizensAPI {
    private CitizensAPI() {}

    /** The registry of the enabled Citizens plug-in; IllegalStateException when Citizens is not enabled. */
    public static NPCRegistry getNPCRegistry() {
        return CitizensPlugin.registry();
    }
}
