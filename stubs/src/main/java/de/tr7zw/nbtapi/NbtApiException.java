// Stand-in of NBT-API's NbtApiException for AlvoVio's tests and start, not the real plug-in.
package de.tr7zw.nbtapi;

public class NbtApiException extends RuntimeException {
    public NbtApiException(String message) { super(message); }
}
