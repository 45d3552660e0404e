// Stand-in server part (not the real server): the plugin manager. Loads plug-ins from plugin.yml descriptors
// (stand-in plug-ins on the classpath, jars in plugins/), enables them in dependency order, keeps the command map
// built from their plugin.yml commands, and fires events to @EventHandler methods by priority.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps loaded plug-ins in a list whose order is the enable order, and a lower-case command map
 * with plain and plugin:-prefixed labels, where the first plug-in to claim a plain label keeps it.
 * It also keeps a flat list of event handlers. enablePlugins drops plug-ins with unloaded hard
 * dependencies, then repeatedly enables the first plug-in by name that waits on no pending one.
 * Each plug-in's Source is kept so that reloadPlugins can build fresh instances.
 */
public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Logger logger;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<JavaPlugin, Source> sources = new ConcurrentHashMap<>();
    private final Map<String, StandInCommand> commands = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** How a plug-in was loaded, so reload() can load it again. */
    private record Source(byte[] descriptor, ClassLoader loader, Function<String, URL> resources, File jar) {}

    private record Handler(Listener listener, Plugin plugin, Method method, Class<?> eventType, EventHandler annotation) {}

    StandInPluginManager(StandInServer server) {
        this.server = server;
        this.logger = server.getLogger();
    }

    // ---- loading ----

    /** Loads a plug-in from a jar holding a plugin.yml, with its own class loader under the server's. */
    public Plugin loadPlugin(File jar) {
        try (JarFile jf = new JarFile(jar)) {
            var entry = jf.getJarEntry("plugin.yml");
            if (entry == null) throw new IOException("No plugin.yml in the jar");
            byte[] descriptor;
            try (InputStream in = jf.getInputStream(entry)) { descriptor = in.readAllBytes(); }
            // The jar's loader has only the server's loader as parent, so a jar plug-in cannot see
            // another jar plug-in's classes, unlike Bukkit, whose plug-in class loaders also look
            // up the classes of other loaded plug-ins.
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            return load(new Source(descriptor, loader, loader::findResource, jar));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load the plug-in jar " + jar, e);
            return null;
        }
    }

    /** Loads a plug-in whose classes and resources come from the given class loader. */
    public Plugin loadPlugin(InputStream pluginYml, ClassLoader loader, Function<String, URL> resources) {
        try {
            return load(new Source(pluginYml.readAllBytes(), loader, resources, null));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read plugin.yml", e);
        }
    }

    private Plugin load(Source source) {
        PluginDescriptionFile description = new PluginDescriptionFile(new ByteArrayInputStream(source.descriptor));
        if (getPlugin(description.getName()) != null) {
            logger.severe("A plug-in named " + description.getName() + " is loaded already; the second one is skipped");
            return null;
        }
        JavaPlugin plugin;
        try {
            plugin = Class.forName(description.getMain(), true, source.loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Could not load plugin " + description.getName(), e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Could not load plugin " + description.getName() + " (main class " + description.getMain() + ")", e);
        }
        plugin.init(description, server.getRoot().resolve("plugins").resolve(description.getName()).toFile(), source.resources);
        sources.put(plugin, source);
        plugins.add(plugin);
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) registerCommand(plugin, e.getKey(), e.getValue());
        logger.info("[" + description.getName() + "] Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "onLoad of " + description.getName() + " threw an exception", t);
        }
        return plugin;
    }

    private void registerCommand(Plugin plugin, String name, Map<String, Object> props) {
        List<String> aliases = new ArrayList<>();
        Object a = props.get("aliases");
        if (a instanceof List<?> l) l.forEach(x -> aliases.add(String.valueOf(x)));
        else if (a != null) aliases.add(a.toString());
        Object usage = props.get("usage");
        StandInCommand command = new StandInCommand(name, plugin, aliases, usage == null ? null : usage.toString());
        String prefix = plugin.getName().toLowerCase() + ":";
        commands.putIfAbsent(name.toLowerCase(), command);
        commands.put(prefix + name.toLowerCase(), command);
        for (String alias : aliases) {
            commands.putIfAbsent(alias.toLowerCase(), command);
            commands.put(prefix + alias.toLowerCase(), command);
        }
    }

    StandInCommand getCommand(String label) {
        StandInCommand command = commands.get(label.toLowerCase());
        return command != null && plugins.contains((JavaPlugin) command.plugin) ? command : null;
    }

    /** Labels of all plug-in commands (without the plugin: prefix). */
    Set<String> getCommandLabels() {
        Set<String> labels = new java.util.TreeSet<>();
        commands.forEach((label, c) -> { if (!label.contains(":") && plugins.contains((JavaPlugin) c.plugin)) labels.add(label); });
        return labels;
    }

    // ---- enabling ----

    /** Enables every loaded, not yet enabled plug-in: dependencies first (depend, softdepend, loadbefore), else by name. */
    public void enablePlugins() {
        List<JavaPlugin> pending = new ArrayList<>(plugins.stream().filter(p -> !p.isEnabled()).toList());
        pending.sort(Comparator.comparing(Plugin::getName, String.CASE_INSENSITIVE_ORDER));
        for (JavaPlugin p : List.copyOf(pending)) {
            List<String> missing = p.getDescription().getDepend().stream().filter(d -> getPlugin(d) == null).toList();
            if (!missing.isEmpty()) {
                logger.severe(p.getName() + " is not enabled: it needs " + missing + ", which are not loaded.");
                remove(p);
                pending.remove(p);
            }
        }
        while (!pending.isEmpty()) {
            JavaPlugin next = pending.stream().filter(p -> waitsFor(p, pending).isEmpty()).findFirst().orElse(pending.get(0));
            pending.remove(next);
            plugins.remove(next);
            plugins.add(next);
            enablePlugin(next);
        }
    }

    private Set<String> waitsFor(JavaPlugin p, List<JavaPlugin> pending) {
        Set<String> names = new LinkedHashSet<>(p.getDescription().getDepend());
        names.addAll(p.getDescription().getSoftDepend());
        for (JavaPlugin other : pending) {
            if (other != p && other.getDescription().getLoadBefore().stream().anyMatch(n -> n.equals(p.getName()))) names.add(other.getName());
        }
        names.removeIf(n -> pending.stream().noneMatch(o -> o != p && o.getName().equals(n)));
        return names;
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        logger.info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Enabling " + plugin.getDescription().getFullName() + " failed", t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            logger.info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Disabling " + plugin.getDescription().getFullName() + " failed", t);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    /** Disables every plug-in, last enabled first. */
    void disablePlugins() {
        List<JavaPlugin> all = new ArrayList<>(plugins);
        java.util.Collections.reverse(all);
        for (JavaPlugin p : all) disablePlugin(p);
    }

    private void remove(JavaPlugin p) {
        plugins.remove(p);
        sources.remove(p);
        commands.values().removeIf(c -> c.plugin == p);
    }

    /** Disables all plug-ins, loads them again from where they came from (fresh instances, configs re-read), enables them. */
    void reloadPlugins() {
        disablePlugins();
        List<Source> again = plugins.stream().map(sources::get).toList();
        for (JavaPlugin p : List.copyOf(plugins)) remove(p);
        for (Source s : again) {
            try {
                if (s.jar != null) loadPlugin(s.jar);
                else load(s);
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Could not reload a plugin", e);
            }
        }
        enablePlugins();
    }

    // ---- lookup ----

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    @Override
    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is not enabled, so it cannot register " + listener);
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(listener, plugin, m, m.getParameterTypes()[0], eh));
        }
    }

    /** Removes every handler of the listener (HandlerList.unregisterAll). */
    public void unregisterEvents(Listener listener) {
        handlers.removeIf(h -> h.listener == listener);
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        // Any handler whose parameter type is a supertype of the event runs, with no HandlerList
        // lookup. Bukkit instead rejects, at registration, an event class with no getHandlerList
        // method in it or its superclasses, so a PlayerEvent handler, for example, works here but
        // fails there.
        for (Handler h : handlers) if (h.eventType.isInstance(event)) matching.add(h);
        matching.sort(Comparator.comparing(h -> h.annotation.priority()));
        for (Handler h : matching) {
            if (!h.plugin.isEnabled()) continue;
            if (h.annotation.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "A listener of " + h.plugin.getDescription().getFullName() + " failed on " + event.getEventName(), e.getCause());
            } catch (IllegalAccessException e) {
                logger.log(Level.SEVERE, "A listener of " + h.plugin.getDescription().getFullName() + " failed on " + event.getEventName(), e);
            }
        }
    }
}
