// Stand-in of the Paper API: a thing with a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
