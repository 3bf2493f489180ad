// Stand-in for the Paper API: a connected player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

public interface Player extends LivingEntity {
    boolean isOnline();

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    void sendBlockChange(Location loc, BlockData block);
}
