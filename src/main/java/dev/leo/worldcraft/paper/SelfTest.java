/*
 * Runs an in-game self test of Worldcraft against the first loaded world and reports each stage to
 * the command sender through the plugin's messages. run starts a block edit whose history journal
 * is then replayed as undo, redo and undo by step. Each of these stages is chained through job end
 * callbacks, so the next starts only after the previous one has finished and matched. After that,
 * the checks for entities, tools, nature, formulas, creation and restoring run in order; each
 * returns null on success or a failure text, and the first failure ends the run. The API check
 * runs last through futures, and read and fail are shared by all stages.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.api.EditResult;
import dev.leo.worldcraft.api.WorldcraftApi;
import dev.leo.worldcraft.api.event.WorldcraftEditEvent;
import dev.leo.worldcraft.block.StateTable;
import dev.leo.worldcraft.color.BlockColors;
import dev.leo.worldcraft.create.Caves;
import dev.leo.worldcraft.create.ImageBlocks;
import dev.leo.worldcraft.create.Ores;
import dev.leo.worldcraft.edit.EditJob;
import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.edit.RegionSource;
import dev.leo.worldcraft.edit.Transform;
import dev.leo.worldcraft.edit.UndoSource;
import dev.leo.worldcraft.entity.EntityCopy;
import dev.leo.worldcraft.formula.Formula;
import dev.leo.worldcraft.formula.Shapes;
import dev.leo.worldcraft.formula.Space;
import dev.leo.worldcraft.history.HistoryStore;
import dev.leo.worldcraft.history.Journal;
import dev.leo.worldcraft.history.JournalSink;
import dev.leo.worldcraft.nature.TreeKind;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Parser;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;
import dev.leo.worldcraft.region.Shape;
import dev.leo.worldcraft.schem.Nbt;
import dev.leo.worldcraft.schem.SchemBlocks;
import dev.leo.worldcraft.schem.SchemEntities;
import dev.leo.worldcraft.snapshot.Restore;
import dev.leo.worldcraft.snapshot.SnapshotRepo;
import dev.leo.worldcraft.tool.Cycler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Pig;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.structure.Structure;
import org.bukkit.util.BlockVector;

/// Proves, on the real server, that the pieces Worldcraft is made of do the job: it changes a
/// 6×6×6 box in the air of the first world, undoes it, redoes it, undoes it again and checks
/// that the blocks are the ones it expects, then tests entities, tools, nature, formulas,
/// creation, restoring and the API one after the other.
public final class SelfTest {

    /**
     * The plugin supplies the worlds, edit engine, parser, messages, logger and io executor that
     * every stage uses.
     */
    private final Worldcraft plugin;

    public SelfTest(Worldcraft plugin) {
        this.plugin = plugin;
    }

    /**
     * Only starts the work: the edits run as jobs and report through callbacks, so results reach
     * the sender after this method has returned.
     */
    public void run(CommandSender s) {
        World w = plugin.getServer().getWorlds().get(0);
        Location sp = w.getSpawnLocation();
        // A box in the air beside the spawn, kept below the top of the world.
        int y = Math.min(sp.getBlockY() + 40, w.getMaxHeight() - 8);
        // The corners are inclusive, so offsets 8 to 13 give 6 blocks a side, 216 in all. For
        // example, spawn Y 64 with a max height of 320 gives y 104 and a box from 104 to 109.
        // Spawn Y 300 gives min(340, 312) = 312, so the top at 317 stays below 320.
        Box box = new Box(sp.getBlockX() + 8, y, sp.getBlockZ() + 8,
                sp.getBlockX() + 13, y + 5, sp.getBlockZ() + 13);
        Edits edits = plugin.edits();
        PaperBlocks blocks = edits.blocks();
        // This snapshot is taken before any change; both undo steps must bring the box back to
        // exactly this list.
        List<String> before = read(w, box);
        RegionSource src;
        try {
            // If the pattern does not parse, the test stops before any history entry or job
            // exists.
            src = new RegionSource(box, Shape.FILL, null,
                    plugin.config().parser().pattern("50% stone, 50% glass")
                            .compile(blocks.table()), 1234L);
        } catch (ParseException e) {
            fail(s, "the test pattern does not parse: " + e.getMessage());
            return;
        }
        // Opens a history entry under the self-test owner; finish and, after the last undo, mark
        // keep it in line with what the world shows.
        HistoryStore.Entry entry = edits.history().begin(Edits.SELFTEST, "Selftest", "set",
                "selftest", w.getName(), box, System.currentTimeMillis());
        // The set's JournalSink writes to this path, and every later step reads it back, so all
        // replays act on this one recording.
        Path journal = edits.history().journal(Edits.SELFTEST, entry.id());
        PaperWorld pw = new PaperWorld(plugin, w, blocks, ChunkOrder.chunks(box));
        // The set runs in APPLY mode with a JournalSink, so the changed blocks are written to the
        // journal; a write error reaches the sender through fail.
        EditJob set = new EditJob(-1, Edits.SELFTEST, "selftest", pw, src,
                EditJob.Mode.APPLY, new JournalSink(journal, blocks.table(),
                        plugin.io(), e -> fail(s, "could not write the history: " + e)),
                null, Long.MAX_VALUE, System::nanoTime);
        s.sendMessage(plugin.messages().get("selftest-start",
                "box", box.minX() + " " + box.minY() + " " + box.minZ()));
        // Registered before submitJob, so the callback is in place before the job can end.
        set.onEnd(() -> {
            pw.close();
            // Records the changed count and whether the job reached DONE in the returned entry,
            // which the last undo marks; a job that ended some other way still finishes it.
            HistoryStore.Entry done = edits.history().finish(entry, set.changed(),
                    set.state() == EditJob.State.DONE);
            List<String> after = read(w, box);
            // Each of the 216 positions must hold one of the two pattern blocks. Anything else,
            // such as leftover air, fails before any replay.
            for (String b : after) {
                if (!b.equals("minecraft:stone") && !b.equals("minecraft:glass")) {
                    fail(s, "after set there is " + b);
                    return;
                }
            }
            // Undo, redo and undo again are nested so each starts only from the previous step's
            // callback. The undos must match before, and the redo must match the after list just
            // read.
            step(s, w, box, journal, false, before, "undo", () ->
                    step(s, w, box, journal, true, after, "redo", () ->
                            step(s, w, box, journal, false, before, "undo again", () -> {
                                // After the second undo the world is back where it started, so the
                                // entry is marked UNDONE to match.
                                edits.history().mark(done, HistoryStore.State.UNDONE);
                                // From here each stage returns null on success or a failure text;
                                // the first failure is reported and the later stages never run.
                                String why = entities(w, box.minX(), box.minY(), box.minZ());
                                if (why != null) {
                                    fail(s, why);
                                    return;
                                }
                                s.sendMessage(plugin.messages().get("selftest-ok",
                                        "changed", Edits.fmt(set.changed())));
                                s.sendMessage(plugin.messages().get("selftest-entities-ok"));
                                String tools = tools();
                                if (tools != null) {
                                    fail(s, tools);
                                    return;
                                }
                                s.sendMessage(plugin.messages().get("selftest-tools-ok"));
                                String nature = nature(w, box);
                                if (nature != null) {
                                    fail(s, nature);
                                    return;
                                }
                                String formulas = formulas();
                                if (formulas != null) {
                                    fail(s, formulas);
                                    return;
                                }
                                String create = create();
                                if (create != null) {
                                    fail(s, create);
                                    return;
                                }
                                String restore = restore(s, w);
                                if (restore != null) {
                                    fail(s, restore);
                                    return;
                                }
                                // api is asynchronous and reports to the sender itself, so nothing
                                // follows it here.
                                api(s, w, box);
                            })));
        });
        // Submitting starts the whole chain; everything above runs later, from the job's end
        // callback.
        edits.submitJob(set);
    }

    /// Replays the history file as an undo or a redo, checks the blocks against the expected
    /// ones and then runs the next step.
    private void step(CommandSender s, World w, Box box, Path journal, boolean redo,
                    List<String> expected, String name, Runnable next) {
        // The journal is read on the plugin's io executor. The IOException is wrapped because the
        // supplier cannot throw checked exceptions, and UndoSource receives the future itself
        // rather than the data.
        CompletableFuture<Journal.Data> data = CompletableFuture.supplyAsync(() -> {
            try {
                return Journal.read(journal);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, plugin.io());
        PaperBlocks blocks = plugin.edits().blocks();
        PaperWorld pw = new PaperWorld(plugin, w, blocks, ChunkOrder.chunks(box));
        // The redo flag is the only difference between the undo and redo steps; they all share the
        // same journal and box.
        EditJob j = new EditJob(-1, Edits.SELFTEST, "selftest " + name, pw,
                new UndoSource(data, blocks.table(), redo, box), EditJob.Mode.APPLY,
                new EditJob.Sink() {
                    @Override
                    public void changed(int x, int y, int z, int b, int a, byte[] tb, byte[] ta) {
                    }
                }, null, Long.MAX_VALUE, System::nanoTime);
        j.onEnd(() -> {
            pw.close();
            // A job that did not reach DONE, or that skipped any block, fails the step even when
            // the blocks happen to match.
            if (j.state() != EditJob.State.DONE) {
                fail(s, name + " did not finish");
                return;
            }
            if (j.skipped() != 0) {
                fail(s, name + " skipped " + j.skipped() + " blocks");
                return;
            }
            List<String> now = read(w, box);
            // The lists are compared position by position, which works because read always walks
            // the box in the same x, y, z order.
            if (!now.equals(expected)) {
                fail(s, "after " + name + " the blocks are not the expected ones");
                return;
            }
            // next runs inside this callback, so the following step starts only once this one is
            // checked.
            next.run();
        });
        plugin.edits().submitJob(j);
    }

    /// Copies, turns and spawns again an armor stand, an item frame and a pig with a rider.
    /// Anything it created is removed and the two blocks it placed are cleared.
    private String entities(World w, int x, int y, int z) {
        // Everything spawned goes into made, so the finally block can remove it whichever return
        // or exception ends the method.
        PaperEntities pe = new PaperEntities(plugin, w);
        List<Entity> made = new ArrayList<>();
        BlockData air = Material.AIR.createBlockData();
        try {
            // These two stones give the frames a block to hang on. The north-facing frame in block
            // x+1, z+1 hangs on the stone south of it at z+2, and the turned frame in block x+5,
            // z+1 facing east hangs on the stone west of it at x+4. The false argument places them
            // without physics updates.
            w.getBlockAt(x + 1, y, z + 2).setType(Material.STONE, false);
            w.getBlockAt(x + 4, y, z + 1).setType(Material.STONE, false);
            ArmorStand stand = w.spawn(new Location(w, x + 0.5, y, z + 0.5), ArmorStand.class,
                    a -> {
                        a.getEquipment().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
                        a.customName(Component.text("WC"));
                    });
            made.add(stand);
            ItemFrame frame = w.spawn(new Location(w, x + 1.5, y + 0.5, z + 1.5),
                    ItemFrame.class, f -> {
                        // The true argument forces the facing, so the check below learns whether
                        // the frame really hangs north.
                        f.setFacingDirection(BlockFace.NORTH, true);
                        f.setItem(new ItemStack(Material.APPLE));
                    });
            made.add(frame);
            // AI is off for both animals so they stay where they were spawned while the test
            // copies them.
            Pig pig = w.spawn(new Location(w, x + 2.5, y, z + 4.5), Pig.class,
                    p -> p.setAI(false));
            Chicken hen = w.spawn(pig.getLocation(), Chicken.class, c -> c.setAI(false));
            // The hen rides the pig, so copying the pig must bring the hen along and removing the
            // copy must take the hen too.
            pig.addPassenger(hen);
            made.add(pig);
            made.add(hen);
            // This is checked before copying, because the expected east facing after the quarter
            // turn relies on starting from north.
            if (frame.getFacing() != BlockFace.NORTH) {
                return "entities: the test frame did not hang facing north";
            }
            EntityCopy sc = pe.copy(stand.getUniqueId());
            EntityCopy fc = pe.copy(frame.getUniqueId());
            EntityCopy pc = pe.copy(pig.getUniqueId());
            // A null from copy means the entity could not be captured; all three copies are needed
            // below.
            if (sc == null || fc == null || pc == null) {
                return "entities: Paper could not copy an entity";
            }
            if (!pc.contains().contains("minecraft:chicken")) {
                return "entities: the copy of the pig does not carry its rider";
            }
            // The copy holds gzipped NBT with the entity's id and data version.
            Map<String, Object> nbt = Nbt.read(Nbt.gunzip(sc.nbt(), 1L << 20)).tag();
            // A missing id or DataVersion fails with the keys actually found, which shows what the
            // copy held instead.
            if (!"minecraft:armor_stand".equals(nbt.get("id"))
                    || !nbt.containsKey("DataVersion")) {
                return "entities: the copied NBT is not what Worldcraft expects ("
                        + nbt.keySet() + ")";
            }
            // A quarter turn: the frame must end up facing east in its new block and keep
            // its apple.
            Transform rot = Transform.IDENTITY.rotate90();
            // Moving the frame's block to the origin first makes the quarter turn spin it about
            // that block; the last shift then puts it in block x+5, z+1.
            EntityCopy fr = fc.shifted(-(x + 1), -y, -(z + 1)).transformed(rot)
                    .shifted(x + 5, y, z + 1);
            // spawn may give null. Either way, the result is looked up through Bukkit.getEntity
            // and checked below.
            UUID nf = pe.spawn(fr);
            Entity f2 = nf == null ? null : Bukkit.getEntity(nf);
            // The frame is added to made before the checks, so a wrongly placed frame is still
            // cleaned up.
            if (f2 != null) {
                made.add(f2);
            }
            if (!(f2 instanceof ItemFrame frame2)) {
                return "entities: the turned frame was not created";
            }
            if (frame2.getFacing() != BlockFace.EAST) {
                return "entities: the turned frame faces " + frame2.getFacing()
                        + ", not east";
            }
            if (frame2.getLocation().getBlockX() != x + 5
                    || frame2.getLocation().getBlockZ() != z + 1) {
                return "entities: the turned frame is at "
                        + frame2.getLocation().toVector() + ", not in block "
                        + (x + 5) + " " + y + " " + (z + 1);
            }
            if (frame2.getItem().getType() != Material.APPLE) {
                return "entities: the turned frame lost its apple";
            }
            // Through the schematic's entity format and back: the armor stand must arrive
            // with the same helmet and the same name.
            EntityCopy viaSchem = SchemEntities.toCopy(
                    SchemEntities.fromCopy(sc.shifted(-x, -y, -z), new int[3]) instanceof
                            Map<String, Object> m ? normalized(m) : null,
                    new int[]{x, y, z + 2}, TileNbt.serverDataVersion(),
                    TileNbt.serverDataVersion());
            // viaSchem is the stand copy zeroed at x, y, z and turned into a schematic map. A
            // result that is not a map passes null on to toCopy. Pos is rewritten by normalized,
            // and the copy is rebuilt at the offset x, y, z+2, with the server's data version
            // given twice.
            UUID ns = pe.spawn(viaSchem);
            Entity s2 = ns == null ? null : Bukkit.getEntity(ns);
            if (s2 != null) {
                made.add(s2);
            }
            if (!(s2 instanceof ArmorStand stand2)) {
                return "entities: the armor stand did not come back from a schematic";
            }
            if (stand2.getEquipment().getHelmet().getType() != Material.DIAMOND_HELMET) {
                return "entities: the armor stand lost its helmet";
            }
            if (stand2.customName() == null) {
                return "entities: the armor stand lost its name";
            }
            // A spawned copy is a new entity, so its uuid must differ from the source stand's.
            if (stand2.getUniqueId().equals(stand.getUniqueId())) {
                return "entities: the copy has the same uuid";
            }
            // The pig with its rider, set down three blocks to the east.
            UUID np = pe.spawn(pc.shifted(3.0, 0.0, 0.0));
            // The shift uses the double overload, so the pig copy moves three whole blocks along
            // x.
            Entity p2 = np == null ? null : Bukkit.getEntity(np);
            if (p2 != null) {
                made.add(p2);
                // The passengers are added too, so cleanup also covers the new chicken.
                made.addAll(p2.getPassengers());
            }
            if (p2 == null || p2.getPassengers().isEmpty()) {
                return "entities: the pig came back without its chicken";
            }
            // Removing the pig must remove its rider too.
            List<Entity> riders = p2.getPassengers();
            if (!pe.remove(p2.getUniqueId())
                    || riders.stream().anyMatch(Entity::isValid)) {
                // remove must report success, and no passenger of the removed pig may still be
                // valid afterwards.
                return "entities: removing the pig left its chicken";
            }
            return null;
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Selftest entities", e);
            return "entities: " + e;
        } finally {
            // Runs on every path, including early returns; entities already gone are skipped by
            // the isValid check.
            for (Entity e : made) {
                if (e.isValid()) {
                    e.remove();
                }
            }
            // The stones are replaced with air without physics, after the frames hanging on them
            // are gone.
            w.getBlockAt(x + 1, y, z + 2).setBlockData(air, false);
            w.getBlockAt(x + 4, y, z + 1).setBlockData(air, false);
        }
    }

    /// The property cycler with the server's own block data: a stair has 4 facings, 2 halves
    /// and 5 shapes, and wheat has 8 ages.
    private static String tools() {
        // A value counts only if the server itself parses the resulting string; createBlockData
        // throws IllegalArgumentException for one it rejects.
        Predicate<String> valid = st -> {
            try {
                Bukkit.createBlockData(st);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        };
        // Starting from the server's default oak stair string, each property's count must match
        // expected at the same index: facing 4, half 2, shape 5.
        String stair = Material.OAK_STAIRS.createBlockData().getAsString();
        int[] expected = {4, 2, 5};
        String[] props = {"facing", "half", "shape"};
        for (int i = 0; i < props.length; i++) {
            int n = Cycler.values(stair, props[i], valid).size();
            if (n != expected[i]) {
                return "tools: the cycler finds " + n + " values of " + props[i] + " in "
                        + stair + ", not " + expected[i];
            }
        }
        String wheat = Material.WHEAT.createBlockData().getAsString();
        if (Cycler.values(wheat, "age", valid).size() != 8) {
            return "tools: the cycler does not find the 8 ages of wheat";
        }
        // One step of facing must give a different string the server accepts. A null, an invalid
        // string or the unchanged stair all fail.
        String turned = Cycler.cycle(stair, "facing", false, valid);
        if (turned == null || !valid.test(turned) || turned.equals(stair)) {
            return "tools: the cycler did not turn the stairs";
        }
        return null;
    }

    /// The server's biome list, an oak captured without touching the world, and the game's
    /// template `igloo/top` loaded by its key.
    private String nature(World w, Box box) {
        List<String> biomes = PaperBiomes.names();
        if (!biomes.contains("minecraft:plains") || !biomes.contains("minecraft:desert")) {
            return "nature: the biome list has no plains or desert";
        }
        // The parser must resolve the plain name, without a namespace, to a biome the masks can
        // use.
        if (plugin.config().parser().biome("cherry_grove") == null) {
            return "nature: '$cherry_grove' is not a biome for the masks";
        }
        // The oak is rooted two blocks in from the box's corner on its floor, in the air where the
        // set ran.
        int x = box.minX() + 2;
        int y = box.minY();
        int z = box.minZ() + 2;
        List<String> before = read(w, box);
        // The fixed Random seed 7 makes the captured tree the same on every run. The values are
        // state ids that table.material resolves below.
        Map<Long, Integer> tree = Trees.capture(w, plugin.edits().blocks(), x, y, z,
                TreeKind.OAK, new Random(7L));
        if (tree == null || tree.isEmpty()) {
            return "nature: an oak in the air was not captured";
        }
        StateTable table = plugin.edits().blocks().table();
        if (tree.values().stream().noneMatch(st ->
                table.material(st).equals("minecraft:oak_log"))) {
            return "nature: the captured oak has no logs";
        }
        // Reading the box again proves that capture only computed the tree; any changed block
        // fails.
        if (!read(w, box).equals(before)) {
            return "nature: capturing a tree changed the world";
        }
        // The false argument loads the template without registering it with the structure manager.
        Structure igloo = Bukkit.getStructureManager()
                .loadStructure(NamespacedKey.minecraft("igloo/top"), false);
        // A null result or a template with no palettes counts as not loaded.
        if (igloo == null || igloo.getPaletteCount() == 0) {
            return "nature: the game template igloo/top did not load";
        }
        BlockVector size = igloo.getSize();
        // The template count is only logged; no value is expected for it.
        int listed = plugin.structures().all().size();
        plugin.getLogger().info("Selftest nature passed: " + biomes.size() + " biomes; an oak of "
                + tree.size() + " blocks captured without touching the world; igloo/top is "
                + size.getBlockX() + "\u00d7" + size.getBlockY() + "\u00d7" + size.getBlockZ()
                + "; " + listed + " templates listed");
        return null;
    }

    /// A sphere from a formula, a formula mask, and the step and time limits of calculations.
    private String formulas() {
        Parser parser = plugin.config().parser();
        try {
            // The formula is parsed with x, y and z as its variables.
            Formula f = parser.formula("x^2+y^2+z^2<1", List.of("x", "y", "z"));
            Box box = new Box(0, 0, 0, 10, 10, 10);
            Space sp = Space.of(Space.Mode.NORMAL, box, new int[3]);
            long[] pts = Shapes.generate(box, f, sp, false, 1L, new Shapes.Work(Long.MAX_VALUE));
            // The points come back as packed longs, so membership is tested with PointsSource.pack
            // of the same coordinates.
            Set<Long> in = new HashSet<>();
            for (long p : pts) {
                in.add(p);
            }
            // The centre 5,5,5 must be inside the sphere and the corner 0,0,0 outside it; no other
            // point is checked.
            if (!in.contains(PointsSource.pack(5, 5, 5)) || in.contains(PointsSource.pack(0, 0, 0))) {
                return "formulas: the sphere of x^2+y^2+z^2<1 is wrong";
            }
            Mask.Compiled mask = parser.maskNear("=y<0").compile(plugin.edits().blocks().table());
            int stone = plugin.edits().blocks().table().intern("minecraft:stone");
            // The mask is tested with stone at y -1, which must pass, and at y 1, which must not.
            if (!mask.test(0, -1, 0, stone, null, 0L) || mask.test(0, 1, 0, stone, null, 0L)) {
                return "formulas: the mask =y<0 is wrong";
            }
            try {
                // This eval must throw TooManySteps; if it returns normally, the stage fails.
                parser.formula("while (1) { a++ }", List.of()).run(0L).eval();
                return "formulas: an endless loop was not cut";
            } catch (Formula.TooManySteps steps) {
                try {
                    // A deadline already past must stop even the shortest calculation.
                    parser.formula("1", List.of()).run(0L).deadline(System.nanoTime() - 1L).eval();
                } catch (Formula.TimedOut out) {
                    // The logged round count is the configured maximum, not a count measured here.
                    plugin.getLogger().info("Selftest formulas passed: a sphere of " + pts.length
                            + " blocks from x^2+y^2+z^2<1, the mask =y<0, a loop cut at "
                            + plugin.config().formulas().maxSteps()
                            + " rounds and a calculation cut at its time");
                    return null;
                }
            }
            return "formulas: a calculation past its time was not cut";
        } catch (ParseException e) {
            return "formulas: " + e.getMessage();
        }
    }

    /// Block colors, ore veins, caves and blocks from a picture.
    private String create() {
        try {
            Parser parser = plugin.config().parser();
            BlockColors colors = parser.colors();
            StateTable table = plugin.edits().blocks().table();
            // The first placed state of each pattern is interned, so it can be compared by its
            // material name.
            int red = table.intern(parser.pattern("#color[red]").placedStates().get(0));
            if (!table.material(red).equals("minecraft:red_wool")) {
                return "colors: #color[red] is " + table.material(red);
            }
            int light = table.intern(parser.pattern("light_gray_wool").placedStates().get(0));
            // A negative result means apply left the block as it was, which counts as a failure.
            int dark = parser.pattern("#darken").compile(table).apply(0, 0, 0, light, 0L);
            if (dark < 0) {
                return "colors: #darken left light_gray_wool as it was";
            }
            Box box = new Box(0, 0, 0, 31, 31, 31);
            Shapes.Work free = new Shapes.Work(Long.MAX_VALUE);
            // The check requires exactly 40 veins for these fixed arguments, so the result must be
            // the same on every run.
            Ores.Result ores = Ores.place(box, new Ores.Spec(8, 10, 100.0, 0, 31), 1L, free);
            if (ores.veins() != 40) {
                return "ores: " + ores.veins() + " veins instead of 40";
            }
            // Only checks that something was carved in the 64×32×64 box, not how much.
            long[] caves = Caves.carve(new Box(0, 0, 0, 63, 31, 63), 3, 40, false, 1L, free);
            if (caves.length == 0) {
                return "caves: nothing was cut in 64\u00d732\u00d764";
            }
            // One red pixel, the other three transparent.
            BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
            // Full alpha is ORed into the color given for red wool; the three pixels left unset
            // stay 0, fully transparent.
            img.setRGB(0, 0, 0xff000000 | colors.colorOf("minecraft:red_wool"));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The picture goes through real PNG bytes, so ImageBlocks.read decodes it as it would
            // any PNG data.
            ImageIO.write(img, "png", png);
            ImageBlocks.Pixels px = ImageBlocks.read(png.toByteArray());
            int[] b = ImageBlocks.blocks(px, colors);
            // b[0] is an index into colors.entries() and must name red wool. b[1] can only belong
            // to one of the transparent pixels and must be -1.
            if (b[0] < 0 || b[1] != -1 || !colors.entries().get(b[0]).id().equals("minecraft:red_wool")) {
                return "image: a 2\u00d72 picture gave the wrong blocks";
            }
            plugin.getLogger().info("Selftest creation passed: " + colors.size()
                    + " block colors (#color[red] = red_wool, #darken of light_gray_wool = "
                    + table.material(dark).replace("minecraft:", "") + "), " + ores.veins()
                    + " ore veins, a cave of " + caves.length + " blocks and a 2\u00d72 picture");
            return null;
        } catch (ParseException | IOException | IllegalArgumentException e) {
            return "creation: " + e.getMessage();
        }
    }

    /// Reads the spawn chunk from the world's own region file and compares it with the world,
    /// then generates the chunk again in a temporary world and compares its bottom layer.
    private String restore(CommandSender s, World w) {
        Location sp = w.getSpawnLocation();
        // Shifting right by 4 divides by 16 rounding down, so block x -5 gives chunk -1, not 0.
        int cx = sp.getBlockX() >> 4;
        int cz = sp.getBlockZ() >> 4;
        // The box spans the chunk's full height, from the world's minimum height to one below its
        // maximum.
        Box chunk = Box.chunk(cx, cz, w.getMinHeight(), w.getMaxHeight() - 1);
        PaperBlocks blocks = plugin.edits().blocks();
        Path folder = w.getWorldFolder().toPath();
        // The repository root is the folder that holds the world, and the world's own folder name
        // is opened below, so the live region files are read.
        SnapshotRepo.Entry entry = new SnapshotRepo.Entry("selftest", folder.getParent(), false, null, 0L, false);
        Restore.Raw raw;
        // try-with-resources closes the chunk source even when reading fails.
        try (SnapshotRepo.Chunks src = SnapshotRepo.open(entry, folder.getFileName().toString())) {
            raw = Restore.read(chunk, src, true);
        } catch (IOException e) {
            return "backups: could not read the world's region file: " + e.getMessage();
        }
        // Chunks the server has not written yet show up as skipped; the sender is told to flush to
        // disk and run again.
        if (raw.skipped() > 0) {
            return "backups: the spawn chunk is not in the region file yet (" + raw.missing + " missing, "
                    + raw.unfinished + " unfinished, " + raw.broken + " broken, " + raw.unsupported
                    + " unsupported " + raw.problem + "): run save-all flush first";
        }
        // Maps the file's palette to this server's state ids; any name the server does not know
        // fails the stage.
        SchemBlocks.Result res = SchemBlocks.resolve(raw.palette, raw.counts, blocks, blocks.table());
        if (res.unknown() > 0L) {
            return "backups: unknown blocks in the region file: " + res.unknownByName().keySet();
        }
        int diff = 0;
        String first = null;
        for (int y = chunk.minY(); y <= chunk.maxY(); y++) {
            for (int z = chunk.minZ(); z <= chunk.maxZ(); z++) {
                for (int x = chunk.minX(); x <= chunk.maxX(); x++) {
                    // The states are stored y, then z, then x.
                    int i = ((y - chunk.minY()) * chunk.depth() + (z - chunk.minZ())) * chunk.width()
                            + (x - chunk.minX());
                    int want = blocks.id(w.getBlockData(x, y, z));
                    // raw.states holds palette indices, which res.map turns into state ids
                    // comparable with blocks.id of the world's data.
                    int got = res.map()[raw.states[i]];
                    if (want != got) {
                        // Only the first difference is described, but all of them are counted.
                        if (first == null) {
                            first = x + " " + y + " " + z + ": the file has " + blocks.table().state(got)
                                    + ", the world " + blocks.table().state(want);
                        }
                        diff++;
                    }
                }
            }
        }
        if (diff > 0) {
            return "backups: " + diff + " block(s) of the spawn chunk differ from the region file ("
                    + first + "); run save-all flush first";
        }
        Regen regen = plugin.regen();
        // If a regen is already running, the test gives up at once rather than waiting for it.
        if (regen.busy() != null) {
            return "regen: a regen is running, try again";
        }
        World temp;
        String why;
        try {
            // The temporary world gets the real world's seed, so its freshly generated terrain can
            // be compared with the world.
            temp = regen.acquire(w, w.getSeed(), null, "selftest");
            why = null;
        } catch (Regen.Problem e) {
            return "regen: " + e.getMessage();
        }
        try {
            // Loading the chunk makes the temporary world generate it before its blocks are read.
            temp.getChunkAt(cx, cz);
            int bottom = w.getMinHeight();
            // Only the layer at the world's minimum height is compared. The outer condition ends
            // the scan after the inner break, so only the first mismatch is reported.
            for (int z = chunk.minZ(); z <= chunk.maxZ() && why == null; z++) {
                for (int x = chunk.minX(); x <= chunk.maxX(); x++) {
                    String a = temp.getBlockData(x, bottom, z).getAsString();
                    String b = w.getBlockData(x, bottom, z).getAsString();
                    if (!a.equals(b)) {
                        why = "regen: at " + x + " " + bottom + " " + z + " the temporary world has " + a
                                + " and the world " + b;
                        break;
                    }
                }
            }
        } finally {
            // release and discard sit in finally, so both run once a world was acquired, even if
            // reading throws.
            regen.release();
            regen.discard();
        }
        if (why != null) {
            return why;
        }
        // The timing is read from regen.lastCreateMs after discard; the tile and biome palette
        // counts come from the region read.
        s.sendMessage(plugin.messages().get("selftest-restore-ok",
                "blocks", Edits.fmt(chunk.volume()),
                "tiles", String.valueOf(raw.tiles.size()),
                "biomes", String.valueOf(raw.biomePalette.length),
                "ms", String.valueOf(regen.lastCreateMs())));
        return null;
    }

    /// Through the public API: a set, a replace a listener stops, and an undo.
    private void api(CommandSender s, World w, Box box) {
        WorldcraftApi api;
        try {
            // An IllegalStateException from get fails the stage at once, before any listener is
            // registered.
            api = WorldcraftApi.get();
        } catch (IllegalStateException e) {
            fail(s, "api: " + e.getMessage());
            return;
        }
        BlockVector a = new BlockVector(box.minX(), box.minY(), box.minZ());
        BlockVector b = new BlockVector(box.minX() + 2, box.minY() + 2, box.minZ() + 2);
        // The corners are inclusive, so 3×3×3 = 27 blocks, the count every API result is checked
        // against.
        Box small = Box.of(box.minX(), box.minY(), box.minZ(), box.minX() + 2, box.minY() + 2, box.minZ() + 2);
        List<String> before = read(w, small);
        Listener stop = new Listener() {
            @EventHandler
            public void on(WorldcraftEditEvent ev) {
                // Only this plugin's replace edits are stopped, and the reason set here is looked
                // for later in the result.
                if (ev.getPlugin() == SelfTest.this.plugin && ev.getKind().equals("replace")) {
                    ev.setCancelReason("selftest");
                }
            }
        };
        plugin.getServer().getPluginManager().registerEvents(stop, plugin);
        // done is run in whenComplete, so the listener is unregistered on success and on every
        // failure.
        Runnable done = () -> HandlerList.unregisterAll(stop);
        api.edit(plugin).in(w, a, b).set("glass").thenCompose(r -> {
            if (!r.done() || r.changed() != 27L) {
                // Throwing inside thenCompose completes the chain exceptionally, so the later
                // stages are skipped and whenComplete gets the error.
                throw new IllegalStateException("a set of 27 blocks gave " + r);
            }
            for (String x : read(w, small)) {
                if (!x.equals("minecraft:glass")) {
                    throw new IllegalStateException("after the API set there is " + x);
                }
            }
            return api.edit(plugin).in(w, a, b).replace("glass", "stone");
        }).thenCompose(r -> {
            // The replace must come back REFUSED with the listener's reason and leave all 27 glass
            // blocks in place.
            if (r.status() != EditResult.Status.REFUSED || !r.reason().contains("selftest")) {
                throw new IllegalStateException("the edit a listener stopped gave " + r);
            }
            for (String x : read(w, small)) {
                if (!x.equals("minecraft:glass")) {
                    throw new IllegalStateException("a stopped edit changed a block to " + x);
                }
            }
            return api.edit(plugin).undo(1);
        }).whenComplete((r, t) -> {
            done.run();
            if (t != null) {
                // Errors from the stages arrive wrapped, so the cause's message is shown when
                // there is one.
                fail(s, "api: " + (t.getCause() != null ? t.getCause().getMessage() : t.getMessage()));
                return;
            }
            // The undo of one step must finish, report 27 changed blocks and return the small box
            // to the blocks read before the set.
            if (r.done() && r.changed() == 27L && read(w, small).equals(before)) {
                s.sendMessage(plugin.messages().get("selftest-api-ok",
                        "version", String.valueOf(api.apiVersion()), "blocks", "27"));
                return;
            }
            fail(s, "api: the undo gave " + r);
        });
    }

    /// The entity's position as a plain array of three doubles instead of a tag list.
    private static Map<String, Object> normalized(Map<String, Object> m) {
        // The result is a new map with the same key order, so the given map keeps its tag list.
        Map<String, Object> out = new LinkedHashMap<>(m);
        // A Pos that is not a TagList, or items that are not Double, throw ClassCastException,
        // which the catch in entities reports.
        Nbt.TagList pos = (Nbt.TagList) m.get("Pos");
        out.put("Pos",
                new double[]{(Double) pos.items().get(0), (Double) pos.items().get(1), (Double) pos.items().get(2)});
        return out;
    }

    /**
     * Walks x, then y, then z, so two reads of the same box line up index by index; the test box
     * gives 216 strings.
     */
    private static List<String> read(World w, Box b) {
        List<String> out = new ArrayList<>();
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    out.add(w.getBlockData(x, y, z).getAsString());
                }
            }
        }
        return out;
    }

    /**
     * Every failure goes out as the selftest-failed message with the reason filled in; the caller
     * decides whether to stop.
     */
    private void fail(CommandSender s, String why) {
        s.sendMessage(plugin.messages().get("selftest-failed", "reason", why));
    }
}
