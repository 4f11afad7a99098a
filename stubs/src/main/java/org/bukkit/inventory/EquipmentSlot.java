// Stand-in of the Paper API: the hand an action used.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND }
