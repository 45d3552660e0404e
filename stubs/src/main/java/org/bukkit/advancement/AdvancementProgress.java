// Stand-in of the Bukkit API type AdvancementProgress (not the real server): only the members AlvoVio calls.
package org.bukkit.advancement;

import java.util.Collection;

public interface AdvancementProgress {
    boolean isDone();

    boolean awardCriteria(String criteria);

    boolean revokeCriteria(String criteria);

    /** A snapshot: callers award or revoke while iterating it. */
    Collection<String> getRemainingCriteria();

    Collection<String> getAwardedCriteria();
}
