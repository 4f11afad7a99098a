/*
 * Turns a selection into tree, flora or pumpkin placements and submits them as one edit. Each
 * command widens the region one block upward (readBox), checks its volume against the sender's
 * limits (fits), and fills a Snapshot through Edits.readOrCancel. It then classifies the
 * snapshot's distinct block ids once with ids() and lets NatureMath pick spots on the plugin's
 * compute executor via compute(). Results come back on the main thread and end in request(), which
 * wraps a position-to-block map in a PointsSource. forest and plant take a finished callback that
 * is run on every exit path, including errors.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.config.Limits;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.config.NatureSettings;
import dev.leo.worldcraft.edit.EditSource;
import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.edit.Snapshot;
import dev.leo.worldcraft.nature.NatureMath;
import dev.leo.worldcraft.nature.TreeKind;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Parser;
import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Forests, single trees, flora and pumpkins. A selection is read and scored into spots off the main
 * thread, and the result is submitted as one edit request through {@link Edits}.
 */
public final class Nature {

  private final Worldcraft plugin;

  public Nature(Worldcraft plugin) { this.plugin = plugin; }

  private Edits edits() { return plugin.edits(); }
  private PaperBlocks blocks() { return edits().blocks(); }
  private Messages msg() { return plugin.messages(); }
  private NatureSettings settings() { return plugin.config().nature(); }

  /** trees of one kind on the soil of a region, at the given density */
  public void forest(CommandSender who, World w, Region region, TreeKind kind, double density,
                     String kindLabel, String detail, boolean preview, Runnable finished) {
    Box read = readBox(w, region);
    // If no box can be read or it is over the limit, the command ends here and finished still
    // runs.
    if (read == null || !fits(who, read)) { finished.run(); return; }
    Mask.Compiled soil;
    try {
      // The kind's extra soil, when not empty, is appended to the configured list as one more
      // comma-separated entry. For example, "grass_block, dirt" plus "mud" gives "grass_block,
      // dirt, mud".
      String extra = kind.extraSoil();
      soil = plugin.config().parser().mask(settings().soil() + (extra.isEmpty() ? "" : ", " + extra))
          .compile(blocks().table());
    } catch (ParseException e) {
      who.sendMessage(msg().get("error", "message", e.getMessage())); finished.run(); return;
    }
    // The same seed is handed to both spot selection and plant.
    long seed = ThreadLocalRandom.current().nextLong();
    int max = settings().maxTrees();
    Snapshot snap = new Snapshot(read);
    edits().readOrCancel(who, w, read, kindLabel, snap, () -> {
      // The predicates are built inside the callback, after the snapshot is filled, because ids()
      // only inspects ids the snapshot contains.
      IntPredicate isSoil = ids(snap, soil::test);
      IntPredicate free = ids(snap, free());
      compute(who, () -> NatureMath.spots(snap, region, isSoil, free, density, seed, max), spots -> {
        if (spots.length == 0) { who.sendMessage(msg().get("trees-no-ground")); finished.run(); return; }
        plant(who, w, spots, kind, seed, kindLabel, detail, preview, finished);
      }, finished);
    }, finished);
  }

  /** one tree on one ground block — what forest does per tree */
  public void tree(CommandSender who, World w, int x, int y, int z, TreeKind kind,
                   String kindLabel, Runnable finished) {
    plant(who, w, new long[] { PointsSource.pack(x, y, z) }, kind,
        ThreadLocalRandom.current().nextLong(), kindLabel, kind.id(), false, finished);
  }

