// Stand-in of the Paper API: a loot table known only by its key (the stand-in fills no chests).
package standin;

import org.bukkit.NamespacedKey;
import org.bukkit.loot.LootTable;

public record Loot(NamespacedKey key) implements LootTable {
    @Override public NamespacedKey getKey() { return key; }
}
