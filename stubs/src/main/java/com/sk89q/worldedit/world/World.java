// Stand-in of the WorldEdit API type world.World for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.world;

public interface World {
    String getName();
}
