// Stand-in of the Paper API: the horizontal mirrors; LEFT_RIGHT swaps north and south, FRONT_BACK east and west.
package org.bukkit.block.structure;

public enum Mirror {
    LEFT_RIGHT, FRONT_BACK
}
