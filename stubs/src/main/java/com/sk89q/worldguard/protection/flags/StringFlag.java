// Stand-in of the WorldGuard API type StringFlag for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.protection.flags;

public class StringFlag extends Flag<String> {
    public StringFlag(String name) { super(name); }

    /** The text as typed; a literal "\n" becomes a line break. */
    @Override
    public String parseInput(FlagContext context) {
        return context.getUserInput().replace("\\n", "\n");
    }

    @Override
    public String unmarshal(Object o) { return o == null ? null : o.toString(); }

    @Override
    public Object marshal(String value) { return value; }
}
