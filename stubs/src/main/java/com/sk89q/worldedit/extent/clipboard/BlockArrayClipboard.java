// Stand-in of the WorldEdit API type BlockArrayClipboard for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import org.bukkit.Material;

import java.util.Arrays;

public class BlockArrayClipboard implements Clipboard {
    private final BlockVector3 size;
    private final Material[] blocks;

    /**
     * WorldEdit's BlockArrayClipboard is built from a Region and holds block states at world
     * positions. This one takes a size and holds Materials at offsets from zero.
     */
    public BlockArrayClipboard(BlockVector3 size) {
        if (size.x() <= 0 || size.y() <= 0 || size.z() <= 0) throw new IllegalArgumentException("Empty clipboard size " + size);
        this.size = size;
        this.blocks = new Material[Math.multiplyExact(Math.multiplyExact(size.x(), size.y()), size.z())];
        Arrays.fill(blocks, Material.AIR);
    }

    private int index(BlockVector3 o) {
        if (o.x() < 0 || o.y() < 0 || o.z() < 0 || o.x() >= size.x() || o.y() >= size.y() || o.z() >= size.z())
            throw new IndexOutOfBoundsException("Offset " + o + " outside clipboard " + size);
        return (o.y() * size.z() + o.z()) * size.x() + o.x();
    }

    @Override
    public BlockVector3 getDimensions() { return size; }

    @Override
    public Material getBlock(BlockVector3 offset) { return blocks[index(offset)]; }

    @Override
    public void setBlock(BlockVector3 offset, Material type) { blocks[index(offset)] = type; }
}
