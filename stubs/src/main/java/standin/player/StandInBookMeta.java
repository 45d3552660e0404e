// Stand-in server implementation (not the real server) of BookMeta: title, author and pages on top of the item meta.
package standin.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import org.bukkit.inventory.meta.BookMeta;

public class StandInBookMeta extends StandInItemMeta implements BookMeta {
    private String title;
    private String author;
    private ArrayList<String> pages = new ArrayList<>();

    @Override public String getTitle() { return title; }

    /** As in vanilla, a title longer than 32 characters is refused. */
    @Override
    public boolean setTitle(String t) {
        if (t != null && t.length() > 32) return false;
        title = t;
        return true;
    }

    @Override public String getAuthor() { return author; }
    @Override public void setAuthor(String a) { author = a; }
    @Override public List<String> getPages() { return Collections.unmodifiableList(new ArrayList<>(pages)); }

    /** Vanilla caps a book at 100 pages; extra pages are ignored. */
    @Override
    public void addPage(String... add) {
        for (String p : add) if (pages.size() < 100) pages.add(p == null ? "" : p);
    }

    @Override
    public StandInBookMeta clone() {
        StandInBookMeta c = (StandInBookMeta) super.clone();
        c.pages = new ArrayList<>(pages);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof StandInBookMeta b && Objects.equals(title, b.title)
            && Objects.equals(author, b.author) && pages.equals(b.pages);
    }

    @Override
    public int hashCode() { return Objects.hash(super.hashCode(), title, author, pages); }

    @Override
    public String toString() {
        return super.toString() + "book{title=" + title + ", author=" + author + ", pages=" + pages.size() + "}";
    }
}
