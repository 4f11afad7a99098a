/*
 * Builds terrain edits (mountains, floating islands, brush strokes and selection smoothing) from
 * command or brush input. Each request resolves a world and a centre, checks the estimated volume
 * against the sender's limits and sets the session's terrainBusy flag. Most requests then read a
 * column scan through edits().scan. The scan's result goes to run, which does the shape math on
 * the compute pool and returns to the main thread. There the result is wrapped in EditSource
 * suppliers and submitted to Edits as an Op. Session state shared across calls is terrainBusy,
 * which gates new requests, and terrain, a seed consumer that reroll replays.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.block.StateTable;
import dev.leo.worldcraft.config.Limits;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.edit.EditSource;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.terrain.Brush;
import dev.leo.worldcraft.terrain.BrushSettings;
import dev.leo.worldcraft.terrain.ColumnScan;
import dev.leo.worldcraft.terrain.HeightField;
import dev.leo.worldcraft.terrain.HeightSource;
import dev.leo.worldcraft.terrain.IslandShape;
import dev.leo.worldcraft.terrain.IslandSource;
import dev.leo.worldcraft.terrain.Masks;
import dev.leo.worldcraft.terrain.MountainShape;
import dev.leo.worldcraft.terrain.Options;
import dev.leo.worldcraft.terrain.Style;
import dev.leo.worldcraft.terrain.TerrainSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/**
 * Turns terrain shapes into edits. Everything heavy lives in
 * {@link dev.leo.worldcraft.terrain}; this class reads the blocks under the shape, hands the
 * math to the compute pool, and passes the result to the edit machinery.
 * <p>
 * A second request while terrain work is in flight is refused rather than queued.
 */
public final class Terrain {

    /**
     * Source of config, messages, the Edits machinery, the logger and the scheduler owner used by
     * run.
     */
    private final Worldcraft plugin;
    /**
     * Executor for the shape and brush math; only run submits to it.
     */
    private final ExecutorService compute;

    public Terrain(Worldcraft plugin, ExecutorService compute) {
        this.plugin = plugin;
        this.compute = compute;
    }

    /**
     * Read through the plugin on every call rather than held in a field, so each request sees the
     * current terrain settings.
     */
    private TerrainSettings cfg() { return plugin.config().terrain(); }
    private Edits edits() { return plugin.edits(); }
    private StateTable table() { return edits().blocks().table(); }

    /**
     * Public view of the surface masks for commands.
     */
    public Masks masksForCommands() { return masks(); }

    /**
     * Compiles the configured ground, cover and buryable patterns against the current state table
     * on every call. It pairs them with PaperBlocks::isAir, so every scan and source built here
     * classifies blocks the same way.
     */
    Masks masks() {
        PaperBlocks b = edits().blocks();
        return new Masks(
                cfg().ground().compile(b.table()),
                cfg().cover().compile(b.table()),
                cfg().buryable().compile(b.table()),
                b::isAir);
    }

    // --- picking the spot ---

    /** A world position for a shape. */
    public record Place(World world, int x, int y, int z) {}

    /**
     * Parse {@code at=x,y,z}; an axis of {@code ~} (optionally followed by an offset) is
     * relative to the given position, or to 0 when there is none.
     */
    public static int[] parseAt(String text, int[] here) {
        // Exactly three comma parts are required. For example, "~,~5,-20" with here {10,64,3}
        // gives {10,69,-20}, and a bare "~" adds nothing. A trailing comma such as "1,2," splits
        // into two parts and fails this length check.
        String[] p = text.split(",");
        if (p.length != 3) {
            throw new IllegalArgumentException(
                    "'at=" + text + "' needs x,y,z, like at=100,64,-20 or at=~,~,~10");
        }
        int[] out = new int[3];
        for (int i = 0; i < 3; i++) {
            String v = p[i].trim();
            // Plain numbers and "~" offsets both go through Integer.parseInt, so an empty part
            // like "1,,2" or a bad offset such as "~x" lands here. It becomes an
            // IllegalArgumentException carrying the usage hint.
            try {
                if (v.startsWith("~")) {
                    out[i] = (here == null ? 0 : here[i])
                            + (v.length() == 1 ? 0 : Integer.parseInt(v.substring(1)));
                } else {
                    out[i] = Integer.parseInt(v);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        "'at=" + text + "' needs whole numbers or ~, like at=100,64,-20 or at=~,~,~10");
            }
        }
        return out;
    }