  /** one tree per ground block, then a single edit request for everything that grew */
  public void plant(CommandSender who, World w, long[] spots, TreeKind kind, long seed,
                    String kindLabel, String detail, boolean preview, Runnable finished) {
    UUID owner = Edits.owner(who);
    PaperBlocks blocks = blocks();
    // A block counts as log when its material name ends in _log, _stem, _wood or _hyphae. The
    // Planter receives this test.
    IntPredicate log = s -> {
      String m = blocks.table().material(s);
      return m.endsWith("_log") || m.endsWith("_stem") || m.endsWith("_wood") || m.endsWith("_hyphae");
    };
    edits().submitTask(id -> new Trees.Planter(id, owner, plugin, w, blocks, spots, kind, seed, log,
        r -> Bukkit.getScheduler().runTask(plugin, () -> {
          try {
            // With nothing planted, no edit is requested and only the failure count is reported.
            if (r.planted() == 0) { who.sendMessage(msg().get("trees-none", "count", String.valueOf(r.failed()))); return; }
            who.sendMessage(msg().get(r.failed() > 0 ? "trees-some" : "trees-all",
                "planted", String.valueOf(r.planted()), "failed", String.valueOf(r.failed())));
            request(who, w, kindLabel, detail, r.blocks(), preview);
          } finally { finished.run(); }
        }),
        finished));
    // Reports how many spots are being attempted, not how many trees grew.
    who.sendMessage(msg().get("trees-growing", "count", String.valueOf(spots.length)));
  }

  public void flora(CommandSender who, World w, Region region, double density, boolean preview) {
    Box read = readBox(w, region);
    if (read == null || !fits(who, read)) return;
    Pattern.Compiled onGrass, onSand;
    Mask.Compiled grass, sand;
    try {
      Parser p = plugin.config().parser();
      onGrass = p.pattern(settings().floraGrass()).compile(blocks().table());
      onSand = p.pattern(settings().floraSand()).compile(blocks().table());
      grass = p.mask("grass_block, dirt, podzol, coarse_dirt, rooted_dirt, moss_block").compile(blocks().table());
      sand = p.mask("sand, red_sand").compile(blocks().table());
    } catch (ParseException e) {
      who.sendMessage(msg().get("error", "message", e.getMessage())); return;
    }
    long seed = ThreadLocalRandom.current().nextLong();
    Snapshot snap = new Snapshot(read);
    // Unlike forest, flora and pumpkins take no completion callback, so their failure handlers are
    // empty.
    edits().readOrCancel(who, w, read, "flora", snap, () -> {
      IntPredicate g = ids(snap, grass::test), s = ids(snap, sand::test);
      IntPredicate free = ids(snap, free());
      compute(who, () -> NatureMath.flora(snap, region, g, s, free, density, seed), plants -> {
        // Keeps the plant list order. A second plant at the same packed position would replace the
        // first.
        Map<Long, Integer> out = new LinkedHashMap<>();
        int air = blocks().air();
        for (NatureMath.Plant plant : plants) {
          // The pattern is evaluated with air as the block being replaced and the shared seed. A
          // negative id means the pattern chose nothing for that position.
          int id = (plant.onSand() ? onSand : onGrass).apply(plant.x(), plant.y(), plant.z(), air, seed);
          if (id < 0) continue;
          // cactus only where its sides are free
          if (blocks().table().material(id).equals("minecraft:cactus") && !plant.sidesFree()) continue;
          out.put(PointsSource.pack(plant.x(), plant.y(), plant.z()), id);
        }
        if (out.isEmpty()) { who.sendMessage(msg().get("flora-none")); return; }
        // Detail is the density as Java prints a double, so 5 becomes "5.0%".
        request(who, w, "flora", density + "%", out, preview);
      }, () -> {});
    }, () -> {});
  }

  /** Pumpkins with leaves on the grass blocks of a region, at the given density. */
  public void pumpkins(CommandSender who, World w, Region region, double density, boolean preview) {
    Box read = readBox(w, region);
    if (read == null || !fits(who, read)) return;
    int pumpkin = blocks().id(Material.PUMPKIN.createBlockData());
    // Persistent leaves do not decay once placed. Only the exact grass block state resolved below
    // counts as ground, because the test compares ids.
    int leaves = blocks().id(Bukkit.createBlockData("minecraft:oak_leaves[persistent=true]"));
    int grassId = blocks().id(Material.GRASS_BLOCK.createBlockData());
    long seed = ThreadLocalRandom.current().nextLong();
    Snapshot snap = new Snapshot(read);
    edits().readOrCancel(who, w, read, "pumpkins", snap, () -> {
      IntPredicate free = ids(snap, free());
      compute(who, () -> NatureMath.pumpkins(snap, region, s -> s == grassId, free, density, seed, pumpkin, leaves), out -> {
        if (out.isEmpty()) { who.sendMessage(msg().get("pumpkins-none")); return; }
        request(who, w, "pumpkins", density + "%", out, preview);
      }, () -> {});
    }, () -> {});
  }

  private void request(CommandSender who, World w, String kind, String detail,
                       Map<Long, Integer> put, boolean preview) {
    // The map keys become the point list. The supplier builds a fresh PointsSource on each call,
    // whose lookup returns the id stored in the map for that point.
    long[] pts = put.keySet().stream().mapToLong(Long::longValue).toArray();
    Supplier<EditSource> src =
        () -> new PointsSource(pts, (x, y, z, containing) -> put.get(PointsSource.pack(x, y, z)));
    // This probe source is built only to read bounds and volume for the Op. The distinct placed
    // ids go along as a set.
    EditSource probe = src.get();
    edits().request(who, new Edits.Op(kind, detail, w, probe.bounds(), probe.volume(), src,
        new HashSet<>(put.values()), null), preview);
  }

  private Box readBox(World w, Region region) {
    Box b = region.bounds();
    // The box is grown one block upward so the space above the top ground layer is read too, then
    // clamped to the build height. A region spanning y 60..80 is read as 60..81.
    return new Box(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY() + 1, b.maxZ())
        .clampY(w.getMinHeight(), w.getMaxHeight() - 1);
  }

  private boolean fits(CommandSender who, Box read) {
    Limits.Resolved lim = edits().limits(who);
    // The volume must stay within both the sender's maxBlocks and a fixed ceiling. Otherwise the
    // limit message also names the sender's groups.
    if (read.volume() <= lim.maxBlocks() && read.volume() <= 2147483639L) return true;
    who.sendMessage(msg().get("limit-blocks", "blocks", Edits.fmt(read.volume()),
        "max", Edits.fmt(lim.maxBlocks()), "groups", String.join(", ", lim.groups())));
    return false;
  }

  private IntPredicate free() {
    Mask.Compiled cover = plugin.terrain().masksForCommands().cover();
    PaperBlocks b = blocks();
    return s -> {
      // Air is always free. Any other block must match the terrain cover mask and still not be
      // water or lava.
      if (b.isAir(s)) return true;
      String m = b.table().material(s);
      return cover.test(s) && !m.equals("minecraft:water") && !m.equals("minecraft:lava");
    };
  }

  private static IntPredicate ids(Snapshot snap, IntPredicate test) {
    // Each distinct id in the snapshot is tested once and the answers are kept in a set, so the
    // per-block check later is a set lookup. Ids absent from the snapshot test false.
    Set<Integer> yes = new HashSet<>();
    for (int s : snap.distinct()) if (test.test(s)) yes.add(s);
    return yes::contains;
  }

  private <T> void compute(CommandSender who, Supplier<T> work,
                           Consumer<T> then, Runnable failed) {
    // Work runs on plugin.compute(), and both outcomes are delivered on the main thread. On error,
    // then is skipped, the failure is logged and failed runs instead.
    CompletableFuture.supplyAsync(work, plugin.compute())
        .whenComplete((v, err) -> Bukkit.getScheduler().runTask(plugin, () -> {
          if (err != null) {
            plugin.getLogger().log(Level.SEVERE, "Calculation failed", err);
            who.sendMessage(msg().get("compute-error"));
            failed.run();
            return;
          }
          then.accept(v);
        }));
  }
}
