// Stand-in of the Paper API: items as NBT compounds (id, count, and name, lore and custom data as components).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public final class Items {
    private static final String NAME = "minecraft:custom_name", LORE = "minecraft:lore", DATA = "minecraft:custom_data",
            PUBLIC = "PublicBukkitValues";

    private Items() { }

    public static Map<String, Object> toNbt(ItemStack item) {
        Map<String, Object> tag = new LinkedHashMap<>();
        tag.put("id", item.getType().getKey().toString());
        tag.put("count", item.getAmount());
        if (item.hasItemMeta()) {
            StandinItemMeta meta = (StandinItemMeta) item.getItemMeta();
            Map<String, Object> components = new LinkedHashMap<>();
            if (meta.name != null) components.put(NAME, json(meta.name));
            if (meta.hasLore()) components.put(LORE, new ArrayList<Object>(meta.lore.stream().map(Items::json).toList()));
            if (!meta.data.values.isEmpty()) {
                Map<String, Object> values = new LinkedHashMap<>();
                // Each custom data value is written through String.valueOf, so whatever its type
                // it comes back from fromNbt as a String; Paper writes persistent data values as
                // typed NBT tags.
                meta.data.values.forEach((k, v) -> values.put(k.toString(), String.valueOf(v)));
                components.put(DATA, Map.of(PUBLIC, values));
            }
            tag.put("components", components);
        }
        return tag;
    }

    /** IllegalArgumentException for an id the stand-in does not know. */
    public static ItemStack fromNbt(Map<?, ?> tag) {
        Material m = Material.matchMaterial(String.valueOf(tag.get("id")));
        if (m == null) throw new IllegalArgumentException("unknown item " + tag.get("id"));
        ItemStack item = new ItemStack(m);
        Object count = tag.containsKey("count") ? tag.get("count") : tag.get("Count");
        if (count instanceof Number n) item.setAmount(n.intValue());
        if (tag.get("components") instanceof Map<?, ?> components && !item.isEmpty()) {
            StandinItemMeta meta = new StandinItemMeta();
            if (components.get(NAME) instanceof String s) meta.name = GsonComponentSerializer.gson().deserialize(s);
            if (components.get(LORE) instanceof List<?> l) {
                List<Component> lore = new ArrayList<>();
                for (Object o : l) lore.add(GsonComponentSerializer.gson().deserialize(String.valueOf(o)));
                meta.lore = lore;
            }
            if (components.get(DATA) instanceof Map<?, ?> data && data.get(PUBLIC) instanceof Map<?, ?> values)
                values.forEach((k, v) -> meta.data.values.put(NamespacedKey.fromString(String.valueOf(k)), v));
            item.setItemMeta(meta);
        }
        return item;
    }

    private static String json(Component c) { return GsonComponentSerializer.gson().serialize(c); }
}
