// Stand-in of the Paper API: how much support a block face must give.
package org.bukkit.block;

public enum BlockSupport {
    FULL
}
