// Stand-in of the Paper API: the biome registry, with a few biomes.
package standin;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.Biome;

public final class StandinBiomes {
    private record Named(NamespacedKey getKey) implements Biome {
        @Override
        public String toString() {
            return getKey.toString();
        }
    }

    private static final Map<NamespacedKey, Biome> BY_KEY = new LinkedHashMap<>();

    static {
        // Only these fifteen biomes exist, while the game's registry holds every vanilla biome;
        // any other key gives null from get and REGISTRY.
        for (String name : ("plains desert forest ocean river snowy_plains jungle taiga savanna swamp badlands"
                + " dark_forest mushroom_fields cherry_grove the_void").split(" "))
            BY_KEY.put(NamespacedKey.minecraft(name), new Named(NamespacedKey.minecraft(name)));
    }

    public static final Biome PLAINS = get("plains");

    public static final Registry<Biome> REGISTRY = new Registry<>() {
        @Override
        public Biome get(NamespacedKey key) {
            return BY_KEY.get(key);
        }

        @Override
        public Iterator<Biome> iterator() {
            return Collections.unmodifiableCollection(BY_KEY.values()).iterator();
        }
    };

    private StandinBiomes() {
    }

    /** The biome "minecraft:name" or "name", or null when unknown. */
    public static Biome get(String key) {
        NamespacedKey k = NamespacedKey.fromString(key);
        return k == null ? null : BY_KEY.get(k);
    }
}
