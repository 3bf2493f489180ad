// Stand-in for PacketEvents 2.13: listener registry; calls listeners in priority order LOWEST..MONITOR.
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventManager {
    private final List<PacketListenerCommon> listeners = new CopyOnWriteArrayList<>();

    public PacketListenerCommon registerListener(PacketListener listener, PacketListenerPriority priority) {
        PacketListenerCommon common = new PacketListenerCommon(priority) {
            @Override void onPacketSend(PacketSendEvent event) { listener.onPacketSend(event); }
        };
        listeners.add(common);
        return common;
    }

    public void unregisterListener(PacketListenerCommon listener) { listeners.remove(listener); }

    public void callEvent(PacketEvent event) {
        for (PacketListenerPriority priority : PacketListenerPriority.values()) {
            for (PacketListenerCommon listener : listeners) {
                if (listener.getPriority() != priority) continue;
                try {
                    event.call(listener);
                } catch (Exception ex) {
                    // As in PacketEvents, a failing listener is logged and the others still run.
                    Logger.getLogger("PacketEvents").log(Level.WARNING,
                            "PacketEvents caught an unhandled exception while calling your listener.", ex);
                }
            }
        }
    }
}
