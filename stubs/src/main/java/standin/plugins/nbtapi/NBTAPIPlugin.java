// Stand-in of the NBT-API plug-in for AlvoVio's tests and start, not the real plug-in: the API classes (de.tr7zw.nbtapi) need no plug-in state.
package standin.plugins.nbtapi;

import org.bukkit.plugin.java.JavaPlugin;

public class NBTAPIPlugin extends JavaPlugin {
}
