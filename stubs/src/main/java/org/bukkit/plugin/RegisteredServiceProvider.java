// Stand-in of the Paper API: one registered service.
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {
    private final T provider;
    private final Plugin plugin;

    /**
     * Unlike Paper, this stub drops the service and priority.
     */
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() { return provider; }
    public Plugin getPlugin() { return plugin; }
}
