// Stand-in of the WorldEdit API type Clipboard for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import org.bukkit.Material;

/** A box of blocks addressed by offsets from its lowest corner, which is also its paste origin. */
public interface Clipboard {
    BlockVector3 getDimensions();

    Material getBlock(BlockVector3 offset);

    void setBlock(BlockVector3 offset, Material type);
}
