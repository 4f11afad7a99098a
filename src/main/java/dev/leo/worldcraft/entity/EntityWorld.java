package dev.leo.worldcraft.entity;

import java.util.List;
import java.util.UUID;

/**
 * The entity backend the stages work through. {@link #ready} is asked before a
 * chunk's entities are touched; a stage that gets {@code false} asks again on a
 * later step.
 */
public interface EntityWorld {

    /** True once the chunk's entities can be touched. */
    boolean ready(int cx, int cz);

    /** The entities in a chunk. Only called on a ready chunk. */
    List<EntityInfo> list(int cx, int cz);

    /** A copy of one entity, or {@code null} if it no longer exists. */
    EntityCopy copy(UUID id);

    /** The entity's current type, or {@code null} if it is gone. */
    String type(UUID id);

    /** Removes the entity. False if it was already gone. */
    boolean remove(UUID id);

    /** Places the copy and returns the new entity's uuid, or {@code null} if it
     *  could not be placed. */
    UUID spawn(EntityCopy copy);
}
