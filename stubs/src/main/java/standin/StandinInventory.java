// Stand-in of the Paper API: slots of items; as a player's inventory, slot 0 is the main hand.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandinInventory implements PlayerInventory {
    private final ItemStack[] slots;

    public StandinInventory(int size) { slots = new ItemStack[size]; }

    @Override public int getSize() { return slots.length; }
    @Override public ItemStack[] getContents() { return slots.clone(); }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("more items than slots");
        Arrays.fill(slots, null);
        System.arraycopy(items, 0, slots, 0, items.length);
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        outer:
        for (int i = 0; i < items.length; i++) {
            for (int s = 0; s < slots.length; s++) {
                if (slots[s] == null || slots[s].isEmpty()) {
                    slots[s] = items[i];
                    continue outer;
                }
            }
            left.put(i, items[i]);
        }
        return left;
    }

    /** The held stack itself, so changes to it change the inventory; an air stack for an empty hand. */
    @Override
    public ItemStack getItemInMainHand() { return slots[0] == null ? new ItemStack(Material.AIR) : slots[0]; }

    @Override public void setItemInMainHand(ItemStack item) { slots[0] = item; }

    StandinInventory copy() {
        StandinInventory c = new StandinInventory(slots.length);
        for (int i = 0; i < slots.length; i++) c.slots[i] = slots[i] == null ? null : slots[i].clone();
        return c;
    }
}
