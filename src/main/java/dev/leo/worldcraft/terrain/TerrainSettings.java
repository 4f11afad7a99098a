package dev.leo.worldcraft.terrain;

import dev.leo.worldcraft.pattern.Mask;

import java.util.Map;

/** terrain.yml in data. */
public record TerrainSettings(
        boolean previewFirst,
        int reach,
        int maxRadius,
        Mask ground,
        Mask cover,
        Mask buryable,
        String brushItem,
        int brushMaxRadius,
        int brushRange,
        boolean brushShow,
        Map<String, Style> styles,
        Map<String, Map<String, Map<String, Double>>> sizes,
        Map<String, Map<String, Object>> defaults
) {
}
