/*
 * Works out each player's edit quotas from permission groups in the configuration. load reads the
 * limits section into one Group per name, with null fields for settings a group leaves out, and
 * then fills the default group's gaps from DEFAULT_GROUP. resolve starts from that completed
 * default group and folds in every group the permission predicate grants. Numbers take the
 * maximum, worlds take the union, and blocked blocks and entities take the intersection. Limits is
 * only built by load, so resolve can rely on a "default" group whose numbers, worlds and blocked
 * entities are never null.
 */
package dev.leo.worldcraft.config;

import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Quotas per permission group: how many blocks an edit may change, how many
 * jobs at once, in which worlds and which blocks and entities are blocked. A
 * player belongs to the groups whose permission {@code worldcraft.limit.<name>}
 * they have; their quota is the most generous of those groups and their
 * worlds add up. A block or entity stays blocked only if every one of their
 * groups blocks it. With no group, they get "default".
 */
public final class Limits {

    /**
     * A null field means the group leaves that setting out, and resolve then uses the default
     * group's value. blockedSet tells an absent blocked_blocks key (use the default's mask) apart
     * from a present one whose mask is null because the list was empty or every entry failed
     * (block nothing).
     */
    public record Group(String name, Long maxBlocks, Integer maxJobs, Set<String> worlds, Mask blocked, boolean blockedSet, Integer maxEntities, Set<String> blockedEntities) {
        /**
         * Leaves maxEntities and blockedEntities null, so they fall back to the default group in
         * resolve.
         */
        public Group(String name, Long maxBlocks, Integer maxJobs, Set<String> worlds, Mask blocked, boolean blockedSet) {
            this(name, maxBlocks, maxJobs, worlds, blocked, blockedSet, null, null);
        }
    }

