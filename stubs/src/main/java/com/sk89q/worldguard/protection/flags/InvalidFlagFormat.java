// Stand-in of the WorldGuard API type InvalidFlagFormat for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.protection.flags;

public class InvalidFlagFormat extends Exception {
    public InvalidFlagFormat(String message) { super(message); }
}
