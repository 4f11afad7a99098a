// Stand-in of the Paper API: a structure template.
package org.bukkit.structure;

import java.util.List;

import org.bukkit.util.BlockVector;

public interface Structure {
    BlockVector getSize();
    List<Palette> getPalettes();
    int getPaletteCount();
    int getEntityCount();
}
