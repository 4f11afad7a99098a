/*
 * Public contract that other plugins use. get() looks up the provider this plugin registers with
 * Bukkit's ServicesManager during enabling, and fails fast with instructions when no provider is
 * registered.
 */
package dev.leo.worldcraft.api;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.util.BlockVector;

/**
 * Public entry point for integrators.
 *
 * <p>The API is exposed as a Bukkit service ({@code ServicesManager}).
 * Get it from another plugin with:
 * <pre>{@code
 * WorldcraftApi api = WorldcraftApi.get();
 * }</pre>
 * and declare {@code depend: [Worldcraft]} in your plugin.yml.</p>
 */
public interface WorldcraftApi {

    /** API version. */
    int API_VERSION = 1;

    /**
     * Retrieve the API from another plugin.
     * @throws IllegalStateException if Worldcraft is not enabled
     */
    static WorldcraftApi get() {
        RegisteredServiceProvider<WorldcraftApi> rsp = Bukkit.getServicesManager().getRegistration(WorldcraftApi.class);
        // A null registration means the provider is not registered, for example because enabling
        // stopped early or the plugin is not loaded.
        if (rsp == null)
            throw new IllegalStateException(
                    "Worldcraft is not enabled on this server: add depend: [Worldcraft] to your plugin.yml");
        return rsp.getProvider();
    }

    /** API version (the one present in the Worldcraft jar). */
    int apiVersion();

    /** Worldcraft plugin version. */
    String pluginVersion();

    /** The player's current selection, if present. */
    Optional<Selection> selection(Player player);

    /** Sets the player's selection, as if they had made it with the tools. */
    void select(Player player, World world, BlockVector first, BlockVector second);

    /** Removes the player's selection. */
    void clearSelection(Player player);

    /** Begins a fluent edit executed on behalf of {@code plugin}. */
    EditBuilder edit(Plugin plugin);
}
