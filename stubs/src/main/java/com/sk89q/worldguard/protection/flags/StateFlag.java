// Stand-in of the WorldGuard API type StateFlag for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.protection.flags;

import java.util.Locale;

public class StateFlag extends Flag<StateFlag.State> {
    public enum State { ALLOW, DENY }

    /**
     * Unlike WorldGuard's StateFlag, which also takes a default state as a boolean, this stub
     * takes only a name.
     */
    public StateFlag(String name) { super(name); }

    @Override
    public State parseInput(FlagContext context) throws InvalidFlagFormat {
        String in = context.getUserInput().trim();
        if (in.equalsIgnoreCase("allow")) return State.ALLOW;
        if (in.equalsIgnoreCase("deny")) return State.DENY;
        if (in.equalsIgnoreCase("none")) return null;
        throw new InvalidFlagFormat("A state flag takes allow, deny or none, not '" + in + "'");
    }

    @Override
    public State unmarshal(Object o) {
        if (o == null) return null;
        try { return State.valueOf(o.toString().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return null; }
    }

    @Override
    public Object marshal(State value) { return value.name(); }
}
