// Stand-in of the Paper API: whether a ray trace hits fluids.
package org.bukkit;

public enum FluidCollisionMode { NEVER }
