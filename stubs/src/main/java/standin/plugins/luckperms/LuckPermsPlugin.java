// Stand-in of the LuckPerms plug-in for AlvoVio's tests and start, not the real plug-in: implements the real LuckPerms API and the lp console commands.
package standin.plugins.luckperms;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.util.Tristate;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.luckperms.LpHolder.LpGroup;
import standin.plugins.luckperms.LpHolder.LpUser;
import standin.server.StandInServer;

/**
 * On enable: registers its API as LuckPermsProvider's instance and in the services manager, and
 * makes Bukkit's Player.hasPermission follow it. Console command "lp" (its results go to the
 * sender). "lp bulk update <file>" runs the lp sub-commands listed one a line in
 * plugins/LuckPerms/<file> (blank lines and lines starting with # are skipped).
 */
public class LuckPermsPlugin extends JavaPlugin {
    private static final String USAGE = "Usage: lp creategroup <group> | deletegroup <group> | group <group> setweight <weight>"
            + " | group <group> permission set <node> [true|false] | group <group> permission unset <node>"
            + " | group <group> parent add|remove <group> | user <name> permission set|unset <node> [true|false]"
            + " | user <name> parent set|add|remove <group> | log search <query> | bulk update <file>";

    private LpStore store;
    private StandInServer server;

    @Override
    public void onEnable() {
        store = new LpStore(getDataFolder().toPath().resolve("storage.json"));
        provider("register", store.api);
        getServer().getServicesManager().register(LuckPerms.class, store.api, this, ServicePriority.Normal);
        server = StandInServer.get();
        // A permission is granted only when the node resolves to TRUE, so an undefined one is
        // denied even for an operator. The real LuckPerms instead falls back to the permission's
        // Bukkit default (for example op-only) when no node decides.
        server.setPermissionHook((player, permission) ->
                store.resolve(store.user(player.getUniqueId(), player.getName()), permission).result() == Tristate.TRUE);
    }

    @Override
    public void onDisable() {
        server.setPermissionHook(null);
        // A later server in the same JVM (tests) may have registered its own instance meanwhile.
        try {
            if (LuckPermsProvider.get() == store.api) provider("unregister");
        } catch (IllegalStateException notLoaded) {
            // nothing registered
        }
        store.save();
    }

    /** LuckPermsProvider.register/unregister are package-private in the API; the real plug-in reaches them the same way. */
    private static void provider(String method, Object... args) {
        try {
            Method m = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(method)
                    : LuckPermsProvider.class.getDeclaredMethod(method, LuckPerms.class);
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot " + method + " the LuckPerms API", e);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        LpStore.ACTOR.set(sender.getName());
        try {
            run(sender, args, true);
        } catch (IllegalArgumentException e) {
            sender.sendMessage("[LP] " + e.getMessage());
        } finally {
            LpStore.ACTOR.remove();
        }
        return true;
    }

    private void run(CommandSender out, String[] a, boolean bulkAllowed) {
        switch (a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT)) {
            case "creategroup" -> {
                String name = arg(a, 1);
                if (!name.matches("[a-zA-Z0-9._-]{1,64}")) throw new IllegalArgumentException("Invalid group name: " + name);
                if (!store.createGroup(name)) throw new IllegalArgumentException("Group " + name.toLowerCase(Locale.ROOT) + " exists already.");
                store.save();
                out.sendMessage("[LP] Group " + name.toLowerCase(Locale.ROOT) + " created.");
            }
            case "deletegroup" -> {
                String name = arg(a, 1);
                if (name.equalsIgnoreCase(LpStore.DEFAULT_GROUP)) throw new IllegalArgumentException("The group default stays; it cannot be deleted.");
                if (!store.deleteGroup(name)) throw new IllegalArgumentException("No group named " + name + ".");
                store.save();
                out.sendMessage("[LP] Group " + name.toLowerCase(Locale.ROOT) + " deleted.");
            }
            case "group" -> group(out, a);
            case "user" -> user(out, a);
            case "log" -> {
                if (!arg(a, 1).equalsIgnoreCase("search")) throw new IllegalArgumentException(USAGE);
                String query = String.join(" ", Arrays.copyOfRange(a, 2, Math.max(a.length, 3))).trim();
                if (query.isEmpty()) throw new IllegalArgumentException("Usage: lp log search <query>");
                List<String> hits = store.searchLog(query);
                if (hits.isEmpty()) {
                    out.sendMessage("[LP] No log line matches '" + query + "'.");
                } else {
                    out.sendMessage("[LP] " + hits.size() + " log line(s) match '" + query + "':");
                    for (int i = 0; i < hits.size(); i++) out.sendMessage("[LP] #" + (i + 1) + " " + hits.get(i));
                }
            }
            case "bulk" -> {
                if (!bulkAllowed || !arg(a, 1).equalsIgnoreCase("update")) throw new IllegalArgumentException(USAGE);
                bulkUpdate(out, arg(a, 2));
            }
            default -> throw new IllegalArgumentException(USAGE);
        }
    }