    /**
     * An explicit world name wins; an unknown name is reported and returns null, which every
     * caller treats as a reason to stop. Without a name, players use their own world and other
     * senders use the first loaded world.
     */
    private World world(CommandSender s, Options.Resolved o) {
        if (o.world() != null) {
            World w = Bukkit.getWorld(o.world());
            if (w == null) s.sendMessage(plugin.messages().get("unknown-world", "world", o.world()));
            return w;
        }
        return s instanceof Player p ? p.getWorld() : Bukkit.getWorlds().get(0);
    }

    /**
     * Null for non-players, which parseAt treats as relative to the origin.
     */
    private static int[] feet(CommandSender s) {
        if (s instanceof Player p) {
            Location l = p.getLocation();
            return new int[]{l.getBlockX(), l.getBlockY(), l.getBlockZ()};
        }
        return null;
    }

    /** The target block in the player's line, or none. */
    public static RayTraceResult look(Player p, int range) {
        // Fluids are not hit and passable blocks are skipped, so the ray stops on the first solid
        // block within range.
        return p.getWorld().rayTraceBlocks(
                p.getEyeLocation(), p.getEyeLocation().getDirection(),
                range, FluidCollisionMode.NEVER, true);
    }

    /**
     * Checks that the sender may edit the world and that the estimated volume stays within
     * twice the sender's block limit.
     */
    private boolean tooBig(CommandSender s, World w, long estimate) {
        // The world permission is checked before size, so a forbidden world is reported even for
        // tiny shapes.
        Limits.Resolved lim = edits().limits(s);
        Messages msg = plugin.messages();
        if (!lim.world(w.getName())) {
            s.sendMessage(msg.get("limit-world", "world", w.getName()));
            return true;
        }
        // The 2L keeps the doubled limit in long arithmetic. With maxBlocks 100000, estimates up
        // to 200000 pass.
        if (estimate > 2L * lim.maxBlocks()) {
            s.sendMessage(msg.get("terrain-too-big", "blocks", Edits.fmt(estimate),
                    "max", Edits.fmt(lim.maxBlocks()), "groups", String.join(", ", lim.groups())));
            return true;
        }
        return false;
    }

    /**
     * Reports and refuses while terrainBusy is set; callers return before touching any session
     * state.
     */
    private boolean busy(CommandSender s, Session ses) {
        if (ses.terrainBusy) {
            s.sendMessage(plugin.messages().get("terrain-busy"));
            return true;
        }
        return false;
    }

    // --- mountains ---

