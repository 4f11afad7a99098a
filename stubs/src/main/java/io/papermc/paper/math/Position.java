// Stand-in of the Paper API: a position in a world.
package io.papermc.paper.math;

public interface Position {
    static BlockPosition block(int x, int y, int z) { return new standin.BlockPos(x, y, z); }
}
