// Stand-in of the WorldGuard API type FlagContext for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.protection.flags;

public final class FlagContext {
    private final String input;

    private FlagContext(String input) { this.input = input; }

    public static FlagContextBuilder create() { return new FlagContextBuilder(); }

    public String getUserInput() { return input; }

    public static final class FlagContextBuilder {
        private String input = "";

        public FlagContextBuilder setInput(String input) { this.input = input; return this; }

        public FlagContext build() { return new FlagContext(input); }
    }
}
