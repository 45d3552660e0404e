// Stand-in implementation of org.bukkit.WorldBorder (not the real server): one border per StandInWorld, saved with it.
package standin.world;

import java.util.Properties;
import org.bukkit.Location;
import org.bukkit.WorldBorder;

/**
 * Keeps one world's border settings in memory under the object's lock, marks the world dirty on
 * reset and on each setter, and saves or loads them as six space-separated fields of one "border"
 * property, with load keeping current values when that property is absent.
 */
public class StandInWorldBorder implements WorldBorder {
    private static final double DEFAULT_SIZE = 59_999_968, DEFAULT_DAMAGE = 0.2;
    private final StandInWorld world;
    private double centerX, centerZ, size = DEFAULT_SIZE, damage = DEFAULT_DAMAGE;
    private int warningDistance = 5, warningTime = 15;

    StandInWorldBorder(StandInWorld world) { this.world = world; }

    @Override public synchronized void reset() {
        centerX = 0; centerZ = 0; size = DEFAULT_SIZE; damage = DEFAULT_DAMAGE; warningDistance = 5; warningTime = 15;
        world.markDirty();
    }

    @Override public synchronized Location getCenter() { return new Location(world, centerX, 0, centerZ); }
    @Override public synchronized void setCenter(double x, double z) { centerX = x; centerZ = z; world.markDirty(); }
    @Override public synchronized double getSize() { return size; }

    @Override public synchronized void setSize(double s) {
        if (s < 1 || s > DEFAULT_SIZE) throw new IllegalArgumentException("Border size must be between 1 and " + (long) DEFAULT_SIZE);
        size = s; world.markDirty();
    }

    @Override public synchronized double getDamageAmount() { return damage; }
    @Override public synchronized void setDamageAmount(double d) { damage = d; world.markDirty(); }
    @Override public synchronized int getWarningDistance() { return warningDistance; }
    @Override public synchronized void setWarningDistance(int d) { warningDistance = d; world.markDirty(); }
    @Override public synchronized int getWarningTime() { return warningTime; }
    @Override public synchronized void setWarningTime(int t) { warningTime = t; world.markDirty(); }

    synchronized void save(Properties p) {
        p.setProperty("border", centerX + " " + centerZ + " " + size + " " + damage + " " + warningDistance + " " + warningTime);
    }

    synchronized void load(Properties p) {
        String v = p.getProperty("border");
        if (v == null) return;
        String[] f = v.split(" ");
        centerX = Double.parseDouble(f[0]); centerZ = Double.parseDouble(f[1]); size = Double.parseDouble(f[2]);
        damage = Double.parseDouble(f[3]); warningDistance = Integer.parseInt(f[4]); warningTime = Integer.parseInt(f[5]);
    }
}
