// Stand-in of MythicMobs for AlvoVio's tests and start, not the real plug-in: mob types from Mobs/*.yml, spawned as stand-in entities.
package standin.plugins.mythicmobs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class MythicMobsPlugin extends JavaPlugin {
    private static final String EXAMPLE_MOBS = """
            # Mob types of the MythicMobs stand-in: type (entity type), name (name shown), health.
            SkeletalKnight:
              type: SKELETON
              name: 'Skeletal Knight'
              health: 40
            ZombieBrute:
              type: ZOMBIE
              name: 'Zombie Brute'
              health: 60
            CaveCrawler:
              type: SPIDER
              name: 'Cave Crawler'
              health: 24
            """;

    record MobType(String id, EntityType type, String display, double health, String file) { }

    /** An active mob: the world entity, its type id and its health (kept here; the stand-in entity has none). */
    record Spawned(Entity entity, String mob, double health) { }

    private final Map<String, MobType> mobs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<Spawned> active = new ArrayList<>();

    @Override
    public void onEnable() {
        File dir = new File(getDataFolder(), "Mobs");
        try {
            if (!dir.isDirectory()) {
                Files.createDirectories(dir.toPath());
                Files.writeString(new File(dir, "examples.yml").toPath(), EXAMPLE_MOBS);
            }
        } catch (IOException e) {
            getLogger().warning("Could not write the example mobs: " + e.getMessage());
        }
        load();
    }

    private void load() {
        mobs.clear();
        File[] files = new File(getDataFolder(), "Mobs").listFiles((d, n) -> n.endsWith(".yml"));
        if (files != null) for (File f : files) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
            for (String id : y.getKeys(false)) {
                try {
                    // Mob types are read from the lower-case keys type, name and health. Real
                    // MythicMobs files use Type, Display and Health, so a mob written that way
                    // finds no type here, falls into the unknown-type warning, and is not loaded.
                    EntityType type = EntityType.valueOf(y.getString(id + ".type", "").toUpperCase());
                    mobs.put(id, new MobType(id, type, y.getString(id + ".name", id), y.getDouble(id + ".health", 20), f.getName()));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Mob " + id + " in " + f.getName() + " has an unknown type: " + y.getString(id + ".type"));
                }
            }
        }
        getLogger().info("Loaded " + mobs.size() + " mobs.");
    }

    @Override
    public boolean onCommand(CommandSender s, Command command, String label, String[] a) {
        active.removeIf(x -> !x.entity().getWorld().getEntities().contains(x.entity()));
        String sub = a.length > 0 ? a[0].toLowerCase() : "";
        // Sub-commands follow the command directly here. Real MythicMobs puts list, info and spawn
        // under "mobs" (as in mm mobs spawn), and only reload sits at the top level.
        switch (sub) {
            case "list" -> {
                StringBuilder sb = new StringBuilder("Loaded mobs (" + mobs.size() + "):");
                for (MobType m : mobs.values())
                    sb.append("\n - ").append(m.id()).append(" (").append(m.type().name()).append(", ").append(alive(m)).append(" alive)");
                for (Spawned x : active) {
                    Location l = x.entity().getLocation();
                    sb.append(String.format("%n   active %s %s at %s %.0f, %.0f, %.0f, health %.0f", x.mob(), x.entity().getType().name(),
                            l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), x.health()));
                }
                s.sendMessage(sb.toString());
            }
            case "info" -> {
                MobType m = a.length > 1 ? mobs.get(a[1]) : null;
                s.sendMessage(m == null ? "No mob type named " + (a.length > 1 ? a[1] : "(none given)") + "."
                        : "Mob: " + m.id() + "\nType: " + m.type().name() + "\nName: " + m.display() + "\nHealth: " + m.health()
                        + "\nFile: Mobs/" + m.file() + "\nAlive: " + alive(m));
            }
            case "reload" -> {
                load();
                s.sendMessage("MythicMobs reloaded: " + mobs.size() + " mobs.");
            }
            case "spawn" -> spawn(s, a);
            default -> s.sendMessage("Usage: /mythicmobs list | info <mob> | reload | spawn <mob> [amount] [world,x,y,z]");
        }
        return true;
    }

    /** spawn &lt;mob&gt; [amount] [world,x,y,z]; without a place, a player sender's own location. */
    private void spawn(CommandSender s, String[] a) {
        MobType m = a.length > 1 ? mobs.get(a[1]) : null;
        if (m == null) { s.sendMessage("No mob type named " + (a.length > 1 ? a[1] : "(none given)") + "."); return; }
        int amount = 1;
        Location at = s instanceof Player p ? p.getLocation() : null;
        try {
            if (a.length > 2) amount = Math.max(1, Math.min(100, Integer.parseInt(a[2])));
            if (a.length > 3) {
                String[] p = a[3].split(",");
                World w = Bukkit.getWorld(p[0]);
                if (w == null) { s.sendMessage("No such world: " + p[0]); return; }
                at = new Location(w, Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
            }
        } catch (RuntimeException e) {
            s.sendMessage("Bad amount or place; use <amount> <world>,<x>,<y>,<z>.");
            return;
        }
        if (at == null) { s.sendMessage("The console must give a place: world,x,y,z."); return; }
        for (int i = 0; i < amount; i++) {
            active.add(new Spawned(at.getWorld().spawnEntity(at, m.type()), m.id(), m.health()));
        }
        s.sendMessage("Spawned " + amount + "x " + m.id() + " at " + at.getWorld().getName() + " "
                + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ() + ".");
    }

    private long alive(MobType m) {
        return active.stream().filter(x -> x.mob().equals(m.id())).count();
    }
}
