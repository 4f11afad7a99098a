/*
 * Decides from an entity's set of Kinds whether a butcher pass kills it, under the flags given on
 * the command. of() turns command words into a Flag set, the constructor keeps its own copy of
 * that set, and kills() runs a fixed chain of checks in which the first matching Kind decides.
 */
package dev.leo.worldcraft.entity;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Which entities a butcher removes.
 *
 * <ul>
 *   <li>Players are never removed; {@link Kind#PLAYER} is checked first.</li>
 *   <li>Armor stands are removed only with {@code armorstands}.</li>
 *   <li>Anything else that is not {@link Kind#LIVING} is left alone.</li>
 *   <li>Monsters are removed by default. NPCs, named mobs, pets, golems, ambient
 *       creatures and animals each need their own flag, and {@code friendly} opts
 *       all of them in at once. Water creatures need {@code water}.</li>
 * </ul>
 */
public final class Butcher {

    public enum Flag {
        PETS,
        NPCS,
        GOLEMS,
        ANIMALS,
        AMBIENT,
        WATER,
        NAMED,
        ARMORSTANDS,
        FRIENDLY
    }

    /** The flag words the parser accepts, in help order. */
    public static final List<String> FLAGS =
            List.of("pets", "npcs", "golems", "animals", "ambient", "water",
                    "named", "armorstands", "friendly");

    /** The flags as a set. */
    private final Set<Flag> flags;

    public Butcher(Set<Flag> flags) {
        // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, so the empty
        // case is built separately. In both branches, later changes to the caller's set do not
        // reach this butcher.
        this.flags = flags.isEmpty() ? EnumSet.noneOf(Flag.class) : EnumSet.copyOf(flags);
    }

    /** Parses command flags to a butcher. Unrecognized words are ignored. */
    public static Butcher of(Set<String> given) {
        Set<Flag> f = EnumSet.noneOf(Flag.class);
        for (String g : given) {
            // Only words listed in FLAGS are converted, so valueOf never sees an unknown name.
            // Matching is case-sensitive, so "Pets" is dropped.
            if (FLAGS.contains(g)) f.add(Flag.valueOf(g.toUpperCase(Locale.ROOT)));
        }
        return new Butcher(f);
    }

    private boolean has(Flag f) { return flags.contains(f); }

    /** Whether a group of creatures may be killed: each group is safe until its own flag
     *  is given, and {@code friendly} opts every group in at once. */
    private boolean friendly(Flag f) { return has(f) || has(Flag.FRIENDLY); }

    /**
     * Whether one entity should be killed.
     *
     * @param k the entity's classes
     * @return true when this butcher kills it
     */
    public boolean kills(Set<Kind> k) {
        // Each check returns, so an entity holding several Kinds is decided by the earliest one in
        // this order.
        if (k.contains(Kind.PLAYER)) return false;                 // never, no flag helps
        if (k.contains(Kind.ARMOR_STAND)) return has(Flag.ARMORSTANDS);
        if (!k.contains(Kind.LIVING)) return false;                // items, arrows, boats...
        if (k.contains(Kind.NPC)) return friendly(Flag.NPCS);
        // A named entity is spared unless named or friendly is given. Even when allowed, the later
        // checks still decide, so a named cow also needs animals.
        if (k.contains(Kind.NAMED) && !friendly(Flag.NAMED)) return false;
        if (k.contains(Kind.PET)) return friendly(Flag.PETS);
        // Example: with flags {named}, a named monster gets past the named check and is killed
        // here, while a named pet would still need pets.
        if (k.contains(Kind.MONSTER)) return true;                 // the unscoped target
        if (k.contains(Kind.GOLEM)) return friendly(Flag.GOLEMS);
        // friendly does not reach water creatures; only the water flag kills them.
        if (k.contains(Kind.WATER)) return has(Flag.WATER);        // unscoped never takes one
        if (k.contains(Kind.AMBIENT)) return friendly(Flag.AMBIENT);
        if (k.contains(Kind.ANIMAL)) return friendly(Flag.ANIMALS);
        // A living entity in none of the groups, for example one with Kinds {LIVING} only, dies
        // only when friendly is given.
        return has(Flag.FRIENDLY);                                 // anything else: explicit only
    }
}
