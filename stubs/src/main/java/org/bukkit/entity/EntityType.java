// Stand-in of the Paper API: the entity types of the stand-in, each with the API interface its entities have.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Lists only some types, and several map to a broader interface than Paper's, such as COW to
 * Animals.
 */
public enum EntityType implements Keyed {
    ARMOR_STAND(ArmorStand.class), ARROW(AbstractArrow.class), BAT(Ambient.class), CHICKEN(Chicken.class),
    COMMAND_BLOCK_MINECART(Minecart.class), COW(Animals.class), CREEPER(Enemy.class), ENDER_DRAGON(Enemy.class),
    EXPERIENCE_ORB(ExperienceOrb.class), FALLING_BLOCK(FallingBlock.class), IRON_GOLEM(IronGolem.class),
    ITEM(Item.class), ITEM_FRAME(ItemFrame.class), MINECART(Minecart.class), OAK_BOAT(Boat.class),
    PAINTING(Painting.class), PIG(Pig.class), SHEEP(Animals.class), SKELETON(Enemy.class), SNOW_GOLEM(Snowman.class),
    SPAWNER_MINECART(Minecart.class), SQUID(WaterMob.class), TNT(TNTPrimed.class), TNT_MINECART(Minecart.class),
    VILLAGER(NPC.class), WITHER(Enemy.class), WOLF(Tameable.class), ZOMBIE(Enemy.class), PLAYER(Player.class),
    UNKNOWN(null);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) { this.entityClass = entityClass; }

    public Class<? extends Entity> getEntityClass() { return entityClass; }

    /**
     * UNKNOWN gives minecraft:unknown here, while Paper throws for it.
     */
    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
