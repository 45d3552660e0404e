// Stand-in of Oraxen's OraxenItems API for AlvoVio's tests and start, not the real plug-in: the items come from the YAML files under plugins/Oraxen/items.
package io.th0rgal.oraxen.api;

import io.th0rgal.oraxen.items.ItemBuilder;
import standin.plugins.oraxen.OraxenPlugin;

public class OraxenItems {
    private OraxenItems() {}

    public static String[] getItemNames() {
        return OraxenPlugin.loadItems().keySet().toArray(new String[0]);
    }

    /** Null when no loaded item has this id. */
    public static ItemBuilder getItemById(String id) {
        return OraxenPlugin.loadItems().get(id);
    }
}