    /**
     * Build a mountain at the aimed block, or at {@code at=}. The ground under it is scanned
     * first; the seeded computation is kept in the session so it can be rerolled.
     */
    public void mountain(CommandSender s, Options.Resolved o, boolean now) {
        Session ses = edits().session(Edits.owner(s));
        if (busy(s, ses)) return;
        World w = world(s, o);
        if (w == null) return;
        int r = o.integer("radius");
        int h = o.integer("height");
        int cx, cy, cz;
        // The centre comes from at= first, then from the aimed block if it lies in the chosen
        // world, then from the block under the player's feet. A non-player without at= is refused.
        if (o.at() != null) {
            int[] a = parseAt(o.at(), feet(s));
            cx = a[0]; cy = a[1]; cz = a[2];
        } else if (s instanceof Player p) {
            RayTraceResult hit = look(p, cfg().reach());
            if (hit != null && hit.getHitBlock() != null && hit.getHitBlock().getWorld().equals(w)) {
                cx = hit.getHitBlock().getX(); cy = hit.getHitBlock().getY(); cz = hit.getHitBlock().getZ();
            } else {
                int[] f = feet(s);
                // feet is non-null here because this branch only runs for players; one below the
                // feet is the block stood on.
                cx = f[0]; cy = f[1] - 1; cz = f[2];
            }
        } else {
            s.sendMessage(plugin.messages().get("terrain-needs-at", "kind", "mountain"));
            return;
        }
        // A cone volume πr²h/3 scaled by 0.8. For example, r=20 and h=30 give 12566 scaled to
        // 10053 blocks.
        long estimate = (long) (Math.PI * r * r * h / 3 * 0.8);
        if (tooBig(s, w, estimate)) return;

        // The scan reaches from 48 below the centre to 2 above the peak, clamped to the world.
        // With cy=100, h=40 in a -64..320 world, that is 52..142. The guard keeps the range
        // non-empty when clamping crosses.
        int top = Math.min(w.getMaxHeight() - 1, cy + h + 2);
        int bottom = Math.max(w.getMinHeight(), cy - 48);
        if (top < bottom) top = bottom;
        // The box's y values are 0 because it only marks the columns; the vertical window is
        // passed separately.
        Box rect = new Box(cx - r, 0, cz - r, cx + r, 0, cz + r);
        Masks m = masks();
        ColumnScan scan = new ColumnScan(rect, top, bottom, m.ground(), m.cover(), m.buryable(), m.air());
        // Set before the asynchronous scan so a second request during the scan is refused.
        ses.terrainBusy = true;
        s.sendMessage(plugin.messages().get("terrain-reading", "kind", "mountain"));

        int fx = cx, fy = cy, fz = cz;
        edits().scan(s, w, scan, () -> {
            HeightField f = scan.field();
            // The stored consumer captures the scanned field and the centre. reroll can therefore
            // replay the computation with a new seed without rescanning the ground.
            ses.terrain = seed -> computeMountain(s, ses, w, f, fx, fy, fz, o, seed, now);
            ses.terrain.accept(o.seed());
        }, () -> ses.terrainBusy = false);
    }

    private void computeMountain(CommandSender s, Session ses, World w, HeightField f,
            int cx, int cy, int cz, Options.Resolved o, long seed, boolean now) {
        MountainShape shape = new MountainShape(o.integer("radius"), o.integer("height"),
                o.integer("peaks"), o.number("roughness"), o.number("ridges"),
                o.number("sharpness"), o.number("crater"), seed);
        int maxY = w.getMaxHeight() - 1;
        // Planning runs on the compute pool, with the peak capped at the world's top block.
        run(s, ses, () -> shape.plan(f, cx, cz, cy, maxY), plan -> {
            Masks m = masks();
            Style style = o.style();
            int height = o.integer("height");
            int air = edits().blocks().air();
            // Full volume, and a surface-only variant of the same shape.
            Supplier<EditSource> full = () -> new HeightSource(f, plan.newTop(),
                    HeightSource.Mode.GENERATE, style.painter(table(), seed),
                    plan.slope(), plan.base(), height, m, 1, air, false);
            Supplier<EditSource> skin = () -> new HeightSource(f, plan.newTop(),
                    HeightSource.Mode.GENERATE, style.painter(table(), seed),
                    plan.slope(), plan.base(), height, m, 1, air, true);
            String note = "seed=" + seed + " · style " + style.name()
                    + " · radius " + o.integer("radius") + " · height " + height;
            // The same note text doubles as the description for both variants in the request.
            request(s, w, "mountain", note, full, skin, style, now);
        });
    }

