// Stand-in of the Oraxen plug-in for AlvoVio's tests and start, not the real plug-in: items from plugins/Oraxen/items/*.yml, `oraxen pack generate` and `oraxen pack send <player>`.
package standin.plugins.oraxen;

import com.sun.net.httpserver.HttpServer;

import io.th0rgal.oraxen.items.ItemBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class OraxenPlugin extends JavaPlugin {
    private static volatile OraxenPlugin instance;
    private HttpServer packServer;

    @Override public void onEnable() { instance = this; }

    @Override public void onDisable() {
        if (packServer != null) packServer.stop(0);
        packServer = null;
        if (instance == this) instance = null;
    }

    /** Every item defined in plugins/Oraxen/items/*.yml (files in name order), read afresh on each call; items with an unknown material are skipped. */
    public static Map<String, ItemBuilder> loadItems() {
        Map<String, ItemBuilder> items = new LinkedHashMap<>();
        OraxenPlugin p = instance;
        if (p == null) return items;
        for (Map.Entry<String, Map<String, Object>> e : p.readSections().entrySet()) {
            ItemBuilder b = p.toBuilder(e.getKey(), e.getValue());
            if (b != null) items.put(e.getKey(), b);
        }
        return items;
    }

    private Map<String, Map<String, Object>> readSections() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        Path dir = getDataFolder().toPath().resolve("items");
        if (!Files.isDirectory(dir)) return out;
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) {
            files = s.filter(f -> f.toString().endsWith(".yml")).sorted().toList();
        } catch (IOException e) {
            getLogger().warning("Cannot list " + dir + ": " + e.getMessage());
            return out;
        }
        for (Path f : files) {
            try (InputStream in = Files.newInputStream(f)) {
                Object root = new Yaml().load(in);
                if (!(root instanceof Map<?, ?> m)) continue;
                m.forEach((k, v) -> { if (v instanceof Map<?, ?> sec) out.put(String.valueOf(k), cast(sec)); });
            } catch (Exception e) {
                getLogger().warning("Cannot read " + f.getFileName() + ": " + e.getMessage());
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> m) { return (Map<String, Object>) m; }

    private ItemBuilder toBuilder(String id, Map<String, Object> sec) {
        Material mat = Material.matchMaterial(String.valueOf(sec.getOrDefault("material", "PAPER")));
        if (mat == null) {
            getLogger().warning("Item " + id + ": unknown material " + sec.get("material") + ", skipped");
            return null;
        }
        ItemBuilder b = new ItemBuilder(mat);
        if (sec.get("displayname") != null) b.setDisplayName(text(String.valueOf(sec.get("displayname"))));
        if (sec.get("lore") instanceof List<?> lore) {
            List<String> lines = new ArrayList<>();
            for (Object l : lore) lines.add(text(String.valueOf(l)));
            b.setLore(lines);
        }
        if (sec.get("Pack") instanceof Map<?, ?> pack && pack.get("custom_model_data") instanceof Number n) b.setCustomModelData(n.intValue());
        if (sec.get("Enchantments") instanceof Map<?, ?> ench) {
            ench.forEach((name, lvl) -> {
                Enchantment en = Enchantment.getByName(String.valueOf(name));
                if (en != null && lvl instanceof Number n) b.addEnchant(en, n.intValue());
                else getLogger().warning("Item " + id + ": unknown enchantment " + name);
            });
        }
        return b;
    }

    /** Oraxen texts are MiniMessage; items carry them as legacy section-sign text. */
    private static String text(String mini) {
        return LegacyComponentSerializer.legacySection().serialize(MiniMessage.miniMessage().deserialize(mini));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length >= 2 && args[0].equalsIgnoreCase("pack") && args[1].equalsIgnoreCase("generate")) {
            try {
                sender.sendMessage(generatePack());
            } catch (IOException e) {
                sender.sendMessage("Pack generation failed: " + e.getMessage());
            }
            return true;
        }
        if (args.length >= 3 && args[0].equalsIgnoreCase("pack") && args[1].equalsIgnoreCase("send")) {
            Player target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage("Player " + args[2] + " is not online.");
                return true;
            }
            try {
                Path pack = packFile();
                if (!Files.exists(pack)) sender.sendMessage(generatePack());
                byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(pack));
                target.setResourcePack(packUrl(), sha1);
                sender.sendMessage("Sent the resource pack to " + target.getName() + " (sha1 " + HexFormat.of().formatHex(sha1) + ")");
            } catch (Exception e) {
                sender.sendMessage("Pack send failed: " + e.getMessage());
            }
            return true;
        }
        sender.sendMessage("Usage: /" + label + " pack generate | /" + label + " pack send <player>");
        return true;
    }

    private Path packFile() { return getDataFolder().toPath().resolve("pack/pack.zip"); }

    /**
     * Writes pack/pack.zip: pack.mcmeta, one model per item under assets/oraxen, and for each vanilla
     * material the custom_model_data overrides that point to those models.
     */
    private synchronized String generatePack() throws IOException {
        Map<String, Map<String, Object>> sections = readSections();
        Map<String, ItemBuilder> items = loadItems();
        Map<String, List<String>> overrides = new TreeMap<>();
        Path zip = packFile();
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // pack_format is fixed at 34 whatever the server version, whereas the real Oraxen
            // writes the format that matches the running server.
            put(out, "pack.mcmeta", "{\"pack\":{\"pack_format\":34,\"description\":\"Oraxen resource pack (" + items.size() + " items)\"}}");
            for (Map.Entry<String, ItemBuilder> e : items.entrySet()) {
                String id = e.getKey().toLowerCase(Locale.ROOT);
                // Only the model JSON goes into the zip, and the oraxen:item texture it names is
                // never packed. The real Oraxen copies the textures from its pack folder into the
                // pack.
                put(out, "assets/oraxen/models/item/" + id + ".json",
                        "{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"oraxen:item/" + id + "\"}}");
                Integer cmd = e.getValue().getCustomModelData();
                if (cmd != null) overrides.computeIfAbsent(e.getValue().getType().name().toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                        .add("{\"predicate\":{\"custom_model_data\":" + cmd + "},\"model\":\"oraxen:item/" + id + "\"}");
            }
            for (Map.Entry<String, List<String>> e : overrides.entrySet()) {
                put(out, "assets/minecraft/models/item/" + e.getKey() + ".json", "{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"minecraft:item/"
                        + e.getKey() + "\"},\"overrides\":[" + String.join(",", e.getValue()) + "]}");
            }
        }
        int skipped = sections.size() - items.size();
        return "Generated resource pack " + getDataFolder().toPath().getParent().getParent().relativize(zip) + ": " + items.size()
                + " item models, " + overrides.size() + " material overrides" + (skipped > 0 ? ", " + skipped + " items skipped" : "");
    }

    private static void put(ZipOutputStream out, String name, String json) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    /** The pack is self-hosted on 127.0.0.1 (a free port, started on first send). */
    private synchronized String packUrl() throws IOException {
        // The pack is served from a loopback port on this machine, so only a client on the same
        // host can fetch it. The real Oraxen uploads the pack to its configured upload host
        // instead.
        if (packServer == null) {
            packServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            packServer.createContext("/pack.zip", ex -> {
                byte[] body = Files.readAllBytes(packFile());
                ex.getResponseHeaders().set("Content-Type", "application/zip");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(body); }
            });
            packServer.start();
        }
        return "http://127.0.0.1:" + packServer.getAddress().getPort() + "/pack.zip";
    }
}
