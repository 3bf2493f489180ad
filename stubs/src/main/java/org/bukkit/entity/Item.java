// Stand-in for the Paper API: a dropped item.
package org.bukkit.entity;

public interface Item extends Entity {
}