    /**
     * Float an island ahead of the player in the direction they face, or at {@code at=}.
     */
    public void island(CommandSender s, Options.Resolved o, boolean now) {
        Session ses = edits().session(Edits.owner(s));
        if (busy(s, ses)) return;
        World w = world(s, o);
        if (w == null) return;
        int r = o.integer("radius");
        int cx, cy, cz;
        if (o.at() != null) {
            int[] a = parseAt(o.at(), feet(s));
            cx = a[0]; cy = a[1]; cz = a[2];
        } else if (s instanceof Player p) {
            // Points along the facing direction using Minecraft's yaw convention, where -sin gives
            // x and +cos gives z. With r=10 the island centre is 19 blocks ahead.
            Location l = p.getLocation();
            double yaw = Math.toRadians(l.getYaw());
            double dist = r * 1.3 + 6;
            cx = (int) Math.floor(l.getX() - Math.sin(yaw) * dist);
            cz = (int) Math.floor(l.getZ() + Math.cos(yaw) * dist);
            // Just below the feet when flying, otherwise high enough for the island's depth
            // to clear the player.
            cy = p.isFlying() ? l.getBlockY() - 1
                    : l.getBlockY() + (int) Math.ceil(o.number("depth") * r * 1.7) + 6;
            // Stay below the build height.
            cy = Math.min(cy, w.getMaxHeight() - 12);
        } else {
            s.sendMessage(plugin.messages().get("terrain-needs-at", "kind", "island"));
            return;
        }
        // The disc area times a thickness of 2 + depth·r/3. For r=10 and depth 0.5, that is
        // π·100·3.67, or about 1152 blocks.
        long estimate = (long) (Math.PI * r * r * (2 + o.number("depth") * r / 3));
        if (tooBig(s, w, estimate)) return;

        // Islands need no ground scan, so the seed consumer is stored and run at once. terrainBusy
        // is set by run rather than here.
        final int ix = cx, iy = cy, iz = cz;
        ses.terrain = seed -> computeIsland(s, ses, w, ix, iy, iz, o, seed, now);
        ses.terrain.accept(o.seed());
    }

    private void computeIsland(CommandSender s, Session ses, World w, int cx, int cy, int cz,
            Options.Resolved o, long seed, boolean now) {
        IslandShape shape = new IslandShape(o.integer("radius"), o.number("depth"),
                o.number("relief"), o.number("spikes"), o.number("roots"),
                o.integer("trees"), seed);
        int min = w.getMinHeight(), max = w.getMaxHeight() - 1;
        // The plan is clamped to the world's full height range.
        run(s, ses, () -> shape.plan(cx, cy, cz, min, max), plan -> {
            Masks m = masks();
            Style style = o.style();
            Supplier<EditSource> full = () -> new IslandSource(plan,
                    style.painter(table(), seed), m, false);
            Supplier<EditSource> skin = () -> new IslandSource(plan,
                    style.painter(table(), seed), m, true);
            String note = "seed=" + seed + " · style " + style.name()
                    + " · radius " + o.integer("radius");
            request(s, w, "island", note, full, skin, style, now);
        });
    }

    // --- generation helper ---

