// Stand-in for PacketEvents 2.13: static access to the running API instance.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static volatile PacketEventsAPI<?> api;

    private PacketEvents() {}

    public static PacketEventsAPI<?> getAPI() { return api; }

    public static void setAPI(PacketEventsAPI<?> value) { api = value; }
}
