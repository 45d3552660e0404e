// Stand-in of the WorldEdit API type Operation for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.function.operation;

import com.sk89q.worldedit.WorldEditException;

/** One step of work; returns the next step, or null when done. */
public interface Operation {
    Operation resume() throws WorldEditException;
}
