/*
 * Reads the formulas section of config.yml into timeouts and limits. With no config or no section,
 * DEFAULTS is returned unchanged. Each number is kept within a fixed range by Settings.Reader, and
 * the timeout is capped at max_timeout_ms. limits passes the steps, length and megabuf limits on
 * as Formula.Limits; the timeouts stay here.
 */
package dev.leo.worldcraft.config;

import dev.leo.worldcraft.formula.Formula;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The {@code formulas:} section of config.yml: the limits a formula runs
 * under (see {@code Formula.Limits}) and the timeout.
 */
public record FormulaSettings(int timeoutMs, int maxTimeoutMs, int maxSteps, int maxLength,
                              int megabufSize) {

    /**
     * In order: a 2000 ms timeout, a 10000 ms maximum, 100000 steps, length 1000 and a megabuf of
     * 65536.
     */
    public static final FormulaSettings DEFAULTS = new FormulaSettings(2000, 10000, 100000, 1000, 65536);

    static final List<String> KEYS = List.of(
            "timeout_ms", "max_timeout_ms", "max_steps", "max_length", "megabuf_size");

    public Formula.Limits limits() {
        // The two timeouts are not part of Formula.Limits.
        return new Formula.Limits(maxSteps, maxLength, megabufSize);
    }

    public static FormulaSettings load(ConfigurationSection config, Issues issues) {
        ConfigurationSection c = config == null ? null : config.getConfigurationSection("formulas");
        if (c == null) {
            return DEFAULTS;
        }
        String file = "config.yml";
        for (String k : c.getKeys(false)) {
            if (!KEYS.contains(k)) {
                issues.warn(file, "formulas." + k, "unknown setting" + Issues.hint(k, KEYS));
            }
        }
        FormulaSettings d = DEFAULTS;
        Settings.Reader r = new Settings.Reader(config, file, issues);
        // The maximum is read first so the timeout can be compared against it.
        int max = r.integer("formulas.max_timeout_ms", d.maxTimeoutMs, 100, 60000);
        int timeout = r.integer("formulas.timeout_ms", d.timeoutMs, 1, 60000);
        // For example, a timeout of 15000 with a maximum of 10000 draws a warning and becomes
        // 10000.
        if (timeout > max) {
            issues.warn(file, "formulas.timeout_ms",
                    timeout + " is more than max_timeout_ms (" + max + "): using " + max);
            timeout = max;
        }
        return new FormulaSettings(timeout, max,
                r.integer("formulas.max_steps", d.maxSteps, 1000, 10000000),
                r.integer("formulas.max_length", d.maxLength, 32, 10000),
                r.integer("formulas.megabuf_size", d.megabufSize, 0, 10000000));
    }
}
