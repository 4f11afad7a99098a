// Stand-in of the Paper API: a loot table, known by its key.
package org.bukkit.loot;

import org.bukkit.Keyed;

public interface LootTable extends Keyed { }
