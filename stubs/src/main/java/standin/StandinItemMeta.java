// Stand-in of the Paper API: an item's display name, lore and persistent data.
package standin;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public final class StandinItemMeta implements ItemMeta {
    Component name;
    List<Component> lore;
    DataContainer data = new DataContainer();

    @Override public boolean hasDisplayName() { return name != null; }
    @Override public void displayName(Component name) { this.name = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Nothing set: the item then has no meta of its own. */
    public boolean isEmpty() { return name == null && !hasLore() && data.values.isEmpty(); }

    @Override
    public StandinItemMeta clone() {
        StandinItemMeta c = new StandinItemMeta();
        c.name = name;
        c.lore = lore;
        c.data = data.copy();
        return c;
    }
}
