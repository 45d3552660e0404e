// Stand-in of the WorldEdit API type LocalSession for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit;

import com.sk89q.worldedit.session.ClipboardHolder;

/** One player's WorldEdit session: here only the clipboard. */
public class LocalSession {
    private volatile ClipboardHolder clipboard;

    public ClipboardHolder getClipboard() throws EmptyClipboardException {
        ClipboardHolder c = clipboard;
        if (c == null) throw new EmptyClipboardException();
        return c;
    }

    public void setClipboard(ClipboardHolder clipboard) { this.clipboard = clipboard; }
}
