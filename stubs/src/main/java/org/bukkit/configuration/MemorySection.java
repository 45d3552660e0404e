// Stand-in of the Bukkit API class MemorySection (not the real server): an ordered in-memory section; the root may
// carry defaults that path lookups without an explicit default fall back to.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    /** A root section (a whole configuration). */
    protected MemorySection() {
        root = this;
        fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        root = parent.root;
        fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** The root's defaults; none by default. */
    protected ConfigurationSection getDefaultSection() { return null; }

    private Object getDefault(String path) {
        ConfigurationSection defaults = root.getDefaultSection();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Keys from the defaults are never merged in here, whereas Bukkit adds them when the
        // root's copyDefaults option is on.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s)
                for (String sub : s.getKeys(true)) keys.add(e.getKey() + "." + sub);
        }
        return keys;
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    @Override public Object get(String path) { return get(path, getDefault(path)); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int start = 0, dot;
        // Paths always split at '.' in this stub, whereas Bukkit takes the separator from the
        // root's options.
        while ((dot = path.indexOf('.', start)) != -1) {
            if (!(section.map.get(path.substring(start, dot)) instanceof MemorySection next)) return def;
            section = next;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        int start = 0, dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String node = path.substring(start, dot);
            if (section.map.get(node) instanceof MemorySection next) section = next;
            else if (value == null) return;
            else section = section.createChild(node);
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) section.map.remove(key);
        else section.map.put(key, value);
    }

    private MemorySection createChild(String key) {
        MemorySection child = new MemorySection(this, key);
        map.put(key, child);
        return child;
    }

    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        for (String node : path.split("\\.")) {
            section = section.map.get(node) instanceof MemorySection next ? next : section.createChild(node);
        }
        return section;
    }

    /** Turns a loaded map into nested sections (lists keep their maps). */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) ((MemorySection) createSection(key)).fill(m);
            else if (e.getValue() != null) map.put(key, e.getValue());
        }
    }

    /** The section as plain nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) result.add(String.valueOf(o));
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection s ? s : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "']"; }
}
