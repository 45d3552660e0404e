// Stand-in of the Bukkit API exception InvalidConfigurationException (not the real server): unreadable configuration text.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }
    public InvalidConfigurationException(Throwable cause) { super(cause); }
}
