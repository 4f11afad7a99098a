// Stand-in of the Paper API: an entity that lives.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();
    void setAI(boolean ai);
}