    /** A player's quota, resolved from their groups. */
    public record Resolved(long maxBlocks, int maxJobs, Set<String> worlds, List<Mask> blocked,
                           List<String> groups, int maxEntities, Set<String> blockedEntities) {
        /**
         * Exact match on the namespaced lowercase id that entityId produces, so callers must pass
         * the same form, such as "minecraft:tnt".
         */
        public boolean isEntityBlocked(String type) {
            return blockedEntities.contains(type);
        }

        /**
         * Stored world names are lowercased in load, so the argument is lowercased too; a "*"
         * entry admits every world.
         */
        public boolean world(String world) {
            return worlds.contains("*") || worlds.contains(world.toLowerCase(java.util.Locale.ROOT));
        }

        /** Whether every group's blocked mask matches this material with its properties. */
        public boolean isBlocked(String material, Map<String, String> blockData) {
            // resolve clears the list when every mask is null, so an empty list means nothing is
            // blocked.
            if (blocked.isEmpty()) {
                return false;
            }
            for (Mask m : blocked) {
                // A null mask stands for a group that blocks nothing, and since a block must be
                // blocked by every group, no block is blocked.
                if (m == null || !m.test(material, blockData)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** The entities blocked by default. */
    public static final Set<String> DEFAULT_BLOCKED_ENTITIES = Set.of(
            "minecraft:command_block_minecart", "minecraft:spawner_minecart", "minecraft:tnt",
            "minecraft:tnt_minecart", "minecraft:falling_block", "minecraft:wither",
            "minecraft:ender_dragon");

    /** Fallback quota when the configuration has no default group or leaves settings out. */
    public static final Group DEFAULT_GROUP = new Group("default", 50_000L, 2, Set.of("*"), null, false,
            200, DEFAULT_BLOCKED_ENTITIES);

    public static final String PERMISSION_PREFIX = "worldcraft.limit.";
    /**
     * Only used to warn about unknown keys; the reads below name their keys directly.
     */
    private static final List<String> KEYS = List.of("max_blocks", "max_jobs", "worlds", "blocked_blocks",
            "max_entities", "blocked_entities");

    /**
     * Kept in configuration order, so resolve visits groups, and lists their names, in that order.
     * After load it always holds "default".
     */
    private final Map<String, Group> groups;

    private Limits(Map<String, Group> groups) {
        this.groups = groups;
    }

    public Map<String, Group> groups() {
        return groups;
    }

    /**
     * With no known entity types, no blocked_entities id is rejected as unknown.
     */
    public static Limits load(ConfigurationSection section, Parser parser, String file, Issues issues) {
        return load(section, parser, file, issues, List.of());
    }

    public static Limits load(ConfigurationSection section, Parser parser, String file, Issues issues,
            java.util.Collection<String> knownEntities) {
        Map<String, Group> groups = new LinkedHashMap<>();
        // No limits section at all: the player gets the built-in quota alone.
        if (section == null) {
            groups.put("default", DEFAULT_GROUP);
            return new Limits(groups);
        }
        for (String name : section.getKeys(false)) {
            String path = "limits." + name;
            ConfigurationSection s = section.getConfigurationSection(name);
            if (s == null) {
                issues.error(file, path, "must be a section with max_blocks, max_jobs, worlds or blocked_blocks");
                continue;
            }
            // The name becomes the permission suffix, for example "vip" gives
            // worldcraft.limit.vip, so it is checked before anything else in the group is read.
            if (!name.matches("[a-z0-9_-]+")) {
                issues.error(file, path, "group names use lowercase letters, numbers, '_' and '-' (it is part of a permission)");
                continue;
            }
            for (String k : s.getKeys(false)) {
                if (!KEYS.contains(k)) {
                    issues.warn(file, path + "." + k, "unknown setting" + dev.leo.worldcraft.config.Issues.hint(k, KEYS));
                }
            }
            // number returns null both when the key is missing and when its value is rejected, so
            // a bad value falls back like a missing one.
            Long max = number(s, "max_blocks", path, file, issues, 1, 2_000_000_000L);
            Long jobs = number(s, "max_jobs", path, file, issues, 1, 100);
            Set<String> worlds = null;
            // An empty list gives an empty set rather than null. Both add nothing beyond the
            // default group's worlds, which resolve always starts from.
            if (s.contains("worlds")) {
                worlds = new LinkedHashSet<>();
                for (String w : s.getStringList("worlds")) {
                    worlds.add(w.toLowerCase(Locale.ROOT));
                }
            }
            Mask blocked = null;
            boolean blockedSet = s.contains("blocked_blocks");
            if (blockedSet) {
                // Each entry is parsed as a mask; their terms form one mask.
                List<String> entries = s.getStringList("blocked_blocks");
                // An empty list leaves blocked null with blockedSet true, which means this group
                // blocks no blocks.
                if (!entries.isEmpty()) {
                    List<Mask.Term> terms = new ArrayList<>();
                    for (int i = 0; i < entries.size(); i++) {
                        try {
                            terms.addAll(parser.mask(entries.get(i)).terms());
                        } catch (ParseException e) {
                            issues.error(file, path + ".blocked_blocks[" + i + "]", e.getMessage() + ": skipped");
                        }
                    }
                    blocked = terms.isEmpty() ? null : new Mask(terms, String.join(", ", entries));
                }
            }
            // Unlike max_blocks and max_jobs, zero is allowed here.
            Long ents = number(s, "max_entities", path, file, issues, 0, 1_000_000);
            Set<String> blockedEnts = null;
            if (s.contains("blocked_entities")) {
                blockedEnts = new LinkedHashSet<>();
                // Unknown ids are reported and skipped when the known entity types are given.
                List<String> entries = s.getStringList("blocked_entities");
                for (int i = 0; i < entries.size(); i++) {
                    String id = entityId(entries.get(i));
                    // An empty collection turns the check off and every id is kept.
                    if (!knownEntities.isEmpty() && !knownEntities.contains(id)) {
                        issues.error(file, path + ".blocked_entities[" + i + "]",
                                "unknown entity '" + entries.get(i) + "'"
                                        + dev.leo.worldcraft.config.Issues.hint(id.replace("minecraft:", ""),
                                                knownEntities.stream().map(t -> t.replace("minecraft:", "")).toList())
                                        + ": skipped");
                        continue;
                    }
                    blockedEnts.add(id);
                }
            }
            // The ranges checked by number (at most 100 and 1,000,000) fit in an int, so intValue
            // loses nothing.
            groups.put(name, new Group(name, max, jobs == null ? null : jobs.intValue(), worlds, blocked, blockedSet,
                    ents == null ? null : ents.intValue(), blockedEnts));
        }
        if (!groups.containsKey("default")) {
            issues.warn(file, "limits", "no 'default' group: using max_blocks 50000, max_jobs 2, all worlds");
            groups.put("default", DEFAULT_GROUP);
        } else {
            // What the default group leaves out comes from the built-in defaults.
            Group d = groups.get("default");
            // blocked and blockedSet are carried over as configured and not filled in, because
            // DEFAULT_GROUP has no mask either. After this step the default group's numbers,
            // worlds and blocked entities are never null.
            groups.put("default", new Group("default", d.maxBlocks() == null ? DEFAULT_GROUP.maxBlocks() : d.maxBlocks(),
                    d.maxJobs() == null ? DEFAULT_GROUP.maxJobs() : d.maxJobs(),
                    d.worlds() == null ? DEFAULT_GROUP.worlds() : d.worlds(),
                    d.blocked(), d.blockedSet(),
                    d.maxEntities() == null ? DEFAULT_GROUP.maxEntities() : d.maxEntities(),
                    d.blockedEntities() == null ? DEFAULT_GROUP.blockedEntities() : d.blockedEntities()));
        }
        return new Limits(groups);
    }

    /** The namespaced form of an entity id, accepting the bare name. */
    public static String entityId(String name) {
        // Example: " Creeper " becomes "minecraft:creeper". An id that already has a namespace,
        // such as "mymod:thing", is only trimmed and lowercased.
        String n = name.trim().toLowerCase(java.util.Locale.ROOT);
        return n.contains(":") ? n : "minecraft:" + n;
    }

    private static Long number(ConfigurationSection s, String key, String path, String file, Issues issues,
                               long min, long max) {
        Object v = s.get(key);
        if (v == null) {
            return null;
        }
        // Rejects anything that is not a YAML number, such as the string "5". Also rejects
        // fractions: 2.5 differs from rint(2.5), while 3.0 passes and gives 3. Bounds are then
        // compared on the long value.
        if (!(v instanceof Number n) || n.doubleValue() != Math.rint(n.doubleValue())
                || n.longValue() < min || n.longValue() > max) {
            issues.error(file, path + "." + key, "'" + v + "' must be a whole number from " + min + " to "
                    + max + ": ignored");
            return null;
        }
        return n.longValue();
    }

    /**
     * The player's quota from the default group and the groups they have the
     * permission for: the most generous numbers, all their worlds, and only
     * the blocks and entities that every one of those groups blocks.
     */
    public Resolved resolve(java.util.function.Predicate<String> hasPermission) {
        // The default group is the base every player gets, and its fields are non-null because
        // load completed it.
        Group d = groups.get("default");
        long max = d.maxBlocks();
        int jobs = d.maxJobs();
        Set<String> worlds = new LinkedHashSet<>(d.worlds());
        List<Mask> blocked = new ArrayList<>();
        List<String> names = new ArrayList<>(List.of("default"));
        int ents = d.maxEntities();
        Set<String> blockedEnts = null;
        boolean any = false;
        for (Group g : groups.values()) {
            // The default group is already the base, so it is skipped even when the player has
            // worldcraft.limit.default.
            if (g.name().equals("default") || !hasPermission.test(PERMISSION_PREFIX + g.name())) {
                continue;
            }
            any = true;
            names.add(g.name());
            // The most generous limit wins.
            if (g.maxBlocks() != null) {
                // Example: default 50000 and a granted group with 200000 give 200000; a granted
                // group with 10000 leaves 200000, so a group can never lower the quota.
                max = Math.max(max, g.maxBlocks());
            }
            if (g.maxJobs() != null) {
                jobs = Math.max(jobs, g.maxJobs());
            }
            // A group without its own worlds contributes the default's, which are already in the
            // set.
            worlds.addAll(g.worlds() == null ? d.worlds() : g.worlds());
            if (g.maxEntities() != null) {
                ents = Math.max(ents, g.maxEntities());
            }
            // Blocked entities intersect: a mob stays blocked only if every group blocks it.
            Set<String> be = g.blockedEntities() == null ? d.blockedEntities() : g.blockedEntities();
            // The first granted group seeds the set, and later groups can only shrink it.
            if (blockedEnts == null) {
                blockedEnts = new LinkedHashSet<>(be);
            } else {
                blockedEnts.retainAll(be);
            }
            // Blocked blocks intersect too: a block is blocked only if every group's mask matches it.
            if (g.blockedSet()) {
                // May add null when the group's list was empty, which makes isBlocked false for
                // every block.
                blocked.add(g.blocked());
            } else {
                blocked.add(d.blocked());
            }
        }
        // With no group, the default group's blocked blocks apply.
        if (!any) {
            // Without this, the list would be empty and nothing would be blocked even though the
            // default group has a mask.
            blocked.add(d.blocked());
        }
        // No mask at all: nothing is blocked.
        if (blocked.stream().allMatch(java.util.Objects::isNull)) {
            blocked.clear();
        }
        // Still null only when no group was granted, and then the default's set applies unchanged.
        if (blockedEnts == null) {
            blockedEnts = new LinkedHashSet<>(d.blockedEntities());
        }
        // Everything is copied into immutable collections, so a Resolved cannot change the groups'
        // sets. Set.copyOf does not keep the configuration order.
        return new Resolved(max, jobs, Set.copyOf(worlds), blocked, List.copyOf(names), ents,
                Set.copyOf(blockedEnts));
    }
}
