/*
 * An immutable snapshot of one entity's id, type, position and Kinds, as a chunk listing reports
 * it; kinds is copied so the set cannot change afterwards.
 */
package dev.leo.worldcraft.entity;

import java.util.Set;
import java.util.UUID;

/**
 * What the backend reports about one loaded entity.
 *
 * @param id       the entity's uuid
 * @param type     the type name ({@code minecraft:creeper})
 * @param kinds    every class the entity holds
 */
public record EntityInfo(UUID id, String type, double x, double y, double z, Set<Kind> kinds) {

    public EntityInfo {
        kinds = Set.copyOf(kinds);
    }

    /** Whether the entity holds the given class. */
    public boolean is(Kind k) { return kinds.contains(k); }
}
