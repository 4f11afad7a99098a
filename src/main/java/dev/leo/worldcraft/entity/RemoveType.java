/*
 * Turns a remove command word into a named entity predicate. parse() first maps fixed group words
 * to a Kind. Otherwise it treats the word as a type id, adding the minecraft: namespace when none
 * is given, and accepts it only if the supplied registry lists it. words() builds the completion
 * list from the same groups and registry.
 */
package dev.leo.worldcraft.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * One thing remove can be asked to clear: a group word matched by {@link Kind}, or a
 * single entity type matched exactly. Types are checked against the given registry
 * names, so an unknown word is refused.
 */
public record RemoveType(String name, Predicate<EntityInfo> test) {

    /** The group words, in help order. */
    public static final List<String> GROUPS = List.of(
        "items",
        "arrows",
        "projectiles",
        "xp",
        "boats",
        "minecarts",
        "tnt",
        "falling",
        "paintings",
        "itemframes",
        "armorstands"
    );

    /** Whether this type matches the entity; players never match. */
    public boolean matches(EntityInfo e) {
        return !e.is(Kind.PLAYER) && test.test(e);
    }

    /**
     * Resolves a command word, or {@code null} if it is unknown. A type name must be
     * present in the given registry names, and {@code minecraft:player} is refused.
     */
    public static RemoveType parse(String text, Collection<String> types) {
        // Trimming and lower-casing make " Items" and "ITEMS" resolve the same way.
        String t = text.trim().toLowerCase(Locale.ROOT);
        Kind k = switch (t) {
            case "items" -> Kind.ITEM;
            case "arrows" -> Kind.ARROW;
            case "projectiles" -> Kind.PROJECTILE;
            case "xp" -> Kind.XP;
            case "boats" -> Kind.BOAT;
            case "minecarts" -> Kind.MINECART;
            case "tnt" -> Kind.TNT;
            case "falling" -> Kind.FALLING;
            case "paintings" -> Kind.PAINTING;
            case "itemframes" -> Kind.ITEM_FRAME;
            case "armorstands" -> Kind.ARMOR_STAND;
            default -> null;
        };
        if (k != null) return new RemoveType(t, e -> e.is(k));

        // Example: "pig" becomes minecraft:pig, while "mymod:thing" is kept whole and must be
        // listed exactly like that.
        String id = t.contains(":") ? t : "minecraft:" + t;
        if (types.contains(id) && !id.equals("minecraft:player")) {
            // The stored name drops only the minecraft: prefix, so other namespaces keep theirs.
            // The predicate compares the full id exactly.
            return new RemoveType(id.replace("minecraft:", ""), e -> e.type().equals(id));
        }
        // Reached for an unknown word, or when the player type is asked for by name.
        return null;
    }

    /**
     * The words offered on completion: the groups, then every type except the player,
     * without the {@code minecraft:} prefix.
     */
    public static List<String> words(Collection<String> types) {
        List<String> out = new ArrayList<>(GROUPS);
        for (String s : types) {
            // Registry order is kept. A type whose bare name equals a group word appears twice,
            // and parse() resolves that word to the group.
            if (!s.equals("minecraft:player")) out.add(s.replace("minecraft:", ""));
        }
        return out;
    }
}
