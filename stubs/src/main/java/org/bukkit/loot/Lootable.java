// Stand-in of the Paper API: a block that fills itself from a loot table.
package org.bukkit.loot;

public interface Lootable {
    LootTable getLootTable();
    void setLootTable(LootTable table);
}
