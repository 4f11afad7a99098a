// Stand-in of the Paper API: slots of items.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();
    /** One entry per slot, null for an empty slot. */
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    /** Puts each item into the first empty slot; returns those that found none, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
