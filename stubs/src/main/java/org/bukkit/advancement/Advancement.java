// Stand-in of the Bukkit API type Advancement (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit.advancement;

import java.util.Collection;
import org.bukkit.Keyed;

public interface Advancement extends Keyed {
    Collection<String> getCriteria();
}