    private void group(CommandSender out, String[] a) {
        LpGroup g = store.group(arg(a, 1));
        if (g == null) throw new IllegalArgumentException("No group named " + a[1] + ".");
        if (arg(a, 2).equalsIgnoreCase("setweight")) {
            int w;
            try { w = Integer.parseInt(arg(a, 3)); } catch (NumberFormatException e) { throw new IllegalArgumentException("Invalid weight: " + a[3]); }
            store.setWeight(g, w);
            store.save();
            out.sendMessage("[LP] Group " + g.name + " now weighs " + w + ".");
        } else {
            holder(out, g, a);
        }
    }

    private void user(CommandSender out, String[] a) {
        String name = arg(a, 1);
        User known = store.getUser(name);
        UUID id = known != null ? known.getUniqueId() : Bukkit.getOfflinePlayer(name).getUniqueId();
        LpUser u = store.user(id, name);
        if (arg(a, 2).equalsIgnoreCase("parent") && arg(a, 3).equalsIgnoreCase("set")) {
            LpGroup g = store.group(arg(a, 4));
            if (g == null) throw new IllegalArgumentException("No group named " + a[4] + ".");
            for (Node n : u.getNodes()) if (n instanceof InheritanceNode) u.data().remove(n);
            u.data().add(LpNode.group(g.name));
            u.setPrimaryGroup(g.name);
            store.save();
            out.sendMessage("[LP] " + u.logName() + " now inherits " + g.name + " only.");
        } else {
            holder(out, u, a);
        }
    }

    /** "permission set|unset <node> [value]" and "parent add|remove <group>" on a user or group (a[2] onwards). */
    private void holder(CommandSender out, LpHolder h, String[] a) {
        String kind = arg(a, 2).toLowerCase(Locale.ROOT), op = arg(a, 3).toLowerCase(Locale.ROOT), what = arg(a, 4);
        Node node;
        if (kind.equals("permission") && (op.equals("set") || op.equals("unset"))) {
            node = LpNode.of(what, a.length < 6 || Boolean.parseBoolean(a[5]));
        } else if (kind.equals("parent") && (op.equals("add") || op.equals("remove"))) {
            if (op.equals("add") && store.group(what) == null) throw new IllegalArgumentException("No group named " + what + ".");
            node = LpNode.group(what);
        } else {
            throw new IllegalArgumentException(USAGE);
        }
        boolean add = op.equals("set") || op.equals("add");
        if (!add && kind.equals("permission")) {
            // unset removes the node whatever its value
            Node other = LpNode.of(what, !node.getValue());
            if (!h.data().remove(node).wasSuccessful() && !h.data().remove(other).wasSuccessful())
                throw new IllegalArgumentException(h.logName() + " has no node " + what + ".");
        } else if (!(add ? h.data().add(node) : h.data().remove(node)).wasSuccessful()) {
            throw new IllegalArgumentException(h.logName() + (add ? " has " + node.getKey() + " already." : " has no node " + node.getKey() + "."));
        }
        store.save();
        out.sendMessage("[LP] " + h.logName() + ": " + node.getKey() + (add ? " = " + node.getValue() : " removed") + ".");
    }

    private void bulkUpdate(CommandSender out, String fileName) {
        Path dir = getDataFolder().toPath().toAbsolutePath().normalize();
        Path file = dir.resolve(fileName).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file))
            throw new IllegalArgumentException("Bulk update file not found: plugins/" + getName() + "/" + fileName);
        List<String> lines;
        try {
            lines = Files.readAllLines(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int done = 0, total = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.toLowerCase(Locale.ROOT).startsWith("lp ")) line = line.substring(3).trim();
            total++;
            try {
                run(out, line.split("\\s+"), false);
                done++;
            } catch (IllegalArgumentException e) {
                out.sendMessage("[LP] Line " + (i + 1) + " failed: " + e.getMessage());
            }
        }
        out.sendMessage("[LP] Bulk update " + fileName + ": " + done + " of " + total + " operation(s) applied.");
    }

    private static String arg(String[] a, int i) {
        if (a.length <= i) throw new IllegalArgumentException(USAGE);
        return a[i];
    }
}
