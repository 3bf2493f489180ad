// Stand-in for the Paper API: base of all events.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();

    /** Stand-in: every event here is fired on the main thread. */
    public final boolean isAsynchronous() { return false; }
}
