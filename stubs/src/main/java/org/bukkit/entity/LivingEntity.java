// Stand-in for the Paper API: a living entity.
package org.bukkit.entity;

import org.bukkit.Location;

public interface LivingEntity extends Entity {
    Location getEyeLocation();
}
