// Stand-in of Skript's ch.njol.skript.lang.function.Functions for AlvoVio's tests and start, not the real plug-in: the functions of the loaded scripts, run line by line.
package ch.njol.skript.lang.function;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

import ch.njol.skript.variables.Variables;

/**
 * A function body may use these effects (anything else is reported when the script loads and
 * skipped when it runs): {@code broadcast <expr>}, {@code send <expr> to console},
 * {@code set {var} to <expr>}, {@code delete {var}} / {@code clear {var}}, {@code return <expr>}.
 * An expression is a quoted text with %expr% parts, a {variable} ({_name} for a parameter or
 * local), a number, true/false, or else the bare words as text.
 */
public final class Functions {

    private static final Map<String, Signature> globals = new ConcurrentHashMap<>();
    private static final Pattern BROADCAST = Pattern.compile("(?i)broadcast\\s+(.+)");
    private static final Pattern SEND_CONSOLE = Pattern.compile("(?i)send\\s+(.+?)\\s+to\\s+(?:the\\s+)?console");
    private static final Pattern SET = Pattern.compile("(?i)set\\s+(\\{.+})\\s+to\\s+(.+)");
    private static final Pattern DELETE = Pattern.compile("(?i)(?:delete|clear|reset)\\s+(\\{.+})");
    private static final Pattern RETURN = Pattern.compile("(?i)return\\s+(.+)");
    private static final Pattern[] EFFECTS = {BROADCAST, SEND_CONSOLE, SET, DELETE, RETURN};

    private Functions() {}

    public static Signature getGlobalSignature(String name) { return globals.get(name); }

    /** Registers the function; false if a function of that name is already loaded. */
    public static boolean registerSignature(Signature sig) { return globals.putIfAbsent(sig.name, sig) == null; }

    public static void unregisterFunction(Signature sig) { globals.remove(sig.name, sig); }

    public static boolean understands(String line) {
        for (Pattern p : EFFECTS) if (p.matcher(line).matches()) return true;
        return false;
    }

    /** Runs a global function with the given arguments (text is converted to the parameter's type); returns its return value or null. */
    public static Object callFunction(String name, Object[] args) {
        Signature sig = globals.get(name);
        if (sig == null) throw new IllegalArgumentException("No function named " + name);
        Map<String, Object> locals = new HashMap<>();
        for (int i = 0; i < sig.parameters.length; i++) {
            Parameter p = sig.parameters[i];
            Object v = i < args.length ? args[i] : (p.def != null ? eval(p.def, locals) : null);
            locals.put("_" + p.name.toLowerCase(Locale.ROOT), convert(v, p.type));
        }
        for (String line : sig.body) {
            Matcher m;
            if ((m = BROADCAST.matcher(line)).matches()) Bukkit.broadcastMessage(text(eval(m.group(1), locals)));
            else if ((m = SEND_CONSOLE.matcher(line)).matches()) Bukkit.getConsoleSender().sendMessage(text(eval(m.group(1), locals)));
            else if ((m = SET.matcher(line)).matches()) assign(m.group(1), eval(m.group(2), locals), locals);
            else if ((m = DELETE.matcher(line)).matches()) assign(m.group(1), null, locals);
            else if ((m = RETURN.matcher(line)).matches()) return eval(m.group(1), locals);
        }
        return null;
    }

    private static Object convert(Object v, String type) {
        if (!(v instanceof String s)) return v;
        String t = type.toLowerCase(Locale.ROOT);
        if (t.startsWith("number") || t.startsWith("integer")) {
            Object n = number(s.trim());
            return n != null ? n : s;
        }
        if (t.startsWith("boolean")) return Boolean.parseBoolean(s.trim());
        return s;
    }

    private static void assign(String var, Object value, Map<String, Object> locals) {
        String name = interpolate(var.substring(1, var.length() - 1), locals);
        if (name.startsWith("_")) {
            if (value == null) locals.remove(name.toLowerCase(Locale.ROOT));
            else locals.put(name.toLowerCase(Locale.ROOT), value);
        } else {
            Variables.setVariable(name, value, null, false);
        }
    }

    private static Object eval(String expr, Map<String, Object> locals) {
        String e = expr.trim();
        if (e.length() >= 2 && e.startsWith("\"") && e.endsWith("\"")) return interpolate(e.substring(1, e.length() - 1), locals);
        if (e.length() >= 2 && e.startsWith("{") && e.endsWith("}")) {
            String name = interpolate(e.substring(1, e.length() - 1), locals);
            return name.startsWith("_") ? locals.get(name.toLowerCase(Locale.ROOT)) : Variables.getVariable(name, null, false);
        }
        if (e.equalsIgnoreCase("true") || e.equalsIgnoreCase("false")) return Boolean.parseBoolean(e);
        Object n = number(e);
        return n != null ? n : e;
    }

    private static Object number(String s) {
        try {
            return s.matches("-?\\d+") ? (Object) Long.parseLong(s) : (s.matches("-?\\d*\\.\\d+") ? Double.parseDouble(s) : null);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Replaces each %expr% (braces may nest %...%) by its value; "%%" gives "%" and a doubled quote one quote. */
    private static String interpolate(String s, Map<String, Object> locals) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' && i + 1 < s.length() && s.charAt(i + 1) == '"') { out.append('"'); i++; continue; }
            if (c != '%') { out.append(c); continue; }
            if (i + 1 < s.length() && s.charAt(i + 1) == '%') { out.append('%'); i++; continue; }
            int depth = 0, j = i + 1;
            while (j < s.length() && (s.charAt(j) != '%' || depth > 0)) {
                if (s.charAt(j) == '{') depth++;
                else if (s.charAt(j) == '}') depth--;
                j++;
            }
            out.append(text(eval(s.substring(i + 1, j), locals)));
            i = j;
        }
        return out.toString();
    }

    private static String text(Object v) {
        if (v == null) return "(unset)";
        if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return Long.toString(d.longValue());
        return v.toString();
    }
}
