// Stand-in of the WorldEdit API type BlockVector3 for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.math;

public record BlockVector3(int x, int y, int z) {
    public static BlockVector3 at(int x, int y, int z) { return new BlockVector3(x, y, z); }

    public BlockVector3 add(int dx, int dy, int dz) { return new BlockVector3(x + dx, y + dy, z + dz); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
