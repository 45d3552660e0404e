// Part of the LuckPerms stand-in for AlvoVio's tests and start, not the real plug-in: a group or user with its nodes.
package standin.plugins.luckperms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.cacheddata.Result;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.util.Tristate;

/** Every change is made under the store's lock and written to its action log. */
abstract class LpHolder {
    final LpStore store;
    final Set<Node> nodes = new LinkedHashSet<>();
    private final NodeMap data = ApiProxy.of(NodeMap.class, new Data());

    LpHolder(LpStore store) { this.store = store; }

    abstract char logType();

    abstract String logName();

    public NodeMap data() { return data; }

    public Collection<Node> getNodes() {
        synchronized (store) { return new ArrayList<>(nodes); }
    }

    /** Backs the holder's NodeMap. */
    final class Data {
        public Collection<Node> toCollection() { return getNodes(); }

        public DataMutateResult add(Node node) {
            synchronized (store) {
                if (!nodes.add(node)) return DataMutateResult.FAIL_ALREADY_HAS;
                // Here every API add or remove lands in the action log; in LuckPerms an API change
                // is logged only when a log entry is submitted for it.
                store.log(logType(), logName(), describe(node, true));
                return DataMutateResult.SUCCESS;
            }
        }

        public DataMutateResult remove(Node node) {
            synchronized (store) {
                if (!nodes.remove(node)) return DataMutateResult.FAIL_LACKS;
                store.log(logType(), logName(), describe(node, false));
                return DataMutateResult.SUCCESS;
            }
        }

        private static String describe(Node node, boolean add) {
            if (node.getKey().toLowerCase().startsWith(LpNode.GROUP_PREFIX))
                return "parent " + (add ? "add " : "remove ") + node.getKey().substring(LpNode.GROUP_PREFIX.length());
            return add ? "permission set " + node.getKey() + " " + node.getValue() : "permission unset " + node.getKey();
        }
    }

    static final class LpGroup extends LpHolder {
        final String name;
        Integer weight;
        final Group api = ApiProxy.of(Group.class, this);

        LpGroup(LpStore store, String name) {
            super(store);
            this.name = name;
        }

        @Override char logType() { return 'G'; }

        @Override String logName() { return name; }

        public String getName() { return name; }

        /**
         * The weight here comes only from this field, which only the store's loader and weight
         * command set; in LuckPerms a group's weight is read from its "weight.<n>" node, so adding
         * such a node through data() does not change this answer.
         */
        public OptionalInt getWeight() {
            synchronized (store) { return weight == null ? OptionalInt.empty() : OptionalInt.of(weight); }
        }
    }

    static final class LpUser extends LpHolder {
        final UUID uuid;
        String username;
        String primaryGroup = LpStore.DEFAULT_GROUP;
        final User api = ApiProxy.of(User.class, this);

        LpUser(LpStore store, UUID uuid, String username) {
            super(store);
            this.uuid = uuid;
            this.username = username;
        }

        @Override char logType() { return 'U'; }

        @Override String logName() { return username != null ? username : uuid.toString(); }

        public UUID getUniqueId() { return uuid; }

        public String getPrimaryGroup() {
            synchronized (store) { return primaryGroup; }
        }

        /** Fails for a group that does not exist, as in LuckPerms. */
        public DataMutateResult setPrimaryGroup(String group) {
            synchronized (store) {
                String g = group.toLowerCase();
                if (store.group(g) == null) return DataMutateResult.FAIL;
                if (g.equals(primaryGroup)) return DataMutateResult.FAIL_ALREADY_HAS;
                primaryGroup = g;
                store.log('U', logName(), "primary group set " + g);
                return DataMutateResult.SUCCESS;
            }
        }

        public CachedDataManager getCachedData() { return ApiProxy.of(CachedDataManager.class, new Cached()); }

        /** Backs CachedDataManager and CachedPermissionData: answers are computed on each query, so nothing goes stale. */
        final class Cached {
            public CachedPermissionData getPermissionData() { return ApiProxy.of(CachedPermissionData.class, this); }

            @SuppressWarnings("unchecked")
            public Result<Tristate, Node> queryPermission(String permission) {
                LpStore.Resolved r = store.resolve(LpUser.this, permission);
                return ApiProxy.of(Result.class, new Answer(r.result(), r.node()));
            }
        }
    }

    /** Backs Result. */
    record Answer(Tristate result, Node node) { }
}
