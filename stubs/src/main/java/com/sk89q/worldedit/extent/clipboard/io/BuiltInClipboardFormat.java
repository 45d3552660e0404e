// Stand-in of the WorldEdit API type BuiltInClipboardFormat for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import org.bukkit.Material;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The stand-in's .schem files are not Sponge NBT but gzip'd text: a header line, the size "w h l",
 * a palette of material names, then one palette index per block (x fastest, then z, then y).
 */
public enum BuiltInClipboardFormat implements ClipboardFormat {
    SPONGE_SCHEMATIC("schem");

    private static final String HEADER = "StandInSchematic 1";
    private final String extension;

    BuiltInClipboardFormat(String extension) { this.extension = extension; }

    @Override
    public String getPrimaryFileExtension() { return extension; }

    @Override
    public ClipboardReader getReader(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8));
        return new ClipboardReader() {
            @Override
            public Clipboard read() throws IOException {
                // A .schem file saved by the real WorldEdit does not start with this header, so
                // reading one with this stub always fails here.
                if (!HEADER.equals(r.readLine())) throw new IOException("Not a stand-in schematic file");
                String[] size = line(r).split(" ");
                String[] palette = line(r).split(" ");
                String[] data = line(r).split(" ");
                Material[] types = new Material[palette.length];
                for (int i = 0; i < palette.length; i++) {
                    types[i] = Material.matchMaterial(palette[i]);
                    if (types[i] == null) throw new IOException("Unknown block in schematic: " + palette[i]);
                }
                try {
                    BlockVector3 dim = BlockVector3.at(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Integer.parseInt(size[2]));
                    Clipboard c = new BlockArrayClipboard(dim);
                    if (data.length != dim.x() * dim.y() * dim.z()) throw new IOException("Schematic block count does not match its size");
                    int i = 0;
                    for (int y = 0; y < dim.y(); y++)
                        for (int z = 0; z < dim.z(); z++)
                            for (int x = 0; x < dim.x(); x++)
                                c.setBlock(BlockVector3.at(x, y, z), types[Integer.parseInt(data[i++])]);
                    return c;
                } catch (RuntimeException e) {
                    throw new IOException("Corrupt schematic: " + e.getMessage(), e);
                }
            }

            @Override
            public void close() throws IOException { r.close(); }
        };
    }

    private static String line(BufferedReader r) throws IOException {
        String s = r.readLine();
        if (s == null) throw new IOException("Truncated schematic file");
        return s;
    }

    @Override
    public ClipboardWriter getWriter(OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(new GZIPOutputStream(out), StandardCharsets.UTF_8);
        return new ClipboardWriter() {
            @Override
            public void write(Clipboard c) throws IOException {
                BlockVector3 dim = c.getDimensions();
                Map<Material, Integer> palette = new LinkedHashMap<>();
                List<String> data = new ArrayList<>();
                for (int y = 0; y < dim.y(); y++)
                    for (int z = 0; z < dim.z(); z++)
                        for (int x = 0; x < dim.x(); x++)
                            data.add(String.valueOf(palette.computeIfAbsent(c.getBlock(BlockVector3.at(x, y, z)), m -> palette.size())));
                w.write(HEADER + "\n" + dim.x() + " " + dim.y() + " " + dim.z() + "\n");
                // Only material names are written, so the block-state properties, block entities
                // and entities that a real Sponge schematic keeps are lost on a round trip through
                // this stub.
                w.write(String.join(" ", palette.keySet().stream().map(Material::name).toList()) + "\n");
                w.write(String.join(" ", data) + "\n");
            }

            @Override
            public void close() throws IOException { w.close(); }
        };
    }
}
