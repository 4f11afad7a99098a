// Stand-in of the Paper API: loads structure templates by key.
package org.bukkit.structure;

import java.util.Map;

import org.bukkit.NamespacedKey;

public interface StructureManager {
    Map<NamespacedKey, Structure> getStructures();
    Structure loadStructure(NamespacedKey key, boolean register);
}
