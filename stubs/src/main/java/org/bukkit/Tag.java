// Stand-in of the Paper API: a named set of keyed things, such as a block tag.
package org.bukkit;

import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    String REGISTRY_BLOCKS = "blocks";

    Set<T> getValues();
}
