// Stand-in of the Paper API: the block position Position.block makes; a value, usable as a map key.
package standin;

import io.papermc.paper.math.BlockPosition;

public record BlockPos(int x, int y, int z) implements BlockPosition { }
