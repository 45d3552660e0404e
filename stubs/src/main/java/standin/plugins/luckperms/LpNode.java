// Part of the LuckPerms stand-in for AlvoVio's tests and start, not the real plug-in: a permission or inheritance node and its builder.
package standin.plugins.luckperms;

import java.util.Locale;

import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;

/** Backs an InheritanceNode (key "group.<name>", as in LuckPerms) or a PermissionNode (any other key); no contexts, no expiry. */
final class LpNode {
    static final String GROUP_PREFIX = "group.";

    private final String key;
    private final boolean value;
    final Node api;

    private LpNode(String key, boolean value) {
        this.key = key;
        this.value = value;
        this.api = isInheritance() ? ApiProxy.of(InheritanceNode.class, this) : ApiProxy.of(PermissionNode.class, this);
    }

    static Node of(String key, boolean value) { return new LpNode(key, value).api; }

    static Node group(String name) { return of(GROUP_PREFIX + name.toLowerCase(Locale.ROOT), true); }

    boolean isInheritance() { return key.toLowerCase(Locale.ROOT).startsWith(GROUP_PREFIX); }

    public String getKey() { return key; }

    public boolean getValue() { return value; }

    public String getPermission() { return key; }

    public String getGroupName() { return key.substring(GROUP_PREFIX.length()).toLowerCase(Locale.ROOT); }

    /** Nodes are equal when key (ignoring case) and value are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Node n && n.getKey().equalsIgnoreCase(key) && n.getValue() == value;
    }

    @Override
    public int hashCode() { return key.toLowerCase(Locale.ROOT).hashCode() * 31 + Boolean.hashCode(value); }

    @Override
    public String toString() { return key + "=" + value; }

    /** Backs PermissionNode.Builder and InheritanceNode.Builder. */
    static final class Builder {
        private String key;

        Builder(String key) { this.key = key; }

        static <B extends NodeBuilder<?, ?>> B api(Class<B> type, String key) { return ApiProxy.of(type, new Builder(key)); }

        public Builder group(String name) { key = GROUP_PREFIX + name.toLowerCase(Locale.ROOT); return this; }

        public Node build() {
            if (key == null || key.isEmpty()) throw new IllegalStateException("A node needs a permission key");
            return of(key, true);
        }
    }
}