    /**
     * Run a calculation on the compute pool and come back on the main thread for the
     * reaction. Failures are logged and reported to the sender.
     */
    private <T> void run(CommandSender s, Session ses, Supplier<T> work, Consumer<T> then) {
        // The flag is set again here because this is also the entry point for islands and rerolls.
        // It is cleared on the main thread before the error check, so both success and failure
        // release it. The follow-up step is skipped when the calculation threw.
        ses.terrainBusy = true;
        CompletableFuture.supplyAsync(work, compute).whenComplete((v, err) ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    ses.terrainBusy = false;
                    if (err != null) {
                        plugin.getLogger().log(Level.SEVERE, "Terrain calculation failed", err);
                        s.sendMessage(plugin.messages().get("terrain-error"));
                        return;
                    }
                    then.accept(v);
                }));
    }

    /**
     * Hand a generated shape to the edit machinery. Empty shapes are reported instead of
     * becoming an operation.
     */
    private void request(CommandSender s, World w, String kind, String note,
            Supplier<EditSource> full, Supplier<EditSource> skin, Style style, boolean now) {
        // The probe is built once to read volume and bounds. The full supplier itself is handed on
        // so Edits can build fresh sources later.
        EditSource probe = full.get();
        if (probe.volume() == 0) {
            s.sendMessage(plugin.messages().get("terrain-nothing", "kind", kind));
            return;
        }
        // Interned state ids of the style's blocks; LinkedHashSet drops duplicates and keeps style
        // order.
        Set<Integer> placed = new LinkedHashSet<>();
        for (String st : style.states()) placed.add(table().intern(st));
        // A preview is offered only to players, only when the config asks for it, and never when
        // now is set.
        boolean preview = cfg().previewFirst() && !now && s instanceof Player;
        edits().request(s, new Edits.Op(kind, note, w, probe.bounds(), probe.volume(),
                full, placed, null, skin, note, true), preview);
    }

    /** Draw the current shape again: same place, new random seed. */
    public void reroll(CommandSender s) {
        UUID owner = Edits.owner(s);
        Session ses = edits().session(owner);
        if (busy(s, ses)) return;
        if (ses.terrain == null) {
            s.sendMessage(plugin.messages().get("nothing-to-reroll"));
            return;
        }
        // Any pending request of the owner is dropped before the shape is recomputed with the new
        // seed.
        edits().dropPending(owner);
        // New seeds fall in 1 up to but excluding 2^40.
        ses.terrain.accept(ThreadLocalRandom.current().nextLong(1, 1L << 40));
    }

    // --- the brush ---

    /**
     * One brush stroke at the block looked at. Ignored while terrain work or an edit of the
     * player is still running.
     */
    public void stroke(Player p, BrushSettings b) {
        UUID owner = p.getUniqueId();
        Session ses = edits().session(owner);
        // Unlike the commands, a stroke is ignored silently. It is also ignored while the player
        // still has edits running.
        if (ses.terrainBusy || edits().running(owner) > 0) return;
        RayTraceResult hit = look(p, cfg().brushRange());
        if (hit == null || hit.getHitBlock() == null) return;

        World w = p.getWorld();
        // The configured maximum caps the requested radius; the capped value is what the stroke
        // uses.
        int r = Math.min(b.radius(), cfg().brushMaxRadius());
        int cx = hit.getHitBlock().getX(), cy = hit.getHitBlock().getY(), cz = hit.getHitBlock().getZ();
        // The scan covers the brush's own margin plus the radius.
        int margin = Brush.margin(b.mode(), r) + r;
        // The vertical window is r·2+8 above and below the hit; with r=5 it is ±18, clamped to the
        // world.
        int reach = r * 2 + 8;
        Box rect = new Box(cx - margin, 0, cz - margin, cx + margin, 0, cz + margin);
        int top = Math.min(w.getMaxHeight() - 1, cy + reach);
        int bottom = Math.max(w.getMinHeight(), cy - reach);
        Masks m = masks();
        Mask.Compiled only;
        Pattern paint = null;
        Style style = null;
        try {
            // A null mask means every column may change; a parse failure in the mask or pattern is
            // reported and ends the stroke.
            only = b.mask() == null ? null : plugin.config().parser().mask(b.mask()).compile(table());
            if (b.mode() == BrushSettings.Mode.PAINT) {
                if (b.pattern() != null) paint = plugin.config().parser().pattern(b.pattern());
                else {
                    // The brush's own style is used first, then the mountain default style name.
                    // If that name is not configured, the first configured style is used.
                    String name = b.style() != null ? b.style()
                            : String.valueOf(cfg().defaults().getOrDefault("mountain", Map.of()).getOrDefault("style", ""));
                    style = cfg().styles().getOrDefault(name, cfg().styles().values().iterator().next());
                }
            }
        } catch (ParseException e) {
            p.sendMessage(plugin.messages().get("error", "message", e.getMessage()));
            return;
        }
        // An explicit pattern takes precedence over any style and is wrapped as a style so
        // painting has one code path.
        final Style sty = paint != null ? Style.of(paint) : style;
        ColumnScan scan = new ColumnScan(rect, top, bottom, m.ground(), m.cover(), m.buryable(), m.air());
        ses.terrainBusy = true;
        // Every stroke gets a fresh seed and leaves ses.terrain alone, so reroll does not apply to
        // brush strokes.
        long seed = ThreadLocalRandom.current().nextLong();
        // A copy carrying the capped radius, so the math and the description match what is
        // applied.
        BrushSettings use = new BrushSettings(b.mode(), r, b.strength(), b.style(), b.pattern(), b.mask());

        edits().scan(p, w, scan, () -> {
            HeightField f = scan.field();
            run(p, ses, () -> Brush.apply(use, f, cx, cz, cy, only == null ? null : only::test, seed), res -> {
                boolean painting = use.mode() == BrushSettings.Mode.PAINT;
                int air = edits().blocks().air();
                Style.Painter painter = painting ? sty.painter(table(), seed) : null;
                // Slopes are derived from the ground heights of the same scan the brush worked on.
                float[] slope = HeightField.slopes(groundOf(f), f.width, f.depth);
                Supplier<EditSource> src = () -> new HeightSource(f, res.newTop(),
                        painting ? HeightSource.Mode.PAINT : HeightSource.Mode.PRESERVE,
                        painter, slope, res.base(), res.span(), m,
                        painting ? sty.paintDepth() : 1, air, false);
                EditSource probe = src.get();
                // A stroke that changes nothing is dropped without a message.
                if (probe.volume() == 0) return;
                Set<Integer> placed = new LinkedHashSet<>();
                if (painting) {
                    for (String st : sty.states()) placed.add(table().intern(st));
                } else {
                    // Integer.MIN_VALUE marks an unchanged column. Every changed column
                    // contributes its surface and under states, since shaping reuses the existing
                    // blocks.
                    for (int i = 0; i < f.size(); i++) {
                        if (res.newTop()[i] != Integer.MIN_VALUE) {
                            placed.add(f.surface(i));
                            placed.add(f.under(i));
                        }
                    }
                }
                // Strokes never go through a preview.
                edits().request(p, new Edits.Op("brush " + use.mode().id(), use.describe(),
                        w, probe.bounds(), probe.volume(), src, placed, null), false);
            });
        }, () -> ses.terrainBusy = false);
    }

    // --- relaxing a selection ---

    /** Smooth the ground surface within a region. */
    public void smooth(CommandSender s, World w, Region region, int passes, boolean preview) {
        Session ses = edits().session(Edits.owner(s));
        if (busy(s, ses)) return;
        Box box = region.bounds();
        // The scan reads a two-block margin on every side of the selection.
        Box rect = new Box(box.minX() - 2, 0, box.minZ() - 2, box.maxX() + 2, 0, box.maxZ() + 2);
        Masks m = masks();
        // The scan reads a two-block margin around the selection so edge columns have neighbours.
        ColumnScan scan = new ColumnScan(rect, box.maxY(), box.minY(),
                m.ground(), m.cover(), m.buryable(), m.air());
        ses.terrainBusy = true;

        edits().scan(s, w, scan, () -> {
            HeightField f = scan.field();
            run(s, ses, () -> {
                // Smoothing runs over the bounding box; the following loop masks out columns for
                // other region shapes.
                int[] top = Brush.smoothArea(f, box, passes);
                // For non-box regions, columns outside the region stay untouched.
                if (!(region instanceof Box)) {
                    for (int i = 0; i < top.length; i++) {
                        // A null span means the column lies outside the region.
                        if (region.span(f.x(i), f.z(i)) == null) top[i] = Integer.MIN_VALUE;
                    }
                }
                return top;
            }, newTop -> {
                int air = edits().blocks().air();
                float[] slope = HeightField.slopes(groundOf(f), f.width, f.depth);
                Supplier<EditSource> src = () -> new HeightSource(f, newTop,
                        HeightSource.Mode.PRESERVE, null, slope, box.minY(), Math.max(1, box.height()),
                        m, 1, air, false);
                EditSource probe = src.get();
                if (probe.volume() == 0) {
                    s.sendMessage(plugin.messages().get("smooth-nothing"));
                    return;
                }
                Set<Integer> placed = new LinkedHashSet<>();
                for (int i = 0; i < f.size(); i++) {
                    if (newTop[i] != Integer.MIN_VALUE) {
                        placed.add(f.surface(i));
                        placed.add(f.under(i));
                    }
                }
                // The note reads "1 pass" or, for example, "3 passes".
                edits().request(s, new Edits.Op("smooth", passes + (passes == 1 ? " pass" : " passes"),
                        w, probe.bounds(), probe.volume(), src, placed, null), preview);
            });
        }, () -> ses.terrainBusy = false);
    }

    /**
     * Copies the ground height of each column into a flat array with the same indexing as the
     * field, as slopes expects.
     */
    private static int[] groundOf(HeightField f) {
        int[] g = new int[f.size()];
        for (int i = 0; i < g.length; i++) g[i] = f.ground(i);
        return g;
    }

    /** Style names for command completion. */
    public List<String> styleNames() { return new ArrayList<>(cfg().styles().keySet()); }
}
