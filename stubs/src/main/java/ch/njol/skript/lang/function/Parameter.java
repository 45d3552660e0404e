// Stand-in of Skript's ch.njol.skript.lang.function.Parameter for AlvoVio's tests and start, not the real plug-in: "name: type [= default]".
package ch.njol.skript.lang.function;

public class Parameter {
    final String name;
    final String type;
    final String def;

    Parameter(String name, String type, String def) { this.name = name; this.type = type; this.def = def; }

    @Override
    public String toString() { return name + ": " + type + (def != null ? " = " + def : ""); }
}
