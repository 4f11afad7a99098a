// Stand-in of the Paper API: a block state that carries contents of its own.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder { }
