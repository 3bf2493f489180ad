// Stand-in for the Paper server: a flat world whose blocks are stored as changes over the generated terrain.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.protocol.world.chunk.TileEntity;
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;

public final class StandInWorld implements World {
    private static final int[] STATE_IDS = new int[Material.values().length];
    private static final List<Material> BLOCK_ENTITIES = List.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL,
            Material.ENDER_CHEST, Material.SHULKER_BOX, Material.WHITE_SHULKER_BOX, Material.RED_SHULKER_BOX,
            Material.SPAWNER, Material.TRIAL_SPAWNER, Material.VAULT, Material.DECORATED_POT,
            Material.SUSPICIOUS_SAND, Material.SUSPICIOUS_GRAVEL);

    static {
        for (Material m : Material.values()) {
            StateType type = m.isBlock() ? StateTypes.getByName(m.name().toLowerCase(Locale.ROOT)) : null;
            STATE_IDS[m.ordinal()] = type == null ? 0 : type.createBlockState().getGlobalId();
        }
    }

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final int minY;
    private final int maxY;
    /** chunk key -> (block key -> material) */
    private final Map<Long, Map<Long, Material>> changes = new ConcurrentHashMap<>();
    private final Set<Long> touched = ConcurrentHashMap.newKeySet();
    final Map<Integer, StandInEntity> entities = new ConcurrentHashMap<>();

    StandInWorld(StandInServer server, String name, Environment environment, int minY, int maxY) {
        this.server = server;
        this.name = name;
        // The UID comes from the world name, so it is the same on every run, unlike a real server,
        // which gives each world a random UID and saves it with the world.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
        this.environment = environment;
        this.minY = minY;
        this.maxY = maxY;
    }

    static int stateId(Material m) { return STATE_IDS[m.ordinal()]; }

    static Material materialOf(int globalId) {
        return Material.valueOf(WrappedBlockState.getByGlobalId(globalId).getType().getName().toUpperCase(Locale.ROOT));
    }

    static long chunkKey(int cx, int cz) { return (cx & 0xffffffffL) | ((cz & 0xffffffffL) << 32); }

    static int chunkX(long key) { return (int) key; }

    static int chunkZ(long key) { return (int) (key >> 32); }

    private static long blockKey(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** The terrain before any change. */
    Material generated(int y) {
        return switch (environment) {
            case NETHER -> y == 0 ? Material.BEDROCK : y <= 63 ? Material.NETHERRACK : Material.AIR;
            case THE_END -> y <= 63 ? Material.END_STONE : Material.AIR;
            default -> y == -64 ? Material.BEDROCK : y < 0 ? Material.DEEPSLATE : y < 60 ? Material.STONE
                    : y < 63 ? Material.DIRT : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
        };
    }

    Material typeAt(int x, int y, int z) {
        if (y < minY || y >= maxY) return Material.VOID_AIR;
        Map<Long, Material> chunk = changes.get(chunkKey(x >> 4, z >> 4));
        Material changed = chunk == null ? null : chunk.get(blockKey(x, y, z));
        return changed != null ? changed : generated(y);
    }

    /** Sets a block (the chunk counts as loaded from now on) and sends the change to players holding its chunk. */
    void setType(int x, int y, int z, Material material) {
        if (y < minY || y >= maxY) throw new IllegalArgumentException("y " + y + " is outside " + minY + ".." + (maxY - 1));
        long ck = chunkKey(x >> 4, z >> 4);
        touched.add(ck);
        changes.computeIfAbsent(ck, k -> new ConcurrentHashMap<>()).put(blockKey(x, y, z), material);
        for (StandInPlayer p : server.players()) {
            if (p.getWorld() == this) p.sendBlockChangeIfHeld(x, y, z, stateId(material));
        }
    }

    void touch(int cx, int cz) { touched.add(chunkKey(cx, cz)); }

    int sectionCount() { return (maxY - minY) >> 4; }

    /** A chunk as the server sends it: built afresh from the terrain and the changes. */
    Column buildColumn(int cx, int cz) {
        BaseChunk[] sections = new BaseChunk[sectionCount()];
        for (int s = 0; s < sections.length; s++) {
            Chunk_v1_18 section = new Chunk_v1_18();
            for (int ly = 0; ly < 16; ly++) {
                int id = stateId(generated(minY + (s << 4) + ly));
                if (id == 0) continue;
                for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) section.set(lx, ly, lz, id);
            }
            sections[s] = section;
        }
        List<TileEntity> tiles = new ArrayList<>();
        Map<Long, Material> chunk = changes.get(chunkKey(cx, cz));
        if (chunk != null) {
            for (Map.Entry<Long, Material> e : chunk.entrySet()) {
                long k = e.getKey();
                int x = (int) (k >> 38), y = (int) ((k << 52) >> 52), z = (int) ((k << 26) >> 38);
                sections[(y - minY) >> 4].set(x & 15, y & 15, z & 15, stateId(e.getValue()));
                int tileType = BLOCK_ENTITIES.indexOf(e.getValue());
                if (tileType >= 0) {
                    tiles.add(new TileEntity((byte) (((x & 15) << 4) | (z & 15)), (short) y, tileType, new NBTCompound()));
                }
            }
        }
        return new Column(cx, cz, true, sections, tiles.toArray(new TileEntity[0]), new NBTCompound());
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUID() { return uid; }

    @Override
    public Environment getEnvironment() { return environment; }

    @Override
    public int getMinHeight() { return minY; }

    @Override
    public int getMaxHeight() { return maxY; }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        // A chunk counts as loaded once a block in it has been set or it has been touched, or
        // while a player in this world is within view distance of it. A real server instead tracks
        // which chunks it actually holds.
        if (touched.contains(chunkKey(x, z))) return true;
        int r = server.getViewDistance();
        for (StandInPlayer p : server.players()) {
            if (p.getWorld() != this) continue;
            if (Math.abs(p.chunkX() - x) <= r && Math.abs(p.chunkZ() - z) <= r) return true;
        }
        return false;
    }

    @Override
    public boolean refreshChunk(int x, int z) {
        for (StandInPlayer p : server.players()) {
            if (p.getWorld() == this) p.resendChunkIfHeld(x, z);
        }
        return true;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>();
        for (StandInPlayer p : server.players()) if (p.getWorld() == this) list.add(p);
        list.addAll(entities.values());
        return list;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
                                                Predicate<? super Entity> filter) {
        BoundingBox box = new BoundingBox(location.getX() - x, location.getY() - y, location.getZ() - z,
                location.getX() + x, location.getY() + y, location.getZ() + z);
        List<Entity> list = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (e.getBoundingBox().overlaps(box) && filter.test(e)) list.add(e);
        }
        return list;
    }

    @Override
    public String toString() { return "world " + name; }

    /** A live view of one block position. */
    record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
        @Override
        public Material getType() { return world.typeAt(x, y, z); }

        /**
         * Only the material is stored, so this gives the material's default block data and loses
         * any state such as facing. Bukkit returns the block's current data.
         */
        @Override
        public BlockData getBlockData() { return getType().createBlockData(); }

        @Override
        public int getX() { return x; }

        @Override
        public int getY() { return y; }

        @Override
        public int getZ() { return z; }

        @Override
        public Location getLocation() { return new Location(world, x, y, z); }
    }
}
