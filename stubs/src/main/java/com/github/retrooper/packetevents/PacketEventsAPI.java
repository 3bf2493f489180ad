// Stand-in for PacketEvents 2.13: the API instance (the real one is abstract and platform-specific).
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public class PacketEventsAPI<T> {
    private final EventManager eventManager = new EventManager();

    public EventManager getEventManager() { return eventManager; }
}
