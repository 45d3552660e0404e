// Stand-in of the WorldEdit API type ClipboardFormats for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;
import java.util.Locale;

public final class ClipboardFormats {
    private ClipboardFormats() {}

    /** The format whose file extension the file name ends with, or null. */
    public static ClipboardFormat findByFile(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (BuiltInClipboardFormat f : BuiltInClipboardFormat.values())
            if (name.endsWith("." + f.getPrimaryFileExtension())) return f;
        return null;
    }
}
