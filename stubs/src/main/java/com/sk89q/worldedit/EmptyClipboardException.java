// Stand-in of the WorldEdit API type EmptyClipboardException for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit;

public class EmptyClipboardException extends WorldEditException {
    public EmptyClipboardException() { super("The clipboard is empty: fill it with the wecopy console command first."); }
}
