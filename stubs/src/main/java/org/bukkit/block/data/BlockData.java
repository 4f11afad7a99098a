// Stand-in of the Paper API: the state of one block, a material with its property values.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;

public interface BlockData extends Cloneable {
    Material getMaterial();

    /** "minecraft:name[key=value,...]" with every property of the material. */
    String getAsString();

    BlockData clone();

    BlockState createBlockState();

    boolean isFaceSturdy(BlockFace face, BlockSupport support);

    void rotate(StructureRotation rotation);

    void mirror(Mirror mirror);
}
