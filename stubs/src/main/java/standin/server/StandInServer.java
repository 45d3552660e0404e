// Stand-in server part (not the real server): the server behind Bukkit's facade. It owns the worlds, the online
// players, the plugin manager, scheduler, services, console, command map (plugin.yml commands plus a few vanilla
// ones), whitelist, ban list, scoreboards, server.properties and the console log (stdout + logs/latest.log).
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.player.StandInAdvancements;
import standin.player.StandInBanList;
import standin.player.StandInOfflinePlayer;
import standin.player.StandInPlayer;
import standin.world.StandInBossBar;
import standin.world.StandInEntity;
import standin.world.StandInScoreboardManager;
import standin.world.StandInWorld;

/**
 * Stands in for the Bukkit server and makes itself Bukkit's server during construction. The
 * construction order matters: the log handler and server.properties come first, then
 * Bukkit.setServer, the plug-in manager and two worlds, and last the scheduler, whose main thread
 * starts at once. A console line is either a host command (join, quit, chat) or goes through
 * dispatchCommand, which runs dispatch on the main thread via callSync. dispatch tries a plug-in
 * command first and then the few built-in ones. On shutdown, finishShutdown runs once, on the main
 * thread or on the caller: it disables the plug-ins, removes the players, saves the worlds, closes
 * the log and releases awaitShutdown.
 */
public final class StandInServer implements Server {
    public static final String MINECRAFT_VERSION = "1.21.4";
    private static volatile StandInServer current;

    private final Path root;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final StandInLogHandler logHandler;
    private final Properties properties = new Properties();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    /** Whitelisted names by lower-case name. */
    private final Map<String, String> whitelist = new ConcurrentHashMap<>();
    private volatile boolean whitelistOn;
    private final StandInPluginManager pluginManager;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInScheduler scheduler;
    private final StandInConsoleSender console;
    private final StandInBanList banList = new StandInBanList();
    private final StandInScoreboardManager scoreboardManager = new StandInScoreboardManager();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean stopping;
    private volatile BiPredicate<Player, String> permissionHook;

    /** Starts a server in the given folder and makes it Bukkit's server (replacing any earlier one). */
    public StandInServer(Path root) {
        this.root = root.toAbsolutePath().normalize();
        Logger rootLogger = Logger.getLogger("");
        for (Handler h : rootLogger.getHandlers()) if (h instanceof ConsoleHandler || h instanceof StandInLogHandler) rootLogger.removeHandler(h);
        try {
            logHandler = new StandInLogHandler(this.root.resolve("logs"));
            rootLogger.addHandler(logHandler);
            loadProperties();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot prepare the server folder " + this.root, e);
        }
        whitelistOn = Boolean.parseBoolean(properties.getProperty("white-list", "false"));
        console = new StandInConsoleSender(logger);
        current = this;
        Bukkit.setServer(this);
        pluginManager = new StandInPluginManager(this);
        logger.info("Stand-in server for Minecraft " + MINECRAFT_VERSION + " starting");
        String level = properties.getProperty("level-name", "world");
        long seed = seed(properties.getProperty("level-seed", ""));
        worlds.add(createWorld(level, World.Environment.NORMAL, seed));
        worlds.add(createWorld(level + "_nether", World.Environment.NETHER, seed));
        scheduler = new StandInScheduler(logger, this::finishShutdown);
    }

    public static StandInServer get() { return current; }

    public Path getRoot() { return root; }

    // ---- server.properties and worlds ----

