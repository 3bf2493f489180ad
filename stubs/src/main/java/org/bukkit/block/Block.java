// Stand-in for the Paper API: a block of a world (a live view of its position).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    BlockData getBlockData();

    int getX();

    int getY();

    int getZ();

    Location getLocation();
}
