// Stand-in for the Paper API: an entity.
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.util.BoundingBox;

public interface Entity extends CommandSender {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    int getEntityId();

    BoundingBox getBoundingBox();

    Entity getVehicle();

    boolean isValid();

    EntityScheduler getScheduler();
}
