/*
 * Starts and stops the plugin. onEnable copies missing default files, builds the block registry
 * and loads the configuration, then opens the undo history on a dedicated IO worker. If the
 * history cannot be read, it stops there. Otherwise it creates each system, some with its own
 * single-thread daemon executor, publishes the API service and binds the command. onDisable stops
 * these systems in a fixed order and always drains the history writer last. reload swaps in a
 * fresh configuration that secondary threads read through config().
 */
package dev.leo.worldcraft;

import dev.leo.worldcraft.api.WorldcraftApi;
import dev.leo.worldcraft.command.WorldcraftCommand;
import dev.leo.worldcraft.config.Issues;
import dev.leo.worldcraft.config.LoadedConfig;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.config.Settings;
import dev.leo.worldcraft.history.HistoryStore;
import dev.leo.worldcraft.paper.Api;
import dev.leo.worldcraft.paper.BrushTool;
import dev.leo.worldcraft.paper.Edits;
import dev.leo.worldcraft.paper.Formulas;
import dev.leo.worldcraft.paper.Images;
import dev.leo.worldcraft.paper.PaperBlocks;
import dev.leo.worldcraft.paper.Regen;
import dev.leo.worldcraft.paper.Schematics;
import dev.leo.worldcraft.paper.Structures;
import dev.leo.worldcraft.paper.Terrain;
import dev.leo.worldcraft.paper.Tools;
import dev.leo.worldcraft.paper.Wand;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Worldcraft plugin entry point: loads configuration and starts the systems. */
public final class Worldcraft extends JavaPlugin {

  /**
   * Default files copied from the jar on first start; a file already on disk is never overwritten,
   * because of the exists check and the false overwrite flag.
   */
  private static final List<String> FILES =
      List.of("config.yml", "messages.yml",
          "presets.yml", "terrain.yml");
  /**
   * Volatile so that secondary threads calling config() see the object most recently set by
   * reload(); the other fields are only assigned during onEnable.
   */
  private volatile LoadedConfig config;
  private Messages messages;
  private PaperBlocks blocks;
  private ExecutorService io;
  private Edits edits;
  private Wand wand;
  private WorldcraftCommand command;
  private ExecutorService terrainThread;
  private Terrain terrain;
  private BrushTool brush;
  private Tools tools;
  private Structures structures;
  private ExecutorService schematicThread;
  private Schematics schematics;
  private ExecutorService formulaThread;
  private Formulas formulas;
  private ExecutorService imageThread;
  private Images images;
  private ExecutorService snapshotThread;
  private Regen regen;

