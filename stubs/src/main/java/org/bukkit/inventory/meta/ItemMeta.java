// Stand-in of the Paper API: an item's name, lore and persistent data.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    boolean hasDisplayName();
    void displayName(Component name);
    boolean hasLore();
    void lore(List<? extends Component> lore);
    ItemMeta clone();
}
