// Stand-in of the Bukkit API class Event (not the real server): base of the events the plugin manager fires.
package org.bukkit.event;

public abstract class Event {
    /** The stand-in fires every event on the caller's thread, so the flag is not kept. */
    public Event(boolean isAsync) {}

    public String getEventName() { return getClass().getSimpleName(); }
}
