// Stand-in implementation of org.bukkit.block.Sign (not the real server): a snapshot of a sign's four lines, written back by update().
package standin.world;

import org.bukkit.Material;
import org.bukkit.block.Sign;

public class StandInSign implements Sign {
    private final StandInBlock block;
    private final Material type;
    private final String[] lines;

    StandInSign(StandInBlock block, Material type, String[] lines) { this.block = block; this.type = type; this.lines = lines; }

    @Override public String[] getLines() { return lines.clone(); }

    @Override public void setLine(int index, String line) {
        if (index < 0 || index > 3) throw new IndexOutOfBoundsException("Sign line " + index);
        lines[index] = line == null ? "" : line;
    }

    /** Writes the lines back if the block is still the same sign; false otherwise (as a non-forced Bukkit update). */
    @Override public boolean update() {
        if (block.getType() != type) return false;
        block.world.setSignLines(block.x, block.y, block.z, lines);
        return true;
    }
}
