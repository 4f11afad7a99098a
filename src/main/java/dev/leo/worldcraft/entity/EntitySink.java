package dev.leo.worldcraft.entity;

import java.util.UUID;

/**
 * Where a stage reports the entities it removes, adds or re-issues. Every callback
 * is optional and does nothing by default.
 */
public interface EntitySink {

    /** The default sink: drops everything. */
    EntitySink NONE = new EntitySink() {};

    /** An entity removed from the world, with the copy taken before removal. */
    default void removed(UUID id, EntityCopy copy) {}

    /** An entity placed without a recorded original id. */
    default void added(UUID id, EntityCopy copy) {}

    /** A remap: the entity recorded as {@code old} now exists as {@code now}. */
    default void remapped(UUID old, UUID now) {}
}