  @Override
  public void onEnable() {
    for (String f : FILES) {
      if (!new File(getDataFolder(), f).exists()) {
        saveResource(f, false);
      }
    }
    // The block registry is needed by the first configuration load.
    blocks = new PaperBlocks();
    // Runs before wand, brush and tools exist, so its restart calls are skipped here; it must come
    // before the settings are read for pruning below.
    reload();

    // One thread serialises every history write in submission order; daemon so it never keeps the
    // JVM alive, and onDisable waits up to 20 seconds for it to drain.
    io = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "Worldcraft-IO");
      t.setDaemon(true);
      return t;
    });
    HistoryStore history =
        new HistoryStore(getDataFolder().toPath().resolve("history"), io);
    try {
      // load() returns a count of edits it found still running at the last shutdown; a positive
      // count is only reported, and loading continues.
      int interrupted = history.load();
      if (interrupted > 0) {
        getLogger().warning(interrupted
            + " edit(s) were still running at shutdown: they can" +
            " be undone like any other");
      }
      Settings s = this.config.settings();
      // Pruning uses the current time, the per-player maximum and the keep-days limit from the
      // settings just loaded, and returns how many edits it removed.
      int pruned = history.prune(
          System.currentTimeMillis(),
          s.historyMaxPerPlayer(),
          s.historyKeepDays());
      if (pruned > 0) {
        getLogger().info("Removed " + pruned
            + " old edit(s) from the undo history");
      }
    } catch (Exception e) {
      getLogger().severe("Could not read the undo " +
          "history (" + e.getMessage() + "): Worldcraft " +
          "is disabled to protect your data");
      // Enabling ends here before edits and the other systems exist, so onDisable's null checks
      // skip them; io already exists, so its finally block still shuts the writer down.
      getServer().getPluginManager().disablePlugin(this);
      return;
    }
    edits = new Edits(this, blocks, history, io);
    try {
      // A failed warm-up only logs a warning and enabling continues.
      edits.warmUp();
    } catch (RuntimeException e) {
      getLogger().warning("Warm-up skipped: " + e);
    }
    wand = new Wand(this);
    getServer().getPluginManager().registerEvents(wand, this);
    wand.startOutline();

    // This executor is also handed out by compute() as the shared background thread.
    terrainThread = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "Worldcraft-Terrain");
      t.setDaemon(true);
      return t;
    });
    terrain = new Terrain(this, terrainThread);
    brush = new BrushTool(this);
    getServer().getPluginManager().registerEvents(brush, this);
    brush.start();

    tools = new Tools(this);
    getServer().getPluginManager().registerEvents(tools, this);
    tools.start();
    structures = new Structures(this);
    structures.scan();
    schematicThread = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "Worldcraft-Schematics");
      t.setDaemon(true);
      return t;
    });
    schematics =
        new Schematics(this, schematicThread);
    schematics.start();

    formulaThread = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "Worldcraft-Formula");
      t.setDaemon(true);
      return t;
    });
    formulas = new Formulas(this, formulaThread);

    imageThread = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "Worldcraft-Images");
      t.setDaemon(true);
      return t;
    });
    images = new Images(this, imageThread);

    // Created here but given to no system in this method; other code reaches it through
    // snapshotThread().
    snapshotThread = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "Worldcraft-Snapshots");
      t.setDaemon(true);
      return t;
    });
    regen = new Regen(this);
    regen.cleanLeftovers();

    // Registered only after every system exists, so WorldcraftApi.get() in another plugin resolves
    // to this Api instance.
    getServer().getServicesManager().register(
        WorldcraftApi.class, new Api(this),
        this, ServicePriority.Normal);

    command = new WorldcraftCommand(this);
    PluginCommand cmd = getCommand("worldcraft");
    // getCommand returns null when plugin.yml does not declare the command; the executor and tab
    // completer are then not bound.
    if (cmd != null) {
      cmd.setExecutor(command);
      cmd.setTabCompleter(command);
    }
  }

  @Override
  public void onDisable() {
    // Every step is null-checked because onEnable may have returned early. Loops are stopped
    // first, then the compute threads are interrupted and their queued tasks dropped by
    // shutdownNow.
    try {
      if (wand != null) {
        wand.stop();
      }
      if (brush != null) {
        brush.stop();
      }
      if (tools != null) {
        tools.stop();
      }
      if (terrainThread != null) {
        terrainThread.shutdownNow();
      }
      if (formulaThread != null) {
        formulaThread.shutdownNow();
      }
      if (imageThread != null) {
        imageThread.shutdownNow();
      }
      if (snapshotThread != null) {
        snapshotThread.shutdownNow();
      }
      if (regen != null) {
        regen.shutdown();
      }
      if (schematicThread != null) {
        // shutdown rather than shutdownNow lets queued schematic tasks finish, but the wait is
        // capped at five seconds.
        schematicThread.shutdown();
        try {
          schematicThread.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          // The interrupt flag is restored so the server thread still sees the interruption.
          Thread.currentThread().interrupt();
        }
      }
      if (edits != null) {
        edits.shutdown();
      }
    } finally {
      // The worker that writes the history drains here, even if shutting
      // down the rest failed above.
      if (io != null) {
        // Shut down last so that history writes queued by the earlier shutdown steps are still
        // accepted and run.
        io.shutdown();
        try {
          // On timeout it only logs; the daemon thread does not block JVM exit.
          if (!io.awaitTermination(20, TimeUnit.SECONDS)) {
            getLogger().severe(
                "The undo history did not finish writing");
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /** Reloads all configuration files and returns the result. */
  public LoadedConfig reload() {
    // Messages are rebuilt from the data-folder file, with the bundled resource passed alongside.
    messages = new Messages(new File(getDataFolder(), "messages.yml"),
        getResource("messages.yml"));
    // The previous configuration is passed in, and it is null on the first call from onEnable.
    LoadedConfig cfg = LoadedConfig.load(getDataFolder(), blocks, config);
    this.config = cfg;
    // ERROR issues are logged as warnings and the rest as notes; the new configuration replaces
    // the old one either way.
    for (Issues.Issue i : cfg.issues().all()) {
      if (i.level() == Issues.Level.ERROR) {
        getLogger().warning("Config error: " + i);
      } else {
        getLogger().info("Config note: " + i);
      }
    }
    // These restarts run only after the new configuration is stored; on the first call from
    // onEnable all three are still null.
    if (wand != null) {
      wand.startOutline();
    }
    if (brush != null) {
      brush.start();
    }
    if (tools != null) {
      tools.start();
    }
    return cfg;
  }

  /** The current configuration; accessible from secondary threads. */
  public LoadedConfig config() {
    return config;
  }

  public Messages messages() {
    return messages;
  }

  public Edits edits() {
    return edits;
  }

  public Wand wand() {
    return wand;
  }

  public Terrain terrain() {
    return terrain;
  }

  public BrushTool brush() {
    return brush;
  }

  public Tools tools() {
    return tools;
  }

  public Structures structures() {
    return structures;
  }

  public Schematics schematics() {
    return schematics;
  }

  public Images images() {
    return images;
  }

  public Regen regen() {
    return regen;
  }

  public ExecutorService snapshotThread() {
    return snapshotThread;
  }

  public Formulas formulas() {
    return formulas;
  }

  public WorldcraftCommand command() {
    return command;
  }

  /** The thread that writes the undo history. */
  public ExecutorService io() {
    return io;
  }

  /** The terrain thread, shared for background computations. */
  public ExecutorService compute() {
    // The same executor as the terrain system, so background work submitted here queues behind
    // terrain tasks.
    return terrainThread;
  }
}
