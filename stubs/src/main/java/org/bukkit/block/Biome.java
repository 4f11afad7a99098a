// Stand-in of the Paper API: a biome, known by its key.
package org.bukkit.block;

import org.bukkit.Keyed;

public interface Biome extends Keyed {
}
