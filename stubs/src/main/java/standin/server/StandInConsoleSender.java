// Stand-in server part (not the real server): the console as a command sender. It has every permission and logs
// what it is sent to the server logger.
package standin.server;

import java.util.logging.Logger;
import org.bukkit.command.ConsoleCommandSender;

final class StandInConsoleSender implements ConsoleCommandSender {
    private final Logger logger;

    StandInConsoleSender(Logger logger) { this.logger = logger; }

    @Override public void sendMessage(String message) { logger.info(message); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
}
