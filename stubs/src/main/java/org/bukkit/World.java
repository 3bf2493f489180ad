// Stand-in for the Paper API: a world.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();

    UUID getUID();

    Environment getEnvironment();

    int getMinHeight();

    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    boolean isChunkLoaded(int x, int z);

    boolean refreshChunk(int x, int z);

    List<Entity> getEntities();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
                                         Predicate<? super Entity> filter);

    enum Environment { NORMAL, NETHER, THE_END }
}
