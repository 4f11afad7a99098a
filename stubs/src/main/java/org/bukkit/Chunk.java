// Stand-in of the Paper API: a 16x16 column of a world.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    Entity[] getEntities();
    boolean isEntitiesLoaded();
}
