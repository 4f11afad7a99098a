package dev.leo.worldcraft.region;

/** How a shape is filled. */
public enum Shape {
    FILL,

    WALLS,

    FACES
}