    private void loadProperties() throws IOException {
        Path file = root.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { properties.load(r); }
        }
        Map<String, String> defaults = Map.ofEntries(Map.entry("allow-flight", "false"), Map.entry("allow-nether", "true"),
                Map.entry("difficulty", "easy"), Map.entry("enable-command-block", "false"), Map.entry("gamemode", "survival"),
                Map.entry("hardcore", "false"), Map.entry("level-name", "world"), Map.entry("level-seed", ""),
                Map.entry("max-players", "20"), Map.entry("motd", "AlvoVio stand-in server"), Map.entry("online-mode", "true"),
                Map.entry("pvp", "true"), Map.entry("server-ip", ""), Map.entry("server-port", "25565"),
                Map.entry("spawn-protection", "16"), Map.entry("view-distance", "10"), Map.entry("white-list", "false"));
        boolean changed = !Files.exists(file);
        for (Map.Entry<String, String> e : defaults.entrySet()) {
            if (properties.getProperty(e.getKey()) == null) { properties.setProperty(e.getKey(), e.getValue()); changed = true; }
        }
        if (!changed) return;
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            w.write("#Stand-in server settings\n#" + ZonedDateTime.now().format(DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ROOT)) + "\n");
            for (Map.Entry<Object, Object> e : new TreeMap<>(properties).entrySet()) w.write(e.getKey() + "=" + e.getValue() + "\n");
        }
    }

    private long seed(String text) {
        if (text.isBlank()) {
            Path level = root.resolve(properties.getProperty("level-name", "world")).resolve("level.txt");
            if (Files.exists(level)) {
                Properties p = new Properties();
                try (Reader r = Files.newBufferedReader(level, StandardCharsets.UTF_8)) {
                    p.load(r);
                    return Long.parseLong(p.getProperty("seed"));
                } catch (IOException | RuntimeException ignored) {
                }
            }
            return ThreadLocalRandom.current().nextLong();
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return text.hashCode();
        }
    }

    private World createWorld(String name, World.Environment env, long seed) {
        logger.info("World " + name + ": loading");
        return new StandInWorld(name, env, seed, root.resolve(name));
    }

    @Override public List<World> getWorlds() { return Collections.unmodifiableList(worlds); }

    @Override
    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }

    // ---- facts ----

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "StandIn-1.0 (MC: " + MINECRAFT_VERSION + ")"; }
    @Override public String getBukkitVersion() { return MINECRAFT_VERSION + "-R0.1-SNAPSHOT"; }
    @Override public Logger getLogger() { return logger; }

    @Override
    public int getMaxPlayers() {
        try {
            return Integer.parseInt(properties.getProperty("max-players", "20").trim());
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    @Override public double[] getTPS() { return scheduler.getTps(); }

    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * The type is ignored here, so every type gets the same list, unlike Bukkit, which keeps name
     * bans and IP bans in separate lists.
     */
    @Override public BanList getBanList(BanList.Type type) { return banList; }
    @Override public Advancement getAdvancement(NamespacedKey key) { return StandInAdvancements.get(key); }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags are dropped in this stub, unlike Bukkit, which applies the given flags to the
        // new bar.
        return new StandInBossBar(title, color, style);
    }

    // ---- players ----

    /** A player joins (host command / tests): refused when banned or not whitelisted; logs "<name> came online". */
    public Player join(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        if (banList.isBanned(name)) {
            logger.info(name + " may not join: banned");
            return null;
        }
        if (whitelistOn && !whitelist.containsKey(name.toLowerCase(Locale.ROOT))) {
            logger.info(name + " may not join: not on the whitelist");
            return null;
        }
        Player p = new StandInPlayer(name, worlds.get(0).getSpawnLocation());
        players.add(p);
        logger.info(name + " came online");
        return p;
    }

    /** A player leaves (host command). */
    public void quit(String name) {
        Player p = getPlayerExact(name);
        if (p != null) removePlayer(p);
    }

    /** Takes a player off the server and out of its world (quit, kick). */
    public void removePlayer(Player p) {
        if (!players.remove(p)) return;
        if (p.getWorld() instanceof StandInWorld w && p instanceof StandInEntity e) w.removeEntity(e);
        logger.info(p.getName() + " went offline");
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(players); }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : players) {
            String n = p.getName().toLowerCase(Locale.ROOT);
            if (n.startsWith(prefix) && n.length() - prefix.length() < delta) {
                found = p;
                delta = n.length() - prefix.length();
            }
        }
        return found;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        return p != null ? p : new StandInOfflinePlayer(name);
    }

    /** A player types in chat: a leading "/" runs a command as the player; otherwise fires AsyncPlayerChatEvent and, unless cancelled, delivers "<name> message". */
    public void chat(String playerName, String message) {
        Player p = getPlayerExact(playerName);
        if (p == null) throw new IllegalArgumentException("Player not online: " + playerName);
        if (message.startsWith("/")) {
            logger.info(p.getName() + " runs the command " + message);
            dispatchCommand(p, message.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, message, new LinkedHashSet<>(players));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        String line = "<" + p.getName() + "> " + event.getMessage();
        logger.info(line);
        for (Player r : event.getRecipients()) r.sendMessage(line);
    }

    /** Sets the permission check a permission plug-in provides (null removes it). */
    public void setPermissionHook(BiPredicate<Player, String> hook) { permissionHook = hook; }

    /** Whether the permission plug-in's check (if any) grants the permission; false when none is set. */
    public boolean permissionHookGrants(Player player, String permission) {
        BiPredicate<Player, String> hook = permissionHook;
        return hook != null && hook.test(player, permission);
    }

    // ---- whitelist ----

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        Set<OfflinePlayer> out = new LinkedHashSet<>();
        for (String name : new TreeMap<>(whitelist).values()) out.add(getOfflinePlayer(name));
        return out;
    }

    @Override public void setWhitelist(boolean value) { whitelistOn = value; }

    // ---- messages and commands ----

    @Override
    public int broadcastMessage(String message) {
        List<Player> to = new ArrayList<>(players);
        logger.info(message);
        for (Player p : to) p.sendMessage(message);
        return to.size() + 1;
    }

    /** Runs a console line: host commands (join, quit, chat, stop, help), else a server command as the console. */
    public void runConsoleLine(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return;
        String[] parts = trimmed.split(" +", 3);
        switch (parts[0].toLowerCase(Locale.ROOT)) {
            case "join" -> { if (parts.length > 1) join(parts[1]); else logger.info("Usage: join <name>"); }
            case "quit" -> { if (parts.length > 1) quit(parts[1]); else logger.info("Usage: quit <name>"); }
            case "chat" -> {
                if (parts.length < 3) { logger.info("Usage: chat <name> <message>"); return; }
                try { chat(parts[1], parts[2]); } catch (IllegalArgumentException e) { logger.info(e.getMessage()); }
            }
            case "help" -> {
                logger.info("Host commands: join <name>, quit <name>, chat <name> <message>, stop, help");
                logger.info("Server commands: say <message>, whitelist on|off|add|remove|list, ban <name> [reason], plugins, reload, restart, stop");
                logger.info("Plug-in commands: " + String.join(", ", pluginManager.getCommandLabels()));
            }
            default -> dispatchCommand(console, trimmed);
        }
    }

    /** Runs a command line for a sender on the main thread (waiting for it when called from another thread). */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            return scheduler.callSync(() -> dispatch(sender, commandLine), 60);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Command '" + commandLine + "' failed", e);
            return false;
        }
    }

    /** Tab completion of a partly typed command line: the plug-in's onTabComplete, else matching online player names. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] split = line.split(" ", -1);
        if (split.length < 2) return List.of();
        String[] args = Arrays.copyOfRange(split, 1, split.length);
        StandInCommand command = pluginManager.getCommand(split[0]);
        List<String> result = command == null || !command.plugin.isEnabled() ? null : command.plugin.onTabComplete(sender, command, split[0], args);
        if (result != null) return result;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return players.stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    private boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] split = line.trim().split(" +");
        String label = split[0];
        String[] args = Arrays.copyOfRange(split, 1, split.length);
        String rest = line.trim().length() > label.length() ? line.trim().substring(label.length()).trim() : "";
        StandInCommand command = pluginManager.getCommand(label);
        if (command != null) {
            try {
                command.execute(sender, label, args);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Command '" + label + "' of " + command.plugin.getDescription().getFullName() + " threw an exception", t);
                sender.sendMessage("The command failed; the server log has the details.");
            }
            return true;
        }
        switch (label.toLowerCase(Locale.ROOT)) {
            case "say", "minecraft:say" -> {
                if (rest.isEmpty()) { sender.sendMessage("Usage: /say <message>"); return true; }
                broadcastMessage("[" + (sender instanceof ConsoleCommandSender ? "Server" : sender.getName()) + "] " + rest);
                return true;
            }
            case "whitelist", "minecraft:whitelist" -> { whitelistCommand(sender, args); return true; }
            case "ban", "minecraft:ban" -> {
                if (args.length == 0) { sender.sendMessage("Usage: /ban <name> [reason]"); return true; }
                String reason = rest.substring(args[0].length()).trim();
                banList.addBan(args[0], reason.isEmpty() ? null : reason, null, sender.getName());
                Player p = getPlayerExact(args[0]);
                if (p != null) p.kickPlayer("Banned from this stand-in server.");
                sender.sendMessage("Banned " + args[0] + ": " + (reason.isEmpty() ? "no reason given" : reason));
                return true;
            }
            case "plugins", "pl", "bukkit:plugins", "bukkit:pl" -> {
                List<String> names = Arrays.stream(pluginManager.getPlugins())
                        .map(p -> (p.isEnabled() ? "§a" : "§c") + p.getName() + "§f").sorted(String.CASE_INSENSITIVE_ORDER).toList();
                sender.sendMessage("Plugins (" + names.size() + "): " + String.join(", ", names));
                return true;
            }
            case "reload", "bukkit:reload" -> { reload(); return true; }
            case "stop", "minecraft:stop" -> { shutdown(); return true; }
            case "restart", "spigot:restart" -> {
                logger.info("Restart: this stand-in server has no restart script, so it stops.");
                shutdown();
                return true;
            }
            default -> {
                sender.sendMessage("No such command: " + label + " (type help on the console for the list)");
                return false;
            }
        }
    }

    private void whitelistCommand(CommandSender sender, String[] args) {
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        switch (sub) {
            case "on" -> { whitelistOn = true; sender.sendMessage("Whitelist: on"); }
            case "off" -> { whitelistOn = false; sender.sendMessage("Whitelist: off"); }
            case "list" -> {
                Collection<String> names = new TreeMap<>(whitelist).values();
                sender.sendMessage(names.isEmpty() ? "Whitelist: empty"
                        : "Whitelist (" + names.size() + "): " + String.join(", ", names));
            }
            case "add", "remove" -> {
                if (args.length < 2) { sender.sendMessage("Usage: /whitelist " + sub + " <name>"); return; }
                String key = args[1].toLowerCase(Locale.ROOT);
                boolean changed = sub.equals("add") ? whitelist.putIfAbsent(key, args[1]) == null : whitelist.remove(key) != null;
                if (!changed) sender.sendMessage("Whitelist: " + args[1] + (sub.equals("add") ? " is on it already" : " is not on it"));
                else sender.sendMessage("Whitelist: " + (sub.equals("add") ? "added " : "removed ") + args[1]);
            }
            default -> sender.sendMessage("Usage: /whitelist on|off|list|add <name>|remove <name>");
        }
    }

    // ---- plug-ins ----

    /** Loads the stand-in plug-ins: every descriptor standin-plugins/<Name>.yml on the classpath whose name passes. */
    public void loadStandInPlugins(Predicate<String> which) {
        ClassLoader loader = StandInServer.class.getClassLoader();
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try {
            Enumeration<URL> dirs = loader.getResources("standin-plugins");
            while (dirs.hasMoreElements()) names.addAll(descriptorNames(dirs.nextElement()));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot list the stand-in plug-ins", e);
        }
        for (String name : names) {
            if (!which.test(name)) continue;
            String prefix = "standin-plugins/" + name + "/";
            try (InputStream in = loader.getResourceAsStream("standin-plugins/" + name + ".yml")) {
                pluginManager.loadPlugin(in, loader, res -> loader.getResource(prefix + res));
            } catch (IOException | RuntimeException e) {
                logger.log(Level.SEVERE, "Could not load stand-in plug-in " + name, e);
            }
        }
    }

    private static List<String> descriptorNames(URL dir) throws IOException {
        List<String> names = new ArrayList<>();
        if (dir.getProtocol().equals("file")) {
            try (var files = Files.list(Path.of(java.net.URI.create(dir.toString())))) {
                files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".yml")).forEach(n -> names.add(n.substring(0, n.length() - 4)));
            }
        } else if (dir.getProtocol().equals("jar")) {
            JarURLConnection c = (JarURLConnection) dir.openConnection();
            c.setUseCaches(false);
            try (JarFile jar = c.getJarFile()) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String n = e.nextElement().getName();
                    if (n.startsWith("standin-plugins/") && n.endsWith(".yml") && n.indexOf('/', 16) < 0) names.add(n.substring(16, n.length() - 4));
                }
            }
        }
        return names;
    }

    /** Loads a plug-in jar (with a plugin.yml) into its own class loader. */
    public Plugin loadPlugin(java.io.File jar) { return pluginManager.loadPlugin(jar); }

    /** Loads a plug-in whose classes and resources (e.g. config.yml) come from the given class loader. */
    public Plugin loadPlugin(InputStream pluginYml, ClassLoader loader) {
        return pluginManager.loadPlugin(pluginYml, loader, loader::getResource);
    }

    /** Enables every loaded plug-in in dependency order. */
    public void enablePlugins() { pluginManager.enablePlugins(); }

    /** Disables all plug-ins and enables them again from fresh instances, re-reading their configs. */
    @Override
    public void reload() {
        logger.info("Reload: disabling and enabling the plug-ins");
        pluginManager.reloadPlugins();
        logger.info("Reload: done");
    }

    // ---- stopping ----

    /** Stops the server: the main thread finishes its current task, disables the plug-ins, saves the worlds and ends. */
    @Override
    public void shutdown() {
        if (stopping) return;
        stopping = true;
        logger.info("Stopping the stand-in server");
        scheduler.stop();
        if (!scheduler.isMainThread() && stopped.getCount() > 0) finishShutdown();
    }

    private synchronized void finishShutdown() {
        if (stopped.getCount() == 0) return;
        pluginManager.disablePlugins();
        for (Player p : List.copyOf(players)) removePlayer(p);
        for (World w : worlds) if (w instanceof StandInWorld sw) sw.save();
        scheduler.shutdownPool();
        logger.info("Server stopped");
        Logger.getLogger("").removeHandler(logHandler);
        logHandler.close();
        stopped.countDown();
    }

    /** Waits until the server has stopped. */
    public void awaitShutdown() throws InterruptedException { stopped.await(); }

    public boolean isStopped() { return stopped.getCount() == 0; }
}
