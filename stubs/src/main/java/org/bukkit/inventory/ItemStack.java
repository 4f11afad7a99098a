// Stand-in of the Paper API: a stack of one material with optional meta; serialized as gzipped NBT.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.Items;
import standin.Nbt;
import standin.StandinItemMeta;
import standin.Unsafe;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount = 1;
    private StandinItemMeta meta;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta, which takes effect only through setItemMeta; null for an empty stack. */
    public ItemMeta getItemMeta() {
        if (isEmpty()) return null;
        return meta == null ? new StandinItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (isEmpty()) return false;
        meta = itemMeta == null ? null : (StandinItemMeta) itemMeta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An empty stack (air, or an amount of zero or less) is serialized here like any other, unlike
     * Paper, which throws an IllegalArgumentException for an empty stack.
     */
    public byte[] serializeAsBytes() {
        Map<String, Object> tag = Items.toNbt(this);
        tag.put("DataVersion", Unsafe.DATA_VERSION);
        return Nbt.write(tag);
    }

    public static ItemStack deserializeBytes(byte[] bytes) { return Items.fromNbt(Nbt.read(bytes)); }

    /** Empty slots and nulls are kept as empty compounds, so the slots stay in place. */
    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        List<Object> list = new ArrayList<>();
        for (ItemStack i : items) list.add(i == null || i.isEmpty() ? new LinkedHashMap<>() : Items.toNbt(i));
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("DataVersion", Unsafe.DATA_VERSION);
        root.put("items", list);
        return Nbt.write(root);
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        List<?> list = (List<?>) Nbt.read(bytes).get("items");
        ItemStack[] out = new ItemStack[list.size()];
        for (int i = 0; i < out.length; i++) {
            Map<?, ?> m = (Map<?, ?>) list.get(i);
            out[i] = m.isEmpty() ? null : Items.fromNbt(m);
        }
        return out;
    }
}
