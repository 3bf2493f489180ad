// Stand-in for the Paper API: a hanging entity.
package org.bukkit.entity;

public interface Hanging extends Entity {
}
