// Stand-in of the Paper API: what a living entity wears.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getHelmet();
    void setHelmet(ItemStack helmet);
}
