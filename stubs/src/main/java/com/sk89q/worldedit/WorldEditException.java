// Stand-in of the WorldEdit API type WorldEditException for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit;

public abstract class WorldEditException extends Exception {
    protected WorldEditException(String message) { super(message); }
}
