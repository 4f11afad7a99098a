// Stand-in of the Paper API: a vector of whole blocks.
package org.bukkit.util;

public class BlockVector extends Vector {
    public BlockVector(int x, int y, int z) { super(x, y, z); }
}
