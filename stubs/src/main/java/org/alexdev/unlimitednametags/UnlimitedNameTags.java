// Stand-in of the UnlimitedNameTags plug-in main class for AlvoVio's tests and start, not the real plug-in.
package org.alexdev.unlimitednametags;

import org.bukkit.plugin.java.JavaPlugin;

public class UnlimitedNameTags extends JavaPlugin {
    @Override public void onEnable() { UNTPaperAPI.start(this); }
    @Override public void onDisable() { UNTPaperAPI.stop(this); }

    public String getPluginVersion() { return getDescription().getVersion(); }
}
