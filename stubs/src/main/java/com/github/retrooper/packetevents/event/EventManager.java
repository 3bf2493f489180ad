// Stand-in for PacketEvents 2.13: listener registry; calls each registered listener in turn.
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerCommon registerListener(PacketListener listener, PacketListenerPriority priority) {
        PacketListenerCommon common = new PacketListenerCommon() {
            @Override void onPacketSend(PacketSendEvent event) { listener.onPacketSend(event); }
        };
        listeners.add(common);
        return common;
    }

    public void unregisterListener(PacketListenerCommon listener) { listeners.remove(listener); }

    public void callEvent(PacketEvent event) {
        for (PacketListenerCommon listener : listeners) event.call(listener);
    }
}
