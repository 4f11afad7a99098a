// Stand-in of the Paper API: the base class of a plug-in's main class; the stand-in host creates it from plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

import standin.Host;

public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final Host.Meta meta;
    private final File dataFolder;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private boolean enabled;

    protected JavaPlugin() {
        Host.Loading loading = Host.LOADING.get();
        if (loading == null) throw new IllegalStateException("a plug-in is created by the server");
        server = loading.server();
        meta = loading.meta();
        dataFolder = loading.dataFolder();
        logger = Logger.getLogger(meta.name());
        for (String c : meta.commands().keySet()) commands.put(c.toLowerCase(Locale.ROOT), new PluginCommand(c, this));
    }

    @Override public String getName() { return meta.name(); }
    @Override public PluginMeta getPluginMeta() { return meta; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public Server getServer() { return server; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    /** The command this plug-in's plugin.yml declares under that name, or null. */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** A file of the plug-in's jar (its classpath here), or null. */
    public InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }

    /** Copies a file of the jar into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String resourcePath, boolean replace) {
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            File out = new File(dataFolder, resourcePath);
            if (out.exists() && !replace) return;
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs onEnable or onDisable when the state changes; the stand-in server calls this. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        try {
            if (enabled) onEnable();
            else onDisable();
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Error while " + (enabled ? "enabling " : "disabling ") + getName(), e);
            if (enabled) server.getPluginManager().disablePlugin(this);
        }
    }
}
