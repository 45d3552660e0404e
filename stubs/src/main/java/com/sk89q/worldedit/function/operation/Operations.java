// Stand-in of the WorldEdit API type Operations for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.function.operation;

import com.sk89q.worldedit.WorldEditException;

public final class Operations {
    private Operations() {}

    public static void complete(Operation op) throws WorldEditException {
        while (op != null) op = op.resume();
    }
}
