// Stand-in for the Paper server: a player, the chunks and entities sent to it, and what its client holds.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChunkData;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUnloadChunk;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;

public final class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    volatile boolean online = true;

    // Server side, guarded by this: what the server has sent (whether or not a listener dropped it).
    private final Set<Long> held = new HashSet<>();
    private final Set<Integer> tracked = new HashSet<>();
    // Client side, guarded by this: what reached the client.
    private final Map<Long, short[][]> clientChunks = new HashMap<>();
    private final Map<Integer, Long> clientEntities = new HashMap<>();

    StandInPlayer(StandInServer server, String name, UUID uuid, StandInWorld world, double x, double y, double z) {
        super(server, uuid, "player", 0.6, 1.8, world, x, y, z);
        this.name = name;
    }

    // ---- Player API

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isValid() { return online; }

    @Override
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    @Override
    public boolean hasPermission(String perm) {
        Boolean explicit = permissions.get(perm);
        if (explicit != null) return explicit;
        PermissionDefault def = server.plugins().permissionDefault(perm);
        return def != null && def.getValue(false);
    }

    void setPermission(String perm, boolean value) { permissions.put(perm, value); }

    @Override
    public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        hidden.add(entity.getUniqueId());
        synchronized (this) {
            if (tracked.remove(entity.getEntityId())) send(new WrapperPlayServerDestroyEntities(entity.getEntityId()));
        }
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        if (!hidden.remove(entity.getUniqueId())) return;
        synchronized (this) {
            if (shouldTrack(entity) && tracked.add(entity.getEntityId())) send(spawnPacket(entity));
        }
    }

    public boolean canSee(Entity entity) { return !hidden.contains(entity.getUniqueId()); }

    @Override
    public void sendBlockChange(Location loc, BlockData block) {
        synchronized (this) {
            send(new WrapperPlayServerBlockChange(new Vector3i(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()),
                    StandInWorld.stateId(block.getMaterial())));
        }
    }

    // ---- Server side

    void moveTo(Location to) {
        StandInWorld target = (StandInWorld) to.getWorld();
        synchronized (this) {
            if (target != world) {
                // A respawn into another world: the client drops everything it held.
                held.clear();
                tracked.clear();
                clientChunks.clear();
                clientEntities.clear();
            }
            world = target;
            x = to.getX();
            y = to.getY();
            z = to.getZ();
            yaw = to.getYaw();
            pitch = to.getPitch();
        }
    }

    /** Once a tick: chunks entering and leaving view, then entities to spawn or destroy. */
    synchronized void updateView() {
        int r = server.getViewDistance();
        int pcx = chunkX(), pcz = chunkZ();
        for (Long key : new ArrayList<>(held)) {
            int cx = StandInWorld.chunkX(key), cz = StandInWorld.chunkZ(key);
            if (Math.abs(cx - pcx) > r || Math.abs(cz - pcz) > r) {
                held.remove(key);
                send(new WrapperPlayServerUnloadChunk(cx, cz));
            }
        }
        List<long[]> wanted = new ArrayList<>();
        for (int cx = pcx - r; cx <= pcx + r; cx++) {
            for (int cz = pcz - r; cz <= pcz + r; cz++) {
                if (!held.contains(StandInWorld.chunkKey(cx, cz))) wanted.add(new long[] {cx, cz});
            }
        }
        wanted.sort(Comparator.comparingLong(c -> (c[0] - pcx) * (c[0] - pcx) + (c[1] - pcz) * (c[1] - pcz)));
        for (long[] c : wanted) {
            held.add(StandInWorld.chunkKey((int) c[0], (int) c[1]));
            send(new WrapperPlayServerChunkData(world.buildColumn((int) c[0], (int) c[1])));
        }
        Set<Integer> visible = new HashSet<>();
        for (Entity e : world.getEntities()) {
            if (!shouldTrack(e)) continue;
            visible.add(e.getEntityId());
            if (tracked.add(e.getEntityId())) send(spawnPacket(e));
        }
        for (Integer id : new ArrayList<>(tracked)) {
            if (!visible.contains(id)) {
                tracked.remove(id);
                send(new WrapperPlayServerDestroyEntities(id));
            }
        }
    }

    private boolean shouldTrack(Entity e) {
        if (e == this || !e.isValid() || e.getWorld() != world || !canSee(e)) return false;
        Location l = e.getLocation();
        return held.contains(StandInWorld.chunkKey(l.getBlockX() >> 4, l.getBlockZ() >> 4));
    }

    private static WrapperPlayServerSpawnEntity spawnPacket(Entity e) {
        Location l = e.getLocation();
        return new WrapperPlayServerSpawnEntity(e.getEntityId(), Optional.of(e.getUniqueId()), null,
                new Vector3d(l.getX(), l.getY(), l.getZ()), l.getPitch(), l.getYaw(), l.getYaw(), 0, Optional.empty());
    }

    synchronized void resendChunkIfHeld(int cx, int cz) {
        if (held.contains(StandInWorld.chunkKey(cx, cz))) send(new WrapperPlayServerChunkData(world.buildColumn(cx, cz)));
    }

    synchronized void sendBlockChangeIfHeld(int bx, int by, int bz, int stateId) {
        if (held.contains(StandInWorld.chunkKey(bx >> 4, bz >> 4))) {
            send(new WrapperPlayServerBlockChange(new Vector3i(bx, by, bz), stateId));
        }
    }

    /** Every packet goes through the PacketEvents listeners; a cancelled one is dropped. */
    private void send(PacketWrapper<?> packet) {
        PacketSendEvent event = new PacketSendEvent(this, packet);
        PacketEvents.getAPI().getEventManager().callEvent(event);
        if (event.isCancelled()) return;
        receive(event.needsReEncode() ? event.getLastUsedWrapper() : packet);
    }

    // ---- Client side

    private void receive(PacketWrapper<?> packet) {
        if (packet instanceof WrapperPlayServerChunkData p) {
            Column column = p.getColumn();
            BaseChunk[] chunks = column.getChunks();
            short[][] sections = new short[chunks.length][];
            for (int s = 0; s < chunks.length; s++) {
                BaseChunk c = chunks[s];
                if (c == null || c.isEmpty()) continue;
                short[] ids = new short[4096];
                for (int ly = 0; ly < 16; ly++)
                    for (int lz = 0; lz < 16; lz++)
                        for (int lx = 0; lx < 16; lx++) ids[(ly << 8) | (lz << 4) | lx] = (short) c.getBlockId(lx, ly, lz);
                sections[s] = ids;
            }
            clientChunks.put(StandInWorld.chunkKey(column.getX(), column.getZ()), sections);
        } else if (packet instanceof WrapperPlayServerUnloadChunk p) {
            long key = StandInWorld.chunkKey(p.getChunkX(), p.getChunkZ());
            clientChunks.remove(key);
            clientEntities.values().removeIf(k -> k == key);
        } else if (packet instanceof WrapperPlayServerSpawnEntity p) {
            Vector3d pos = p.getPosition();
            clientEntities.put(p.getEntityId(), StandInWorld.chunkKey(Location.locToBlock(pos.getX()) >> 4,
                    Location.locToBlock(pos.getZ()) >> 4));
        } else if (packet instanceof WrapperPlayServerDestroyEntities p) {
            for (int id : p.getEntityIds()) clientEntities.remove(id);
        } else if (packet instanceof WrapperPlayServerBlockChange p) {
            Vector3i pos = p.getBlockPosition();
            short[][] sections = clientChunks.get(StandInWorld.chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
            int s = (pos.getY() - world.getMinHeight()) >> 4;
            if (sections == null) return;
            if (sections[s] == null) sections[s] = new short[4096];
            sections[s][((pos.getY() & 15) << 8) | ((pos.getZ() & 15) << 4) | (pos.getX() & 15)] = (short) p.getBlockId();
        }
    }

    /** The block the client holds at a position: a Material name, or UNLOADED when it holds no such chunk. */
    synchronized String clientBlock(int bx, int by, int bz) {
        short[][] sections = clientChunks.get(StandInWorld.chunkKey(bx >> 4, bz >> 4));
        if (sections == null) return "UNLOADED";
        short[] ids = sections[(by - world.getMinHeight()) >> 4];
        int id = ids == null ? 0 : ids[((by & 15) << 8) | ((bz & 15) << 4) | (bx & 15)];
        return StandInWorld.materialOf(id).name();
    }

    /** The entity ids the client holds, ascending. */
    synchronized List<Integer> clientEntityIds() { return clientEntities.keySet().stream().sorted().toList(); }
}
