// Stand-in of the WorldEdit API type WorldEdit for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit;

public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();
    private final EditSessionFactory editSessionFactory = new EditSessionFactory();

    private WorldEdit() {}

    public static WorldEdit getInstance() { return INSTANCE; }

    public EditSessionFactory getEditSessionFactory() { return editSessionFactory; }
}
