// Stand-in of the Skript plug-in (main class ch.njol.skript.Skript) for AlvoVio's tests and start, not the real plug-in.
package ch.njol.skript;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import ch.njol.skript.variables.Variables;

/**
 * Scripts are the .sk files under plugins/Skript/scripts, loaded on enable and by "sk reload";
 * "sk disable x" unloads x.sk and renames it -x.sk, "sk enable x" does the reverse. Add-ons are the
 * jars in plugins/Skript/addons, named by their plugin.yml. Variables live in variables.csv.
 */
public final class Skript extends JavaPlugin {

    private static Skript instance;
    private static volatile List<SkriptAddon> addons = List.of();

    public static Skript getInstance() { return instance; }

    /**
     * This returns the plugin.yml version as a String, whereas Skript's own getVersion returns its
     * Version object.
     */
    public static String getVersion() { return instance.getDescription().getVersion(); }

    /** The game version part of the server's Bukkit version ("1.21.4-R0.1-SNAPSHOT" gives "1.21.4"). */
    public static String getMinecraftVersion() { return Bukkit.getBukkitVersion().split("-")[0]; }

    public static Collection<SkriptAddon> getAddons() { return Collections.unmodifiableList(addons); }

    public File getScriptsFolder() { return new File(getDataFolder(), "scripts"); }

    @Override
    public void onEnable() {
        instance = this;
        getScriptsFolder().mkdirs();
        Variables.load(new File(getDataFolder(), "variables.csv"), getLogger());
        // Add-ons here are the jars in the addons folder, named by their plugin.yml, whereas in
        // Skript add-ons are separate plug-ins that register themselves by calling
        // Skript.registerAddon.
        addons = readAddons(new File(getDataFolder(), "addons"));
        List<String> problems = ScriptLoader.reloadAll(getScriptsFolder());
        problems.forEach(getLogger()::warning);
        getLogger().info("Loaded " + ScriptLoader.loadedCount() + " script(s) with " + problems.size() + " problem(s); " + addons.size() + " add-on(s).");
    }

    @Override
    public void onDisable() {
        ScriptLoader.unloadAll();
        if (instance == this) instance = null;
    }

    private List<SkriptAddon> readAddons(File folder) {
        File[] jars = folder.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return List.of();
        List<SkriptAddon> out = new ArrayList<>();
        for (File jar : jars) {
            String name = jar.getName().substring(0, jar.getName().length() - 4);
            try (JarFile jf = new JarFile(jar)) {
                ZipEntry yml = jf.getEntry("plugin.yml");
                if (yml != null) {
                    try (InputStream in = jf.getInputStream(yml)) {
                        if (new Yaml().load(in) instanceof Map<?, ?> m && m.get("name") != null) name = m.get("name").toString();
                    }
                }
            } catch (IOException | RuntimeException e) {
                getLogger().warning("Could not read add-on " + jar.getName() + ": " + e.getMessage());
            }
            out.add(new SkriptAddon(name));
        }
        return out;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        // Only reload, enable and disable are handled, and reload takes only all, scripts or one
        // script name. Skript's own command also has subcommands such as help and info, and its
        // reload also takes config and aliases.
        if (args.length < 2 || !List.of("reload", "enable", "disable").contains(sub)) {
            sender.sendMessage("Usage: /" + label + " reload <all|scripts|script>, /" + label + " enable <script>, /" + label + " disable <script>");
            return true;
        }
        String name = String.join(" ", List.of(args).subList(1, args.length));
        if (sub.equals("reload") && (name.equalsIgnoreCase("all") || name.equalsIgnoreCase("scripts"))) {
            sender.sendMessage("Reloading every script");
            List<String> problems = ScriptLoader.reloadAll(getScriptsFolder());
            problems.forEach(sender::sendMessage);
            sender.sendMessage("Reloaded " + ScriptLoader.loadedCount() + " script(s) with " + problems.size() + " problem(s).");
            return true;
        }
        String base = name.endsWith(".sk") ? name.substring(0, name.length() - 3) : name;
        Path folder = getScriptsFolder().toPath().toAbsolutePath().normalize();
        Path enabled = folder.resolve(base + ".sk").normalize();
        Path disabled = enabled.resolveSibling("-" + enabled.getFileName());
        if (!enabled.startsWith(folder) || enabled.getFileName().toString().startsWith("-")) {
            sender.sendMessage("Invalid script name '" + name + "'.");
            return true;
        }
        boolean on = enabled.toFile().isFile(), off = disabled.toFile().isFile();
        if (!on && !off) {
            sender.sendMessage("No script named '" + base + "'.");
            return true;
        }
        switch (sub) {
            case "reload" -> {
                if (!on) { sender.sendMessage("The script '" + base + "' is disabled. Use /" + label + " enable " + base + " to enable it."); return true; }
                List<String> problems = ScriptLoader.load(enabled.toFile());
                problems.forEach(sender::sendMessage);
                sender.sendMessage("Reloaded the script '" + base + "' with " + problems.size() + " problem(s).");
            }
            case "enable" -> {
                if (on) { sender.sendMessage("'" + base + "' is on already."); return true; }
                if (!disabled.toFile().renameTo(enabled.toFile())) { sender.sendMessage("Could not rename -" + base + ".sk."); return true; }
                List<String> problems = ScriptLoader.load(enabled.toFile());
                problems.forEach(sender::sendMessage);
                sender.sendMessage("Enabled and loaded the script '" + base + "' with " + problems.size() + " problem(s).");
            }
            default -> {
                if (!on) { sender.sendMessage("'" + base + "' is off already."); return true; }
                if (off || !enabled.toFile().renameTo(disabled.toFile())) { sender.sendMessage("Could not rename " + base + ".sk."); return true; }
                ScriptLoader.unload(enabled.toFile());
                sender.sendMessage("Disabled the script '" + base + "'.");
            }
        }
        return true;
    }
}
