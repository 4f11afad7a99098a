/*
 * The categories an entity can be tagged with; checks test membership in the entity's set, so one
 * entity may be LIVING, MONSTER and NAMED at once.
 */
package dev.leo.worldcraft.entity;

/**
 * The classes an entity can fall into. Butcher and remove filters key on these
 * rather than on type names. An entity may hold several at once.
 */
public enum Kind {
    PLAYER,      // never copied or removed by the tools
    LIVING,      // living creatures
    MONSTER,
    PET,
    NPC,
    GOLEM,
    ANIMAL,
    AMBIENT,
    WATER,       // water creatures
    NAMED,       // carries a custom name
    ARMOR_STAND,
    ITEM,        // dropped stacks
    PROJECTILE,
    ARROW,
    XP,          // experience orbs
    BOAT,
    MINECART,
    TNT,         // primed TNT
    FALLING,     // falling blocks
    PAINTING,
    ITEM_FRAME
}
