// Stand-in of the WorldGuard API type StorageException for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldguard.protection.managers.storage;

public class StorageException extends Exception {
    public StorageException(String message, Throwable cause) { super(message, cause); }
}
