// Stand-in for Paper API: block data (a block's material; no states).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
