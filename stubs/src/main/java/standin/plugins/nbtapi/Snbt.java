// Stand-in of NBT-API's text form for AlvoVio's tests and start, not the real plug-in: parses and writes SNBT (JSON is a subset), merges compounds.
package standin.plugins.nbtapi;

import de.tr7zw.nbtapi.NbtApiException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Compounds are LinkedHashMap, lists List, typed arrays byte[]/int[]/long[]; numbers keep their NBT type (true/false are bytes). */
public final class Snbt {
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z0-9._+-]+");
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern DEC = Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:[eE][-+]?[0-9]+)?");
    private final String s;
    private int i;

    private Snbt(String s) { this.s = s; }

    /** The text must be one compound, e.g. {CustomModelData:5,"tag":{a:"b"}}. */
    public static Map<String, Object> parseCompound(String text) {
        if (text == null) throw new NbtApiException("No SNBT text given");
        Snbt p = new Snbt(text);
        p.ws();
        if (p.peek() != '{') throw p.error("Expected '{'");
        Map<String, Object> m = p.compound();
        p.ws();
        if (p.i < text.length()) throw p.error("Trailing data");
        return m;
    }

    private NbtApiException error(String what) {
        return new NbtApiException(what + " at position " + i + ": " + s.substring(Math.max(0, i - 10), Math.min(s.length(), i + 10)));
    }

    private char peek() { return i < s.length() ? s.charAt(i) : '\0'; }
    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    private void expect(char c) { ws(); if (peek() != c) throw error("Expected '" + c + "'"); i++; }

    private Object value() {
        ws();
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return quoted();
        return literal(plain());
    }

    private Map<String, Object> compound() {
        expect('{');
        Map<String, Object> m = new LinkedHashMap<>();
        ws();
        if (peek() == '}') { i++; return m; }
        while (true) {
            ws();
            String key = peek() == '"' || peek() == '\'' ? quoted() : plain();
            expect(':');
            m.put(key, value());
            ws();
            if (peek() == ',') { i++; continue; }
            expect('}');
            return m;
        }
    }

    private Object list() {
        expect('[');
        ws();
        if (i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0) return typedArray();
        List<Object> l = new ArrayList<>();
        if (peek() == ']') { i++; return l; }
        while (true) {
            l.add(value());
            ws();
            if (peek() == ',') { i++; continue; }
            expect(']');
            return l;
        }
    }

    private Object typedArray() {
        char type = s.charAt(i);
        i += 2;
        List<Long> vals = new ArrayList<>();
        ws();
        if (peek() != ']') {
            while (true) {
                ws();
                String t = plain().replaceAll("[bBlL]$", "");
                try { vals.add(Long.parseLong(t)); } catch (NumberFormatException e) { throw error("Bad number in array"); }
                ws();
                if (peek() == ',') { i++; continue; }
                break;
            }
        }
        expect(']');
        int n = vals.size();
        // Values are narrowed with no range check, so 300 in a [B; array is stored as 44, whereas
        // Minecraft's SNBT reader rejects an array element that does not fit the array's type.
        if (type == 'B') { byte[] a = new byte[n]; for (int k = 0; k < n; k++) a[k] = vals.get(k).byteValue(); return a; }
        if (type == 'I') { int[] a = new int[n]; for (int k = 0; k < n; k++) a[k] = vals.get(k).intValue(); return a; }
        long[] a = new long[n];
        for (int k = 0; k < n; k++) a[k] = vals.get(k);
        return a;
    }

    private String quoted() {
        char q = s.charAt(i++);
        StringBuilder b = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == q) return b.toString();
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        if (i + 4 > s.length()) throw error("Bad escape");
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> b.append(e);
                }
            } else {
                b.append(c);
            }
        }
        throw error("Unterminated string");
    }

    private String plain() {
        int start = i;
        while (i < s.length() && plainChar(s.charAt(i))) i++;
        if (start == i) throw error("Expected a value");
        return s.substring(start, i);
    }

    private static boolean plainChar(char c) {
        return c < 128 && (Character.isLetterOrDigit(c) || "._+-".indexOf(c) >= 0);
    }

    private static Object literal(String t) {
        if (t.equalsIgnoreCase("true")) return (byte) 1;
        if (t.equalsIgnoreCase("false")) return (byte) 0;
        try {
            char last = Character.toLowerCase(t.charAt(t.length() - 1));
            String body = t.substring(0, t.length() - 1);
            if (INT.matcher(body).matches()) {
                switch (last) {
                    case 'b': return Byte.parseByte(body);
                    case 's': return Short.parseShort(body);
                    case 'l': return Long.parseLong(body);
                    default: break;
                }
            }
            if (DEC.matcher(body).matches()) {
                if (last == 'f') return Float.parseFloat(body);
                if (last == 'd') return Double.parseDouble(body);
            }
            if (INT.matcher(t).matches()) return Integer.parseInt(t);
            if (DEC.matcher(t).matches()) return Double.parseDouble(t);
        } catch (NumberFormatException outOfRange) {
            // like vanilla: a number that does not fit its type is read as a string
        }
        return t;
    }

    /** Deep merge: compounds merge key by key, any other value replaces the old one. */
    @SuppressWarnings("unchecked")
    public static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> src && into.get(e.getKey()) instanceof Map<?, ?> dst) {
                Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) dst);
                merge(copy, (Map<String, Object>) src);
                into.put(e.getKey(), copy);
            } else {
                into.put(e.getKey(), copy(e.getValue()));
            }
        }
    }

    /** A deep copy, so a stored compound never shares a nested compound or list with another one. */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> c = new LinkedHashMap<>();
            m.forEach((k, x) -> c.put((String) k, copy(x)));
            return (T) c;
        }
        if (v instanceof List<?> l) {
            List<Object> c = new ArrayList<>();
            for (Object x : l) c.add(copy(x));
            return (T) c;
        }
        if (v instanceof byte[] a) return (T) a.clone();
        if (v instanceof int[] a) return (T) a.clone();
        if (v instanceof long[] a) return (T) a.clone();
        return v;
    }

    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map<?, ?> m) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) b.append(',');
                first = false;
                String k = String.valueOf(e.getKey());
                if (PLAIN.matcher(k).matches()) b.append(k); else quote(b, k);
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List<?> l) {
            b.append('[');
            for (int k = 0; k < l.size(); k++) { if (k > 0) b.append(','); write(b, l.get(k)); }
            b.append(']');
        } else if (v instanceof byte[] a) {
            b.append("[B;");
            for (int k = 0; k < a.length; k++) b.append(k > 0 ? "," : "").append(a[k]).append('B');
            b.append(']');
        } else if (v instanceof int[] a) {
            b.append("[I;");
            for (int k = 0; k < a.length; k++) b.append(k > 0 ? "," : "").append(a[k]);
            b.append(']');
        } else if (v instanceof long[] a) {
            b.append("[L;");
            for (int k = 0; k < a.length; k++) b.append(k > 0 ? "," : "").append(a[k]).append('L');
            b.append(']');
        } else if (v instanceof Byte x) b.append(x).append('b');
        else if (v instanceof Short x) b.append(x).append('s');
        else if (v instanceof Long x) b.append(x).append('L');
        else if (v instanceof Float x) b.append(x).append('f');
        else if (v instanceof Double x) b.append(x).append('d');
        else if (v instanceof Integer x) b.append(x);
        else quote(b, String.valueOf(v));
    }

    private static void quote(StringBuilder b, String t) {
        b.append('"').append(t.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }
}
