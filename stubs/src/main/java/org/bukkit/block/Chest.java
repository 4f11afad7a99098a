// Stand-in of the Paper API: a chest, one half of a double chest or a single one.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends Container {
    /** The slots of this block alone; getInventory holds both halves of a double chest. */
    Inventory getBlockInventory();
}
