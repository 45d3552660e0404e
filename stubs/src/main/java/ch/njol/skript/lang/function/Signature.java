// Stand-in of Skript's ch.njol.skript.lang.function.Signature for AlvoVio's tests and start, not the real plug-in: a function read from a loaded script.
package ch.njol.skript.lang.function;

import java.util.List;

public class Signature {
    final String name;
    final Parameter[] parameters;
    final String returnType;
    /** The body's trimmed lines. */
    final List<String> body;

    public Signature(String name, String parameters, String returnType, List<String> body) {
        this.name = name;
        this.parameters = parseParameters(parameters);
        this.returnType = returnType;
        this.body = body;
    }

    private static Parameter[] parseParameters(String text) {
        if (text.isBlank()) return new Parameter[0];
        String[] parts = text.split(",");
        Parameter[] out = new Parameter[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            int colon = p.indexOf(':'), eq = p.indexOf('=');
            String name = (colon < 0 ? p : p.substring(0, colon)).trim();
            String type = colon < 0 ? "object" : (eq < 0 ? p.substring(colon + 1) : p.substring(colon + 1, eq)).trim();
            out[i] = new Parameter(name, type, eq < 0 ? null : p.substring(eq + 1).trim());
        }
        return out;
    }

    public String getName() { return name; }

    public Parameter[] getParameters() { return parameters.clone(); }

    public String getReturnType() { return returnType; }

    /** Only global functions ("function name(...)") are loaded by this stand-in. */
    public boolean isLocal() { return false; }
}
