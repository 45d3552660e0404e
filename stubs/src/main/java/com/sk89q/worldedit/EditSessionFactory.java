// Stand-in of the WorldEdit API type EditSessionFactory for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit;

import com.sk89q.worldedit.world.World;

public class EditSessionFactory {
    /** AlvoVio passes maxBlocks -1 (no limit); the stand-in sets no limit. */
    public EditSession getEditSession(World world, int maxBlocks) {
        return new EditSession(world);
    }
}
