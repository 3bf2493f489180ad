// Stand-in for the Paper server: an entity (a position and a size; mobs, items, arrows and item frames do not move).
package standin;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Zombie;
import org.bukkit.util.BoundingBox;

public class StandInEntity implements Entity {
    final StandInServer server;
    private final int id;
    private final UUID uuid;
    private final String typeName;
    private final double width;
    private final double height;
    volatile StandInWorld world;
    volatile double x;
    volatile double y;
    volatile double z;
    volatile float yaw;
    volatile float pitch;

    StandInEntity(StandInServer server, UUID uuid, String typeName, double width, double height,
                  StandInWorld world, double x, double y, double z) {
        this.server = server;
        this.id = server.nextEntityId();
        this.uuid = uuid;
        this.typeName = typeName;
        this.width = width;
        this.height = height;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Creates ZOMBIE, ITEM, ARROW or ITEM_FRAME. */
    static StandInEntity create(StandInServer server, String type, StandInWorld world, double x, double y, double z) {
        UUID id = UUID.randomUUID();
        return switch (type) {
            case "ZOMBIE" -> new StandInZombie(server, id, world, x, y, z);
            case "ITEM" -> new StandInItem(server, id, world, x, y, z);
            case "ARROW" -> new StandInArrow(server, id, world, x, y, z);
            case "ITEM_FRAME" -> new StandInItemFrame(server, id, world, x, y, z);
            default -> throw new IllegalArgumentException(type);
        };
    }

    int chunkX() { return Location.locToBlock(x) >> 4; }

    int chunkZ() { return Location.locToBlock(z) >> 4; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }

    @Override
    public World getWorld() { return world; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public int getEntityId() { return id; }

    @Override
    public BoundingBox getBoundingBox() {
        double h = width / 2;
        return new BoundingBox(x - h, y, z - h, x + h, y + height, z + h);
    }

    @Override
    public Entity getVehicle() { return null; }

    @Override
    public boolean isValid() { return world.entities.get(id) == this; }

    @Override
    public EntityScheduler getScheduler() { return server.scheduler().forEntity(this); }

    @Override
    public Server getServer() { return server; }

    @Override
    public String getName() { return typeName; }

    @Override
    public boolean hasPermission(String name) { return false; }

    @Override
    public void sendMessage(String message) {}

    @Override
    public void sendMessage(Component message) { sendMessage(StandInServer.plain(message)); }

    static final class StandInZombie extends StandInEntity implements Zombie {
        StandInZombie(StandInServer s, UUID id, StandInWorld w, double x, double y, double z) {
            super(s, id, "zombie", 0.6, 1.95, w, x, y, z);
        }

        @Override
        public Location getEyeLocation() { return getLocation().add(0, 1.74, 0); }
    }

    static final class StandInItem extends StandInEntity implements Item {
        StandInItem(StandInServer s, UUID id, StandInWorld w, double x, double y, double z) {
            super(s, id, "item", 0.25, 0.25, w, x, y, z);
        }
    }

    static final class StandInArrow extends StandInEntity implements Arrow {
        StandInArrow(StandInServer s, UUID id, StandInWorld w, double x, double y, double z) {
            super(s, id, "arrow", 0.5, 0.5, w, x, y, z);
        }
    }

    static final class StandInItemFrame extends StandInEntity implements ItemFrame {
        StandInItemFrame(StandInServer s, UUID id, StandInWorld w, double x, double y, double z) {
            super(s, id, "item_frame", 0.75, 0.75, w, x, y, z);
        }
    }
}
