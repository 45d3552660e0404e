// Stand-in of the PlaceholderAPI plug-in for AlvoVio's tests and start, not the real plug-in: me.clip.placeholderapi.PlaceholderAPI does the work from the server's state.
package standin.plugins.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
}
