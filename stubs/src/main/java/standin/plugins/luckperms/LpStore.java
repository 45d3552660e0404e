// Part of the LuckPerms stand-in for AlvoVio's tests and start, not the real plug-in: groups, users, the action log and their storage.
package standin.plugins.luckperms;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilder;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.util.Tristate;

import standin.plugins.luckperms.LpHolder.LpGroup;
import standin.plugins.luckperms.LpHolder.LpUser;

/**
 * Backs the LuckPerms, GroupManager, UserManager and NodeBuilderRegistry interfaces (their public
 * methods here are the API members the stand-in does). State is kept in memory and written to
 * plugins/LuckPerms/storage.json on every save and console change. Group names are lower case, as
 * in LuckPerms; the group "default" always exists and new users inherit it.
 */
final class LpStore {
    static final String DEFAULT_GROUP = "default";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Who makes the changes on this thread: "API" unless a command runs. */
    static final ThreadLocal<String> ACTOR = ThreadLocal.withInitial(() -> "API");

    private final Path file;
    private final Map<String, LpGroup> groups = new LinkedHashMap<>();
    private final Map<UUID, LpUser> users = new LinkedHashMap<>();
    private final List<String> actionLog = new ArrayList<>();

    final LuckPerms api = ApiProxy.of(LuckPerms.class, this);
    private final GroupManager groupManager = ApiProxy.of(GroupManager.class, this);
    private final UserManager userManager = ApiProxy.of(UserManager.class, this);
    private final NodeBuilderRegistry nodeBuilders = ApiProxy.of(NodeBuilderRegistry.class, this);

    LpStore(Path file) {
        this.file = file;
        if (Files.exists(file)) load();
        if (group(DEFAULT_GROUP) == null) groups.put(DEFAULT_GROUP, new LpGroup(this, DEFAULT_GROUP));
    }

    // --- LuckPerms ---
    public GroupManager getGroupManager() { return groupManager; }

    public UserManager getUserManager() { return userManager; }

    public NodeBuilderRegistry getNodeBuilderRegistry() { return nodeBuilders; }

    // --- NodeBuilderRegistry ---
    public NodeBuilder<?, ?> forKey(String key) {
        return key.toLowerCase(Locale.ROOT).startsWith(LpNode.GROUP_PREFIX)
                ? LpNode.Builder.api(InheritanceNode.Builder.class, key) : LpNode.Builder.api(PermissionNode.Builder.class, key);
    }

    public InheritanceNode.Builder forInheritance() { return LpNode.Builder.api(InheritanceNode.Builder.class, null); }

    // --- GroupManager ---
    public synchronized Set<Group> getLoadedGroups() {
        Set<Group> out = new LinkedHashSet<>();
        for (LpGroup g : groups.values()) out.add(g.api);
        return out;
    }

    public synchronized Group getGroup(String name) {
        LpGroup g = group(name);
        return g == null ? null : g.api;
    }

    public CompletableFuture<Void> saveGroup(Group group) {
        save();
        return CompletableFuture.completedFuture(null);
    }

    // --- UserManager ---
    /** Like LuckPerms, an unknown UUID gives a new user in the default group. A non-null name is recorded. */
    public synchronized CompletableFuture<User> loadUser(UUID uuid, String username) {
        LpUser u = users.computeIfAbsent(uuid, id -> {
            LpUser nu = new LpUser(this, id, username);
            nu.nodes.add(LpNode.group(DEFAULT_GROUP));
            return nu;
        });
        if (username != null) u.username = username;
        return CompletableFuture.completedFuture(u.api);
    }

    /** A loaded user by name (ignoring case), or null. */
    public synchronized User getUser(String username) {
        for (LpUser u : users.values()) if (username.equalsIgnoreCase(u.username)) return u.api;
        return null;
    }

    public CompletableFuture<Void> saveUser(User user) {
        save();
        return CompletableFuture.completedFuture(null);
    }

    // --- used by the plug-in's commands and the Bukkit permission hook ---
    synchronized LpGroup group(String name) { return name == null ? null : groups.get(name.toLowerCase(Locale.ROOT)); }

    synchronized LpUser user(UUID uuid, String name) {
        loadUser(uuid, name);
        return users.get(uuid);
    }

    /** False when the group exists already. */
    synchronized boolean createGroup(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (groups.containsKey(key)) return false;
        groups.put(key, new LpGroup(this, key));
        log('G', key, "create");
        return true;
    }

