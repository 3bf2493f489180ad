// Stand-in for the Paper API: an item frame.
package org.bukkit.entity;

public interface ItemFrame extends Hanging {
}
