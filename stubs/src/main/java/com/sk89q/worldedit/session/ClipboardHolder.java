// Stand-in of the WorldEdit API type ClipboardHolder for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.extent.clipboard.Clipboard;

public class ClipboardHolder {
    private final Clipboard clipboard;

    public ClipboardHolder(Clipboard clipboard) { this.clipboard = clipboard; }

    public Clipboard getClipboard() { return clipboard; }

    public PasteBuilder createPaste(EditSession target) { return new PasteBuilder(this, target); }
}