    /** False when there is no such group. Members keep their (now dangling) parent nodes, as in LuckPerms. */
    synchronized boolean deleteGroup(String name) {
        LpGroup g = groups.remove(name.toLowerCase(Locale.ROOT));
        if (g == null) return false;
        log('G', g.name, "delete");
        return true;
    }

    synchronized void setWeight(LpGroup g, int weight) {
        g.weight = weight;
        log('G', g.name, "setweight " + weight);
    }

    synchronized void log(char type, String target, String action) {
        actionLog.add(LocalDateTime.now().withNano(0).format(TIME) + " (" + ACTOR.get() + ") [" + type + "] " + target + ": " + action);
    }

    /** Log lines that contain the query, ignoring case. */
    synchronized List<String> searchLog(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String line : actionLog) if (line.toLowerCase(Locale.ROOT).contains(q)) out.add(line);
        return out;
    }

    record Resolved(Tristate result, Node node) { }

    /**
     * The user's own nodes win over its groups', and a group of higher weight over one of lower
     * weight (groups are reached breadth-first through "group." nodes). Then the exact permission
     * is looked up, then its wildcards from the most specific ("a.b.*", "a.*", "*").
     */
    synchronized Resolved resolve(LpUser user, String permission) {
        Map<String, Node> effective = new HashMap<>();
        List<LpHolder> queue = new ArrayList<>(List.of(user));
        Set<String> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            LpHolder h = queue.remove(0);
            List<LpGroup> parents = new ArrayList<>();
            for (Node n : h.nodes) {
                if (n instanceof InheritanceNode in) {
                    LpGroup g = groups.get(in.getGroupName());
                    if (g != null && n.getValue() && seen.add(g.name)) parents.add(g);
                } else {
                    effective.putIfAbsent(n.getKey().toLowerCase(Locale.ROOT), n);
                }
            }
            parents.sort(Comparator.comparingInt((LpGroup g) -> g.weight == null ? 0 : g.weight).reversed());
            queue.addAll(parents);
        }
        String p = permission.toLowerCase(Locale.ROOT);
        Node hit = effective.get(p);
        for (int dot = p.lastIndexOf('.'); hit == null && dot > 0; dot = p.lastIndexOf('.', dot - 1))
            hit = effective.get(p.substring(0, dot) + ".*");
        if (hit == null) hit = effective.get("*");
        return new Resolved(hit == null ? Tristate.UNDEFINED : Tristate.of(hit.getValue()), hit);
    }

    // --- storage ---
    synchronized void save() {
        JsonObject root = new JsonObject();
        JsonArray gs = new JsonArray();
        for (LpGroup g : groups.values()) {
            JsonObject o = holder(g);
            o.addProperty("name", g.name);
            if (g.weight != null) o.addProperty("weight", g.weight);
            gs.add(o);
        }
        JsonArray us = new JsonArray();
        for (LpUser u : users.values()) {
            JsonObject o = holder(u);
            o.addProperty("uuid", u.uuid.toString());
            if (u.username != null) o.addProperty("name", u.username);
            o.addProperty("primary", u.primaryGroup);
            us.add(o);
        }
        JsonArray lg = new JsonArray();
        actionLog.forEach(lg::add);
        root.add("groups", gs);
        root.add("users", us);
        root.add("log", lg);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject holder(LpHolder h) {
        JsonObject o = new JsonObject();
        JsonObject nodes = new JsonObject();
        for (Node n : h.nodes) nodes.addProperty(n.getKey(), n.getValue());
        o.add("nodes", nodes);
        return o;
    }

    private void load() {
        JsonObject root;
        try {
            root = GSON.fromJson(Files.readString(file), JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement e : root.getAsJsonArray("groups")) {
            JsonObject o = e.getAsJsonObject();
            LpGroup g = new LpGroup(this, o.get("name").getAsString());
            if (o.has("weight")) g.weight = o.get("weight").getAsInt();
            readNodes(o, g);
            groups.put(g.name, g);
        }
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            LpUser u = new LpUser(this, UUID.fromString(o.get("uuid").getAsString()), o.has("name") ? o.get("name").getAsString() : null);
            u.primaryGroup = o.get("primary").getAsString();
            readNodes(o, u);
            users.put(u.uuid, u);
        }
        for (JsonElement e : root.getAsJsonArray("log")) actionLog.add(e.getAsString());
    }

    private static void readNodes(JsonObject o, LpHolder h) {
        for (var n : o.getAsJsonObject("nodes").entrySet()) h.nodes.add(LpNode.of(n.getKey(), n.getValue().getAsBoolean()));
    }
}
