// Stand-in of GriefPrevention for AlvoVio's tests and start, not the real plug-in: claims kept in ClaimData/<id>.yml, handled by the `gp` command.
package standin.plugins.griefprevention;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps claims in memory by id, filling the map from every ClaimData/<number>.yml file on enable
 * and continuing ids after the largest one found. The gp command drops empty arguments, joins the
 * first two words into a subcommand, and sends the sender the message of any
 * IllegalArgumentException raised by the helpers. Create, extend, flag and trust changes write the
 * claim's file again, and delete removes it. Two claims overlap when they are in the same world
 * and their x and z ranges meet, whatever their heights. Create and extend refuse an overlapping
 * box, and extend puts the old corners back when it refuses.
 */
public class GriefPreventionPlugin extends JavaPlugin {
    /** A claim: corners sorted low/high, owner, world, trusted player names and flags. */
    static final class Claim {
        final long id;
        String owner, ownerId, world;
        int[] low = new int[3], high = new int[3];
        final List<String> trusted = new ArrayList<>();
        final Map<String, String> flags = new TreeMap<>();

        Claim(long id) { this.id = id; }

        void corners(int x1, int y1, int z1, int x2, int y2, int z2) {
            low = new int[]{Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2)};
            high = new int[]{Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)};
        }

        boolean overlaps(Claim o) {
            return world.equalsIgnoreCase(o.world) && low[0] <= o.high[0] && o.low[0] <= high[0] && low[2] <= o.high[2] && o.low[2] <= high[2];
        }

        long area() { return (long) (high[0] - low[0] + 1) * (high[2] - low[2] + 1); }

        String line() {
            return "#" + id + " " + owner + " " + world + " (" + low[0] + ", " + low[1] + ", " + low[2] + ") to ("
                    + high[0] + ", " + high[1] + ", " + high[2] + "), " + area() + " blocks";
        }
    }

    private final Map<Long, Claim> claims = new TreeMap<>();
    private long nextId = 1;

    @Override
    public void onEnable() {
        File[] files = dir().listFiles((d, n) -> n.matches("\\d+\\.yml"));
        if (files != null) for (File f : files) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
            Claim c = new Claim(Long.parseLong(f.getName().replace(".yml", "")));
            c.owner = y.getString("owner");
            c.ownerId = y.getString("owner-uuid");
            c.world = y.getString("world");
            int[] a = coords(y.getString("corner1")), b = coords(y.getString("corner2"));
            c.corners(a[0], a[1], a[2], b[0], b[1], b[2]);
            c.trusted.addAll(y.getStringList("builders"));
            ConfigurationSection fl = y.getConfigurationSection("flags");
            if (fl != null) for (String k : fl.getKeys(false)) c.flags.put(k, fl.getString(k));
            claims.put(c.id, c);
            nextId = Math.max(nextId, c.id + 1);
        }
        getLogger().info("Loaded " + claims.size() + " claims.");
    }

    @Override
    public boolean onCommand(CommandSender s, Command command, String label, String[] raw) {
        String[] a = java.util.Arrays.stream(raw).filter(x -> !x.isEmpty()).toArray(String[]::new);
        String sub = a.length >= 2 ? a[0].toLowerCase() + " " + a[1].toLowerCase() : "";
        try {
            switch (sub) {
                case "claim list" -> list(s, a.length > 2 ? a[2] : null);
                case "claim info" -> s.sendMessage(info(claim(a, 2)));
                case "claim create" -> create(s, a);
                case "claim delete" -> {
                    Claim c = claim(a, 2);
                    claims.remove(c.id);
                    if (!new File(dir(), c.id + ".yml").delete()) getLogger().warning("No file for claim " + c.id);
                    s.sendMessage("Deleted claim #" + c.id + " of " + c.owner + ".");
                }
                case "claim extend" -> {
                    Claim c = claim(a, 2);
                    if (a.length < 7) throw new IllegalArgumentException("Usage: /gp claim extend <id> <x1> <z1> <x2> <z2>");
                    int[] oldLow = c.low, oldHigh = c.high;
                    c.corners(num(a[3]), oldLow[1], num(a[4]), num(a[5]), oldHigh[1], num(a[6]));
                    Claim clash = overlapping(c);
                    if (clash != null) {
                        c.low = oldLow;
                        c.high = oldHigh;
                        throw new IllegalArgumentException("The new area would overlap claim #" + clash.id + ".");
                    }
                    save(c);
                    s.sendMessage("Resized claim: " + c.line());
                }
                case "claim flag" -> {
                    Claim c = claim(a, 2);
                    if (a.length < 5) throw new IllegalArgumentException("Usage: /gp claim flag <id> <flag> <value>");
                    c.flags.put(a[3].toLowerCase(), a[4]);
                    save(c);
                    s.sendMessage("Set flag " + a[3].toLowerCase() + " = " + a[4] + " on claim #" + c.id + ".");
                }
                case "player trust", "player untrust" -> {
                    if (a.length < 4) throw new IllegalArgumentException("Usage: /gp player " + a[1] + " <player> <claim id>");
                    Claim c = claim(a, 3);
                    String who = name(a[2]);
                    boolean had = c.trusted.removeIf(t -> t.equalsIgnoreCase(who));
                    if (a[1].equalsIgnoreCase("trust")) {
                        c.trusted.add(who);
                        s.sendMessage("Granted " + who + " build trust in claim #" + c.id + ".");
                    } else {
                        s.sendMessage(had ? "Revoked " + who + "'s trust in claim #" + c.id + "." : who + " was not trusted in claim #" + c.id + ".");
                    }
                    save(c);
                }
                default -> s.sendMessage("Usage: /gp claim list|info|create|delete|extend|flag ..., /gp player trust|untrust <player> <claim id>");
            }
        } catch (IllegalArgumentException e) {
            s.sendMessage(e.getMessage());
        }
        return true;
    }

    /** `gp claim list [world|player]`: a loaded world's name lists that world's claims, anything else is taken as an owner. */
    private void list(CommandSender s, String filter) {
        World w = filter == null ? null : Bukkit.getWorld(filter);
        List<Claim> shown = claims.values().stream().filter(c -> filter == null
                || (w != null ? c.world.equalsIgnoreCase(w.getName()) : c.owner.equalsIgnoreCase(filter))).toList();
        StringBuilder sb = new StringBuilder(shown.size() + " claim(s)" + (filter == null ? "" : " for " + filter) + ":");
        for (Claim c : shown) sb.append("\n").append(c.line());
        s.sendMessage(sb.toString());
    }

    private String info(Claim c) {
        return "Claim " + c.line() + "\nOwner: " + c.owner + " (" + c.ownerId + ")\nTrusted: "
                + (c.trusted.isEmpty() ? "nobody" : String.join(", ", c.trusted)) + "\nFlags: " + (c.flags.isEmpty() ? "none" : c.flags);
    }

    /** gp claim create &lt;player&gt; x1 y1 z1 x2 y2 z2 [world:&lt;name&gt;]; without a world, the owner's world if online, else the first. */
    private void create(CommandSender s, String[] a) {
        if (a.length < 9) throw new IllegalArgumentException("Usage: /gp claim create <player> <x1> <y1> <z1> <x2> <y2> <z2> [world:<name>]");
        OfflinePlayer owner = Bukkit.getOfflinePlayer(a[2]);
        Player online = Bukkit.getPlayerExact(a[2]);
        World w = a.length > 9 && a[9].startsWith("world:") ? Bukkit.getWorld(a[9].substring(6))
                : online != null ? online.getWorld() : Bukkit.getWorlds().get(0);
        if (w == null) throw new IllegalArgumentException("No such world: " + a[9].substring(6));
        Claim c = new Claim(nextId);
        c.owner = owner.getName() != null ? owner.getName() : a[2];
        c.ownerId = owner.getUniqueId().toString();
        c.world = w.getName();
        c.corners(num(a[3]), num(a[4]), num(a[5]), num(a[6]), num(a[7]), num(a[8]));
        Claim clash = overlapping(c);
        if (clash != null) throw new IllegalArgumentException("The claim would overlap claim #" + clash.id + " of " + clash.owner + ".");
        nextId++;
        claims.put(c.id, c);
        save(c);
        s.sendMessage("Created claim " + c.line());
    }

    private Claim overlapping(Claim c) {
        return claims.values().stream().filter(o -> o.id != c.id && o.overlaps(c)).findFirst().orElse(null);
    }

    private Claim claim(String[] a, int i) {
        if (a.length <= i) throw new IllegalArgumentException("A claim id is required.");
        Claim c = a[i].matches("\\d{1,18}") ? claims.get(Long.parseLong(a[i])) : null;
        if (c == null) throw new IllegalArgumentException("No claim with id " + a[i] + ".");
        return c;
    }

    private static String name(String player) {
        OfflinePlayer op = Bukkit.getOfflinePlayer(player);
        return op.getName() != null ? op.getName() : player;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a whole number: " + s);
        }
    }

    private static int[] coords(String s) {
        String[] p = s.split(" ");
        return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
    }

    private File dir() { return new File(getDataFolder(), "ClaimData"); }

    private void save(Claim c) {
        YamlConfiguration y = new YamlConfiguration();
        y.set("owner", c.owner);
        y.set("owner-uuid", c.ownerId);
        y.set("world", c.world);
        y.set("corner1", c.low[0] + " " + c.low[1] + " " + c.low[2]);
        y.set("corner2", c.high[0] + " " + c.high[1] + " " + c.high[2]);
        y.set("builders", new ArrayList<>(c.trusted));
        c.flags.forEach((k, v) -> y.set("flags." + k, v));
        try {
            y.save(new File(dir(), c.id + ".yml"));
        } catch (IOException e) {
            getLogger().warning("Could not save claim " + c.id + ": " + e.getMessage());
        }
    }
}
