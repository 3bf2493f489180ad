// Stand-in for PacketEvents 2.13: outgoing packet event; the stand-in server builds it from a wrapper.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PacketSendEvent extends PacketEvent {
    private final Object player;
    private final PacketWrapper<?> packet;
    private PacketWrapper<?> lastUsedWrapper;
    private boolean cancelled;
    private boolean reEncode;

    /** Stand-in only: the packet about to be sent to player (an org.bukkit.entity.Player). */
    public PacketSendEvent(Object player, PacketWrapper<?> packet) {
        this.player = player;
        this.packet = packet;
    }

    /** Stand-in only: the packet as the server built it. */
    public PacketWrapper<?> getPacket() { return packet; }

    public PacketTypeCommon getPacketType() { return packet.getPacketType(); }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() { return (T) player; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    public void markForReEncode(boolean reEncode) { this.reEncode = reEncode; }

    public boolean needsReEncode() { return reEncode; }

    public PacketWrapper<?> getLastUsedWrapper() { return lastUsedWrapper; }

    public void setLastUsedWrapper(PacketWrapper<?> wrapper) { this.lastUsedWrapper = wrapper; }

    @Override void call(PacketListenerCommon listener) { listener.onPacketSend(this); }
}
