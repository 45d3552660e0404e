// Stand-in of the WorldGuard API type Flag for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.protection.flags;

public abstract class Flag<T> {
    private final String name;

    protected Flag(String name) { this.name = name; }

    public final String getName() { return name; }

    /** Turns what a user typed into the flag's value. */
    public abstract T parseInput(FlagContext context) throws InvalidFlagFormat;

    /** Reads a value back from its stored (YAML) form; null if it does not fit. */
    public abstract T unmarshal(Object o);

    public abstract Object marshal(T value);

    @Override
    public String toString() { return getClass().getSimpleName() + "{name='" + name + "'}"; }
}
