// Stand-in of the WorldEdit API type ClipboardFormat for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ClipboardFormat {
    String getPrimaryFileExtension();

    ClipboardReader getReader(InputStream in) throws IOException;

    ClipboardWriter getWriter(OutputStream out) throws IOException;
}
