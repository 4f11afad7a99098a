// Stand-in of the Paper API: an entity hanging on a block face.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;

public interface Hanging extends Entity {
    BlockFace getFacing();
    boolean setFacingDirection(BlockFace face, boolean force);
}
