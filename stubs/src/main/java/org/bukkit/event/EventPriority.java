// Stand-in of the Paper API: the order in which listeners see an event, first to last.
package org.bukkit.event;

public enum EventPriority { LOW, NORMAL }
