// Stand-in of the Paper API: the turns about the vertical axis that the plug-in asks for.
package org.bukkit.block.structure;

public enum StructureRotation {
    CLOCKWISE_90
}
