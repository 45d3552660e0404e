// Stand-in of the Bukkit API type BookMeta (not the real server): only the members AlvoVio and the stand-ins call.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    String getTitle();

    boolean setTitle(String title);

    String getAuthor();

    void setAuthor(String author);

    List<String> getPages();

    void addPage(String... pages);

    BookMeta clone();
}
