// Stand-in of Skript's ch.njol.skript.variables.Variables for AlvoVio's tests and start, not the real plug-in: global variables in memory, saved to variables.csv.
package ch.njol.skript.variables;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.event.Event;

import ch.njol.util.Pair;

/**
 * variables.csv holds one variable a line: name, value, type (string, long, double or boolean),
 * CSV-quoted where needed, after '#' comment lines. It is rewritten after every change.
 */
public final class Variables {

    public static boolean caseInsensitiveVariables = true;

    private record Entry(String name, Object value) {}

    private static final Map<String, Entry> variables = new ConcurrentHashMap<>();
    private static File file;

    private Variables() {}

    private static String key(String name) { return caseInsensitiveVariables ? name.toLowerCase(Locale.ROOT) : name; }

    /** Local variables need an event, so only global ones are read here. */
    public static Object getVariable(String name, Event event, boolean local) {
        Entry e = variables.get(key(name));
        return e == null ? null : e.value();
    }

    /** A null value deletes the variable. Local variables need an event, so {@code local} is not used here. */
    public static void setVariable(String name, Object value, Event event, boolean local) {
        if (value == null) variables.remove(key(name));
        else variables.put(key(name), new Entry(name, value));
        save();
    }

    public static void deleteVariable(String name, Event event, boolean local) { setVariable(name, null, event, local); }

    public static int numVariables() { return variables.size(); }

    /** The direct elements of the list {@code name} ("list::*"), as (index, value), sorted by index. */
    public static Iterator<Pair<String, Object>> getVariableIterator(String name, boolean local, Event event) {
        String prefix = key(name.endsWith("*") ? name.substring(0, name.length() - 1) : name);
        List<Pair<String, Object>> out = new ArrayList<>();
        variables.forEach((k, e) -> {
            if (k.startsWith(prefix) && !k.substring(prefix.length()).contains("::"))
                out.add(new Pair<>(e.name().substring(prefix.length()), e.value()));
        });
        out.sort(Comparator.comparing(Pair::getFirst));
        return out.iterator();
    }

    /** Called by Skript when it enables: reads the given file (if present) as the variable store. */
    public static synchronized void load(File csv, Logger log) {
        variables.clear();
        file = csv;
        if (!csv.exists()) return;
        try {
            for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                List<String> f = fields(line);
                if (f.size() < 2) continue;
                String type = f.size() > 2 ? f.get(2) : "string";
                Object value = switch (type) {
                    case "long" -> Long.parseLong(f.get(1));
                    case "double" -> Double.parseDouble(f.get(1));
                    case "boolean" -> Boolean.parseBoolean(f.get(1));
                    default -> f.get(1);
                };
                variables.put(key(f.get(0)), new Entry(f.get(0), value));
            }
            log.info("Loaded " + variables.size() + " variables from " + csv.getName());
        } catch (IOException | RuntimeException e) {
            log.severe("Could not read " + csv + ": " + e);
        }
    }

    private static synchronized void save() {
        if (file == null) return;
        StringBuilder sb = new StringBuilder("# Variables of the Skript stand-in, one a line: name, value, type\n\n");
        variables.values().stream().sorted(Comparator.comparing(Entry::name)).forEach(e -> {
            String type = e.value() instanceof Long || e.value() instanceof Integer ? "long"
                    : e.value() instanceof Number ? "double" : e.value() instanceof Boolean ? "boolean" : "string";
            sb.append(quote(e.name())).append(',').append(quote(e.value().toString())).append(',').append(type).append('\n');
        });
        try {
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            Files.writeString(tmp.toPath(), sb, StandardCharsets.UTF_8);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Logger.getLogger("Skript").severe("Could not save " + file + ": " + e);
        }
    }

    private static String quote(String s) {
        return s.matches(".*[,\"\\r\\n].*") || !s.equals(s.trim()) ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    private static List<String> fields(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
            else if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) { out.add(cur.toString()); cur.setLength(0); }
            else cur.append(c);
        }
        out.add(cur.toString());
        return out;
    }
}
