/*
 * Reads the api section of config.yml into an ApiSettings. When the config or the section is
 * absent, the defaults are returned: enabled, with no groups. Unknown keys and unknown limits
 * group names are reported to Issues and skipped instead of failing. limits turns the stored group
 * names into a Limits.Resolved by treating each group as a permission the plugin holds.
 */
package dev.leo.worldcraft.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The {@code api:} section of config.yml: whether Worldcraft can be driven
 * by another plugin, and which limits groups that plugin's edits use.
 *
 * @param enabled      whether another plugin may edit through the API at all
 * @param pluginGroups the limits groups a plugin's edits count against
 */
public record ApiSettings(boolean enabled, List<String> pluginGroups) {

    public static final ApiSettings DEFAULTS = new ApiSettings(true, List.of());

    /**
     * The only keys the api section may hold; any other key draws a warning with a close-match
     * hint.
     */
    static final List<String> KEYS = List.of("enabled", "plugin_groups");

    private static final String FILE = "config.yml";

    /** The limits a plugin's edit runs under, resolved from its {@code plugin_groups}. */
    public Limits.Resolved limits(Limits limits) {
        // Each group g becomes the permission "worldcraft.limit.g". For example, groups [vip]
        // resolve as if the edit held only "worldcraft.limit.vip".
        Set<String> perms = Set.copyOf(pluginGroups.stream()
                .map(g -> "worldcraft.limit." + g).toList());
        return limits.resolve(perms::contains);
    }

    public static ApiSettings load(
            ConfigurationSection config, Limits limits, Issues issues) {
        if (config == null) {
            return DEFAULTS;
        }
        ConfigurationSection c = config.getConfigurationSection("api");
        if (c == null) {
            return DEFAULTS;
        }
        for (String k : c.getKeys(false)) {
            if (!KEYS.contains(k)) {
                issues.warn(FILE, "api." + k, "unknown setting" + Issues.hint(k, KEYS));
            }
        }
        // The reader works on the whole config, which is why the paths below carry the "api."
        // prefix.
        Settings.Reader r = new Settings.Reader(config, FILE, issues);

        List<String> groups = new ArrayList<>();
        for (String g : r.list("api.plugin_groups", List.of())) {
            String name = g.toLowerCase(Locale.ROOT);
            // When limits is null, no name is checked and every name is accepted.
            if (limits != null && !limits.groups().containsKey(name)) {
                issues.warn(FILE, "api.plugin_groups", "there is no limits group '" + g + "'"
                        + Issues.hint(name, limits.groups().keySet()) + ": skipped");
                continue;
            }
            // Names are lowercased before this test. So ["VIP", "vip", "default"] gives just
            // [vip], in first-seen order.
            if (!name.equals("default") && !groups.contains(name)) {
                groups.add(name);
            }
        }
        return new ApiSettings(r.bool("api.enabled", DEFAULTS.enabled), List.copyOf(groups));
    }
}
