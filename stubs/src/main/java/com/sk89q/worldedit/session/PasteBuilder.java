// Stand-in of the WorldEdit API type PasteBuilder for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.math.BlockVector3;
import org.bukkit.Material;

/** Pastes the clipboard so that its lowest corner lands on {@code to}. */
public class PasteBuilder {
    private final Clipboard clipboard;
    private final EditSession target;
    private BlockVector3 to = BlockVector3.at(0, 0, 0);
    private boolean ignoreAirBlocks;

    PasteBuilder(ClipboardHolder holder, EditSession target) {
        this.clipboard = holder.getClipboard();
        this.target = target;
    }

    public PasteBuilder to(BlockVector3 to) { this.to = to; return this; }

    public PasteBuilder ignoreAirBlocks(boolean ignore) { this.ignoreAirBlocks = ignore; return this; }

    /**
     * Unlike WorldEdit's paste, no rotation or other transform from the holder is applied.
     */
    public Operation build() {
        BlockVector3 origin = to;
        boolean skipAir = ignoreAirBlocks;
        return () -> {
            BlockVector3 dim = clipboard.getDimensions();
            for (int y = 0; y < dim.y(); y++)
                for (int z = 0; z < dim.z(); z++)
                    for (int x = 0; x < dim.x(); x++) {
                        Material m = clipboard.getBlock(BlockVector3.at(x, y, z));
                        if (!(skipAir && m == Material.AIR)) target.setBlock(origin.add(x, y, z), m);
                    }
            return null;
        };
    }
}
