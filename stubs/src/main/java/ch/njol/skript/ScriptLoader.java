// Stand-in of Skript's ch.njol.skript.ScriptLoader for AlvoVio's tests and start, not the real plug-in: loads the .sk files' functions.
package ch.njol.skript;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import ch.njol.skript.lang.function.Functions;
import ch.njol.skript.lang.function.Signature;

/**
 * A script is loaded when its file name and folders do not start with '-' (Skript's mark for a
 * disabled script). Of a script, only its top-level "function name(params) :: type:" sections are
 * kept; other sections (events, commands, options) are not run by this stand-in.
 */
public final class ScriptLoader {

    private static final Pattern FUNCTION = Pattern.compile("function\\s+(\\w+)\\s*\\((.*)\\)\\s*(?:::\\s*(.+?))?\\s*:");
    private static final Map<File, List<Signature>> loaded = new ConcurrentHashMap<>();

    private ScriptLoader() {}

    public static boolean isScriptLoaded(File script) { return loaded.containsKey(canonical(script)); }

    static int loadedCount() { return loaded.size(); }

    private static File canonical(File f) {
        try { return f.getCanonicalFile(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Unloads every script, then loads every enabled script under the folder. Returns the problems found. */
    static List<String> reloadAll(File folder) {
        unloadAll();
        List<String> problems = new ArrayList<>();
        Path root = folder.toPath();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : files.filter(Files::isRegularFile).filter(p -> p.getFileName().toString().endsWith(".sk")).sorted().toList()) {
                boolean disabled = false;
                for (Path part : root.relativize(p)) disabled |= part.toString().startsWith("-");
                if (!disabled) problems.addAll(load(p.toFile()));
            }
        } catch (IOException e) {
            problems.add("Could not read " + folder + ": " + e.getMessage());
        }
        return problems;
    }

    /** (Re)loads one script and registers its functions. Returns the problems found. */
    static List<String> load(File script) {
        unload(script);
        List<String> problems = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(script.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            problems.add("Could not read " + script.getName() + ": " + e.getMessage());
            return problems;
        }
        List<Signature> functions = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = code(lines.get(i));
            if (line.isBlank() || Character.isWhitespace(line.charAt(0))) continue;
            Matcher m = FUNCTION.matcher(line.trim());
            if (!m.matches()) continue;
            int header = i + 1;
            List<String> body = new ArrayList<>();
            while (i + 1 < lines.size() && (code(lines.get(i + 1)).isBlank() || Character.isWhitespace(lines.get(i + 1).charAt(0)))) {
                String b = code(lines.get(++i)).trim();
                if (b.isEmpty()) continue;
                if (!Functions.understands(b)) problems.add("The stand-in does not run '" + b + "' (" + script.getName() + ", line " + (i + 1) + ")");
                body.add(b);
            }
            Signature sig = new Signature(m.group(1), m.group(2), m.group(3), body);
            if (Functions.registerSignature(sig)) functions.add(sig);
            else problems.add("Function " + m.group(1) + " is defined twice (" + script.getName() + ", line " + header + ")");
        }
        loaded.put(canonical(script), functions);
        return problems;
    }

    static void unloadAll() {
        for (File f : List.copyOf(loaded.keySet())) unload(f);
    }

    static void unload(File script) {
        List<Signature> functions = loaded.remove(canonical(script));
        if (functions != null) functions.forEach(Functions::unregisterFunction);
    }

    /** The line without its comment: '#' starts one, '##' stands for a '#'. */
    private static String code(String line) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c != '#') sb.append(c);
            else if (i + 1 < line.length() && line.charAt(i + 1) == '#') { sb.append('#'); i++; }
            else break;
        }
        return sb.toString();
    }
}
