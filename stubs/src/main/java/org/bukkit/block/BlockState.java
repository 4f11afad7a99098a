// Stand-in of the Paper API: a copy of a block and its contents, written back by update.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public interface BlockState {
    BlockData getBlockData();
    int getX();
    int getY();
    int getZ();
    boolean update(boolean force, boolean applyPhysics);
}
