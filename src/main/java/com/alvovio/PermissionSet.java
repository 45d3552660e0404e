package com.alvovio;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolved permission set: a map from permission key to boolean.
 * Supports wildcard resolution: checking "files.write" uses the first entry found
 * among "files.write", "files.*", "*".
 */
public final class PermissionSet {

    private final Map<String, Boolean> map;

    public PermissionSet(Map<String, Boolean> permissions) {
        // Copies the argument, so later changes to the caller's map are not seen. Insertion order
        // is kept.
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(permissions));
    }

    /** Empty permission set — no permissions granted. */
    public static PermissionSet empty() {
        return new PermissionSet(Map.of());
    }

    /**
     * Check if a specific permission is allowed.
     * Resolves wildcards: files.write → check "files.write" exact, then "files.*", then "*".
     */
    public boolean has(String key) {
        if (key == null || key.isEmpty()) return false;

        // Exact match
        Boolean exact = map.get(key);
        // An exact entry wins, even an explicit false under a true wildcard.
        if (exact != null) return exact;

        // Category wildcard: "files.write" → check "files.*"
        int dot = key.lastIndexOf('.');
        // Walks from the longest prefix: "a.b.c" checks "a.b.*", then "a.*". A key starting with a
        // dot skips this loop.
        while (dot > 0) {
            String wildcard = key.substring(0, dot) + ".*";
            Boolean v = map.get(wildcard);
            if (v != null) return v;
            dot = key.lastIndexOf('.', dot - 1);
        }

        // Root wildcard
        Boolean root = map.get("*");
        if (root != null) return root;

        // Any key with no matching entry is denied.
        return false;
    }

    /** Get the underlying unmodifiable map. */
    public Map<String, Boolean> asMap() {
        return map;
    }

    /** Convenience: build a set that allows specific keys. */
    public static PermissionSet grants(String... keys) {
        Map<String, Boolean> m = new LinkedHashMap<>();
        for (String k : keys) m.put(k, true);
        return new PermissionSet(m);
    }

    @Override
    public String toString() {
        return "PermissionSet" + map;
    }
}
