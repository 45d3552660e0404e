// Stand-in of the WorldGuard API type ProtectedRegion for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Unlike WorldGuard's regions, these have no parent region, so nothing is inherited from one.
 */
public abstract class ProtectedRegion {
    private static final Pattern VALID_ID = Pattern.compile("^[A-Za-z0-9_,'\\-+/]+$");
    private final String id;
    private final BlockVector3 min;
    private final BlockVector3 max;
    private volatile int priority;
    private final DefaultDomain owners = new DefaultDomain();
    private final DefaultDomain members = new DefaultDomain();
    private final Map<Flag<?>, Object> flags = new ConcurrentHashMap<>();

    protected ProtectedRegion(String id, BlockVector3 min, BlockVector3 max) {
        if (id == null || !VALID_ID.matcher(id).matches()) throw new IllegalArgumentException("Invalid region ID: " + id);
        this.id = id;
        this.min = min;
        this.max = max;
    }

    public String getId() { return id; }

    public abstract RegionType getType();

    public int getPriority() { return priority; }

    public void setPriority(int priority) { this.priority = priority; }

    public BlockVector3 getMinimumPoint() { return min; }

    public BlockVector3 getMaximumPoint() { return max; }

    public DefaultDomain getOwners() { return owners; }

    public DefaultDomain getMembers() { return members; }

    public Map<Flag<?>, Object> getFlags() { return Collections.unmodifiableMap(flags); }

    /** A null value removes the flag. */
    public <V> void setFlag(Flag<V> flag, V value) {
        if (value == null) flags.remove(flag);
        else flags.put(flag, value);
    }
}
