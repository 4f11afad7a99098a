// Stand-in of the Paper API: one block position of a world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Declares only a few of the methods of Paper's Block interface.
 */
public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Biome getBiome();
    BlockData getBlockData();
    void setBlockData(BlockData data, boolean applyPhysics);
    void setType(Material type, boolean applyPhysics);
    byte getLightFromBlocks();
    byte getLightFromSky();
    BlockState getState();
    BlockState getState(boolean useSnapshot);
    boolean isEmpty();
    boolean isPassable();
    boolean isReplaceable();
}
