// Stand-in of the Paper API: the block tags that the plug-in and its defaults name.
package standin;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

public final class StandinTags {
    private record Named(NamespacedKey getKey, Set<Material> getValues) implements Tag<Material> {
    }

    /** Each tag with a pattern of the block names it holds. */
    private static final String[] TAGS = {
            "logs", "(?!mushroom).*_(log|stem)",
            "leaves", ".*_leaves",
            "saplings", ".*_sapling|azalea|flowering_azalea",
            "flowers", "dandelion|poppy|blue_orchid|allium|azure_bluet|.*_tulip|oxeye_daisy|cornflower"
                    + "|lily_of_the_valley|sunflower|rose_bush",
            "replaceable", "air|cave_air|void_air|water|lava|short_grass|tall_grass|fern|large_fern|dead_bush"
                    + "|seagrass|vine|snow|fire|soul_fire",
            "dirt", "dirt|grass_block|podzol|coarse_dirt|mycelium|rooted_dirt|moss_block|mud",
            "sand", "sand|red_sand",
            "base_stone_overworld", "stone|granite|diorite|andesite|tuff|deepslate",
            "base_stone_nether", "netherrack|basalt|blackstone",
            "terracotta", "(.*_)?terracotta",
            "nylium", ".*_nylium",
            "coal_ores", "(deepslate_)?coal_ore",
            "iron_ores", "(deepslate_)?iron_ore",
            "copper_ores", "(deepslate_)?copper_ore",
            "gold_ores", "(deepslate_|nether_)?gold_ore",
            "redstone_ores", "(deepslate_)?redstone_ore",
            "lapis_ores", "(deepslate_)?lapis_ore",
            "diamond_ores", "(deepslate_)?diamond_ore",
            "emerald_ores", "(deepslate_)?emerald_ore",
    };
    private static final Map<NamespacedKey, Tag<Material>> BY_KEY = new LinkedHashMap<>();

    static {
        for (int i = 0; i < TAGS.length; i += 2) {
            Set<Material> values = EnumSet.noneOf(Material.class);
            // Each tag is built by matching block names, so "logs" holds no oak_wood or
            // stripped_oak_wood, which the game's minecraft:logs tag has. Only the tags listed
            // here exist, so get gives null for game tags such as minecraft:planks, which Paper
            // would return.
            for (Material m : Material.values())
                if (m.isBlock() && m.getKey().getKey().matches(TAGS[i + 1])) values.add(m);
            NamespacedKey key = NamespacedKey.minecraft(TAGS[i]);
            BY_KEY.put(key, new Named(key, Collections.unmodifiableSet(values)));
        }
    }

    private StandinTags() {
    }

    /** The block tag with that key, or null. */
    public static Tag<Material> get(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    public static Iterable<Tag<Material>> all() {
        return Collections.unmodifiableCollection(BY_KEY.values());
    }
}
