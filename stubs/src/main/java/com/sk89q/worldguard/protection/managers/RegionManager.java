// Stand-in of the WorldGuard API type RegionManager for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.managers.storage.StorageException;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** One world's regions, keyed by lower-cased id, stored in a regions.yml like WorldGuard's. */
public class RegionManager {
    private final Path file;
    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    public RegionManager(Path file) {
        this.file = file;
        if (Files.exists(file)) load();
    }

    private static String key(String id) { return id.toLowerCase(Locale.ROOT); }

    public Map<String, ProtectedRegion> getRegions() { return Collections.unmodifiableMap(regions); }

    public ProtectedRegion getRegion(String id) { return regions.get(key(id)); }

    public boolean hasRegion(String id) { return regions.containsKey(key(id)); }

    /** Replaces a region with the same id. */
    public void addRegion(ProtectedRegion region) { regions.put(key(region.getId()), region); }

    public Set<ProtectedRegion> removeRegion(String id) {
        ProtectedRegion r = regions.remove(key(id));
        return r == null ? Set.of() : Set.of(r);
    }

    public int size() { return regions.size(); }

    public synchronized void save() throws StorageException {
        Map<String, Object> all = new LinkedHashMap<>();
        for (ProtectedRegion r : regions.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Every region is written as a cuboid with no parent entry, because this stub has
            // neither polygon regions nor parent links, both of which WorldGuard's regions.yml can
            // hold.
            m.put("type", "cuboid");
            m.put("min", point(r.getMinimumPoint()));
            m.put("max", point(r.getMaximumPoint()));
            m.put("priority", r.getPriority());
            Map<String, Object> flags = new LinkedHashMap<>();
            r.getFlags().forEach((f, v) -> flags.put(f.getName(), marshal(f, v)));
            m.put("flags", flags);
            // Only player names are stored here, while WorldGuard's file also keeps owner and
            // member groups and player UUIDs, which this stub's domains have no place for.
            m.put("owners", Map.of("players", List.copyOf(r.getOwners().getPlayers())));
            m.put("members", Map.of("players", List.copyOf(r.getMembers().getPlayers())));
            all.put(r.getId(), m);
        }
        DumperOptions opt = new DumperOptions();
        opt.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, new Yaml(opt).dump(Map.of("regions", all)), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new StorageException("Failed to save regions to " + file, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Object marshal(Flag<T> flag, Object value) { return flag.marshal((T) value); }

    private static Map<String, Object> point(BlockVector3 v) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("x", v.x());
        m.put("y", v.y());
        m.put("z", v.z());
        return m;
    }

    @SuppressWarnings("unchecked")
    private void load() {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(in);
            if (!(root instanceof Map<?, ?> top) || !(top.get("regions") instanceof Map<?, ?> all)) return;
            for (Map.Entry<?, ?> e : all.entrySet()) {
                Map<String, Object> m = (Map<String, Object>) e.getValue();
                ProtectedRegion r = new ProtectedCuboidRegion(String.valueOf(e.getKey()),
                        vec((Map<String, Object>) m.get("min")), vec((Map<String, Object>) m.get("max")));
                if (m.get("priority") instanceof Number p) r.setPriority(p.intValue());
                if (m.get("flags") instanceof Map<?, ?> flags)
                    flags.forEach((name, raw) -> {
                        Flag<?> f = WorldGuard.getInstance().getFlagRegistry().get(String.valueOf(name));
                        if (f != null) setParsed(r, f, raw);
                    });
                domain(r.getOwners(), m.get("owners"));
                domain(r.getMembers(), m.get("members"));
                addRegion(r);
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Failed to load regions from " + file + ": " + e.getMessage(), e);
        }
    }

    private static <T> void setParsed(ProtectedRegion r, Flag<T> f, Object raw) { r.setFlag(f, f.unmarshal(raw)); }

    private static void domain(DefaultDomain d, Object section) {
        if (section instanceof Map<?, ?> m && m.get("players") instanceof List<?> players)
            players.forEach(p -> d.addPlayer(String.valueOf(p)));
    }

    private static BlockVector3 vec(Map<String, Object> m) {
        return BlockVector3.at(((Number) m.get("x")).intValue(), ((Number) m.get("y")).intValue(), ((Number) m.get("z")).intValue());
    }
}
