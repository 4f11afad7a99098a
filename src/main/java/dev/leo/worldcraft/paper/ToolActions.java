/*
 * Turns brush, tool and super pickaxe clicks into block edits that go to Edits.request. Each entry
 * point (brush, tool, superpickaxe) checks ready and aims with target. It then either builds a
 * source and passes it straight to request, or calls read. read snapshots a box, prepares a
 * calculation from the snapshot and runs it via compute on plugin.compute(), and the result comes
 * back on the main thread to points or one. The busy set is the shared state: every asynchronous
 * path adds the player before starting and removes them in its completion, failure or cancel
 * callback, so ready refuses clicks in between.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.block.StateTable;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.edit.Clipboard;
import dev.leo.worldcraft.edit.Flood;
import dev.leo.worldcraft.edit.MaskedSource;
import dev.leo.worldcraft.edit.PasteSource;
import dev.leo.worldcraft.edit.PointsSource;
import dev.leo.worldcraft.edit.RegionSource;
import dev.leo.worldcraft.edit.Snapshot;
import dev.leo.worldcraft.edit.SolidSource;
import dev.leo.worldcraft.nature.TreeKind;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Ellipsoid;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.region.Shape;
import dev.leo.worldcraft.region.Solid;
import dev.leo.worldcraft.tool.BrushMath;
import dev.leo.worldcraft.tool.Cycler;
import dev.leo.worldcraft.tool.ToolKind;
import dev.leo.worldcraft.tool.ToolSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntPredicate;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

/**
 * Brush, tool and super pickaxe behaviour. Every edit is assembled into an
 * Edits.Op and handed to Edits.request; work that needs world data reads a
 * snapshot first and computes the result off the main thread.
 *
 * <p>The only gate is {@link #ready}: a per-player lock against overlapping
 * operations, also closed while an edit of the player is still running.
 */
public final class ToolActions {

    private final Worldcraft plugin;
    /**
     * Players with a read, calculation, tree, forest or deform step in flight. Every path that
     * adds an id also removes it in its success, failure and cancel callbacks; otherwise the
     * player stays locked until forget.
     */
    private final Set<UUID> busy = new HashSet<>();
    /** Cache of block state validity, used by the cycler. */
    private final Map<String, Boolean> valid = new HashMap<>();

    public ToolActions(Worldcraft plugin) {
        this.plugin = plugin;
    }

    private Edits edits() {
        return plugin.edits();
    }

    private PaperBlocks blocks() {
        return edits().blocks();
    }

    private Messages msg() {
        return plugin.messages();
    }

    /** Click gate: false while the player still has work running. */
    public boolean ready(Player p) {
        // Both conditions matter: busy covers the preparation before any edit exists, and running
        // covers edits already handed to Edits.
        return !busy.contains(p.getUniqueId()) && edits().running(p.getUniqueId()) == 0;
    }

    public void forget(UUID id) {
        // Drops the lock at once, without waiting for pending callbacks; removing an absent id
        // does nothing.
        busy.remove(id);
    }

    /**
     * The block the player is looking at within the configured range. No hit
     * at all is a hint in the action bar, not silence.
     */
    private RayTraceResult target(Player p) {
        int range = plugin.config().tools().range();
        RayTraceResult hit = Terrain.look(p, range);
        // A result without a hit block counts as a miss as well, so callers only ever see a
        // non-null hit block.
        if (hit != null && hit.getHitBlock() != null) return hit;
        p.sendActionBar(msg().get("tool-no-target", "range", String.valueOf(range)));
        return null;
    }

    // Brushes

    /** Brush use: edits around the aimed block. */
    public void brush(Player p, ToolSpec s) {
        // Checked before aiming, so a busy player gets no no-target hint either.
        if (!ready(p)) return;
        RayTraceResult hit = target(p);
        if (hit == null) return;

        Block b = hit.getHitBlock();
        World w = b.getWorld();
        int x = b.getX(), y = b.getY(), z = b.getZ();
        int r = s.radius();
        // Label for messages and for the Op, built from the kind id.
        String kind = "brush " + s.kind().id();

        try {
            switch (s.kind()) {
                // SPHERE, CYL and SET share one fill pipeline; shape picks the figure from the
                // kind.
                case SPHERE, CYL -> shape(p, s, w, x, y, z, kind);
                case SET -> shape(p, s, w, x, y, z, kind);
                case CLIPBOARD -> clipboard(p, s, w, x, y, z, kind);
                case SPLATTER, SCATTER -> {
                    Pattern.Compiled pc = pattern(s.pattern());
                    // The box is one block taller above than below, e.g. y=64 and r=3 gives
                    // 61..68, and is clamped to the world height; a null box ends the click.
                    Box box = clamp(w, new Box(x - r, y - r, z - r, x + r, y + r + 1, z + r));
                    if (box == null) return;
                    // The same seed goes to the point calculation and to the pattern fill.
                    long seed = ThreadLocalRandom.current().nextLong();
                    boolean overlay = s.flag("overlay");
                    // Ground: any block that is neither air nor liquid.
                    read(
                        p,
                        w,
                        box,
                        kind,
                        snap -> {
                            // Air and liquid are resolved once per distinct snapshot state; ground
                            // is every state that is neither.
                            IntPredicate air = ids(snap, blocks()::isAir);
                            IntPredicate liquid = ids(snap, this::liquid);
                            IntPredicate ground = st -> !air.test(st) && !liquid.test(st);
                            return () ->
                            s.kind() == ToolKind.SPLATTER
                                ? BrushMath.splatter(
                                    snap,
                                    x,
                                    y,
                                    z,
                                    r,
                                    s.number("decay"),
                                    ground,
                                    air,
                                    seed
                                )
                                : BrushMath.scatter(
                                    snap,
                                    x,
                                    y,
                                    z,
                                    r,
                                    s.number("points"),
                                    s.number("distance"),
                                    overlay,
                                    ground,
                                    air,
                                    seed
                                );
                        },
                        pts ->
                            points(p, s, w, kind, pts, (px, py, pz, c) -> // overlay: only air is replaced
                            overlay && !blocks().isAir(c) ? -1 : pc.apply(px, py, pz, c, seed), states(s.pattern()))
                    );
                }
                // ROCK needs no snapshot, so it skips read. Busy is set here by hand, and compute
                // clears it when the calculation ends or fails.
                case ROCK -> {
                    Pattern.Compiled pc = pattern(s.pattern());
                    long seed = ThreadLocalRandom.current().nextLong();
                    // Pure math: no world data, the figure is computed off-thread.
                    busy.add(p.getUniqueId());
                    compute(
                        p,
                        () -> BrushMath.rock(x, y, z, r, s.number("sphericity"), s.number("frequency"), s.number("amplitude"), seed),
                        pts -> points(p, s, w, kind, pts, (px, py, pz, c) -> pc.apply(px, py, pz, c, seed), states(s.pattern()))
                    );
                }
                case GRAVITY -> {
                    // Vertical range is r below and r above the aimed block, cut to the world
                    // limits, and the full flag extends it to the top. Example: y=70, r=5 gives
                    // 65..75; with full and a max height of 320 it gives 65..319.
                    int lo = Math.max(w.getMinHeight(), y - r);
                    int hi = s.flag("full") ? w.getMaxHeight() - 1
                                            : Math.min(w.getMaxHeight() - 1, y + r);
                    Box box = new Box(x - r, lo, z - r, x + r, hi, z + r);
                    // Air id, taken on the main thread and passed into the gravity calculation.
                    int air = blocks().air();
                    read(
                        p,
                        w,
                        box,
                        kind,
                        snap -> {
                            IntPredicate isAir = ids(snap, blocks()::isAir);
                            // States that carry tile data are handed to gravity as fixed.
                            IntPredicate fixed = ids(snap, blocks()::hasTile);
                            return () -> BrushMath.gravity(snap, x, z, r, lo, hi, isAir, fixed, air);
                        },
                        changes -> {
                            // Commit only the changed blocks, in world coordinates.
                            long[] pts = changes.keySet().stream().mapToLong(Long::longValue).toArray();
                            // pts come from the map's own keys, so every lookup in the pick hits
                            // and each point gets exactly its computed state. The distinct new
                            // states form the placed list.
                            points(
                                p,
                                s,
                                w,
                                kind,
                                pts,
                                (px, py, pz, c) -> changes.get(PointsSource.pack(px, py, pz)),
                                new HashSet<>(changes.values())
                            );
                        }
                    );
                }
                case EXTINGUISH -> {
                    // The air fill is wrapped in the fire mask, so the Op only concerns fire and
                    // soul fire inside the ball.
                    Solid solid = Solid.sphere(x, y, z, r, r, r);
                    Mask.Compiled fire = plugin.config().parser().mask("fire, soul_fire").compile(blocks().table());
                    Pattern.Compiled air = Pattern.of("minecraft:air").compile(blocks().table());
                    // A null clamp means the sphere lies outside the world height, and nothing is
                    // requested.
                    if (clamp(w, solid.bounds()) == null) return;
                    // Goes straight to Edits instead of through request, so no brush mask is added
                    // on top.
                    edits()
                        .request(
                            p,
                            new Edits.Op(
                                kind,
                                "radius " + r,
                                w,
                                solid.bounds(),
                                solid.volume(),
                                () -> new MaskedSource(new SolidSource(solid, air, 0), fire, 0),
                                List.of(blocks().air()),
                                null
                            ),
                            false
                        );
                }
                case FOREST -> {
                    // A missing type setting means oak.
                    TreeKind tk = TreeKind.parse(s.text("type") == null ? "oak" : s.text("type"));
                    int lo = Math.max(w.getMinHeight(), y - r);
                    // The cylinder spans y−r to y+r, cut to the world minimum and to two below the
                    // world maximum height.
                    int hi = Math.min(w.getMaxHeight() - 2, y + r);
                    var region = new dev.leo.worldcraft.region.Cylinder(x, z, r, r, lo, hi);
                    java.util.UUID id = p.getUniqueId();
                    // Busy until Nature calls the callback passed last.
                    busy.add(id);
                    new Nature(plugin).forest(
                        p,
                        w,
                        region,
                        tk,
                        s.number("density"),
                        kind,
                        s.describe(),
                        false,
                        () -> busy.remove(id)
                    );
                }
                case DEFORM -> {
                    // The ellipsoid is clamped to the world height; null means none of it lies in
                    // the world.
                    Ellipsoid sphere = new Ellipsoid(x, y, z, r, r, r, true);
                    Region region = sphere.clampY(w.getMinHeight(), w.getMaxHeight() - 1);
                    if (region == null) return;
                    var f = plugin.config().parser().formula(s.formula(), List.of("x", "y", "z"));
                    // raw takes precedence over offset, and NORMAL applies when neither flag is
                    // set; the formula sees the variables x, y and z.
                    var mode = s.flag("raw") ? dev.leo.worldcraft.formula.Space.Mode.RAW
                        : s.flag("offset") ? dev.leo.worldcraft.formula.Space.Mode.OFFSET
                        : dev.leo.worldcraft.formula.Space.Mode.NORMAL;
                    // The space uses the unclamped sphere bounds with the aimed block as centre.
                    var sp = dev.leo.worldcraft.formula.Space.of(mode, sphere.bounds(), new int[] { x, y, z });
                    java.util.UUID id = p.getUniqueId();
                    busy.add(id);
                    // The player stays busy until the formula plan is ready or cancelled.
                    plugin.formulas().deform(p, w, region, f, sp, kind, prep -> {
                        busy.remove(id);
                        request(p, w, kind, s.describe(), prep.source(), prep.bounds(), prep.volume(), prep.placed(), s);
                    }, () -> busy.remove(id));
                }
                case BUTCHER -> {
                    // Butchering needs this permission beyond using the brush; without it only a
                    // message is sent.
                    if (!p.hasPermission("worldcraft.butcher")) {
                        p.sendMessage(msg().get("no-permission"));
                        return;
                    }
                    plugin.command().butcherAt(p, w, x, y, z, r, s.butcherFlags());
                }
                default -> { /* tool kinds are handled in tool() */ }
            }
        } catch (dev.leo.worldcraft.pattern.ParseException | IllegalArgumentException e) {
            p.sendMessage(msg().get("error", "message", e.getMessage()));
        }
    }

    /** SPHERE, CYL and SET differ only in the shape, the fill is one pipeline. */
    private void shape(
        Player p,
        ToolSpec s,
        World w,
        int x,
        int y,
        int z,
        String kind
    ) throws dev.leo.worldcraft.pattern.ParseException {
        int r = s.radius();
        Pattern.Compiled pc = pattern(s.pattern());
        // Captured once, so every source the supplier builds gets the same seed.
        long seed = ThreadLocalRandom.current().nextLong();
        // SET reads its figure from the shape setting, while CYL and SPHERE imply theirs. Any SET
        // shape text other than cube or cyl becomes a sphere.
        String shape = s.kind() == ToolKind.SET ? (s.text("shape") == null ? "sphere" : s.text("shape"))
            : s.kind() == ToolKind.CYL ? "cyl" : "sphere";
        boolean hollow = s.flag("hollow");

        java.util.function.Supplier<dev.leo.worldcraft.edit.EditSource> src;
        Box bounds;
        long volume;
        // A cube is a box of side 2r+1, e.g. r=2 gives 5×5×5 = 125 blocks, filled through
        // RegionSource; hollow is not applied to it.
        if ("cube".equals(shape)) {
            Box box = new Box(x - r, y - r, z - r, x + r, y + r, z + r);
            src = () -> new RegionSource(box, Shape.FILL, null, pc, seed);
            bounds = box;
            volume = box.volume();
        } else {
            // A SET cylinder gets y − r and 2r+1, so r=2 at y=64 passes 62 and 5, the cube's
            // vertical span. A CYL brush passes y itself and the height setting.
            Solid solid =
                shape.equals("cyl")
                    ? Solid.cylinder(
                        x,
                        s.kind() == ToolKind.SET ? y - r : y,
                        z,
                        r,
                        r,
                        s.kind() == ToolKind.SET ? 2 * r + 1 : s.number("height")
                    )
                    : Solid.sphere(x, y, z, r, r, r);
            // Hollowing is called with 1, and with true only for cylinders.
            if (hollow) solid = solid.hollow(1, shape.equals("cyl"));
            // Effectively final copy, needed by the lambda.
            Solid fin = solid;
            src = () -> new SolidSource(fin, pc, seed);
            bounds = solid.bounds();
            volume = solid.volume();
        }
        // Missing bounds or a figure outside the world height end the click without an edit.
        if (bounds == null || clamp(w, bounds) == null) return;
        // For the solid shapes the volume is the figure's own count, not that of its bounding box.
        request(p, w, kind, s.describe(), src, bounds, volume, states(s.pattern()), s);
    }

    private void clipboard(
        Player p,
        ToolSpec s,
        World w,
        int x,
        int y,
        int z,
        String kind
    ) {
        // The clipboard of the player's session; without one only a message is sent.
        Clipboard clip = edits().session(p.getUniqueId()).clipboard();
        if (clip == null) {
            p.sendMessage(msg().get("no-clipboard"));
            return;
        }
        // Centre the clipboard on the aimed block unless the origin flag is set.
        int ox = x, oy = y, oz = z;
        if (!s.flag("origin")) {
            // Target box of the clipboard placed at 0,0,0; its midpoint is subtracted from the
            // aim. Example: an X range of −2..3 gives floorDiv(1,2)=0, so ox stays x; −3..0 gives
            // floorDiv(−3,2)=−2, so ox = x+2.
            Box at0 = clip.target(0, 0, 0);
            ox -= Math.floorDiv(at0.minX() + at0.maxX(), 2);
            oy -= Math.floorDiv(at0.minY() + at0.maxY(), 2);
            oz -= Math.floorDiv(at0.minZ() + at0.maxZ(), 2);
        }
        Box target = clip.target(ox, oy, oz);
        // A paste lying entirely outside the world height ends the click.
        if (clamp(w, target) == null) return;
        boolean air = s.flag("air");
        PaperBlocks blocks = blocks();
        // Final copies of the shifted origin for the lambda.
        int fx = ox, fy = oy, fz = oz;
        request(
            p,
            w,
            kind,
            clip.size() + (air ? " with air" : ""),
            () -> new PasteSource(clip, fx, fy, fz, air, blocks::isAir, blocks),
            target,
            clip.volume(),
            clip.distinct(),
            s
        );
    }

    // Tools

    /** Click of a tool item (either button). */
    public void tool(Player p, ItemStack item, ToolSpec s, boolean right) {
        // NAVWAND is handled before ready and target, so it works while the player is busy and
        // needs no aimed block. Right click runs thru, left click runs jumpto.
        if (s.kind() == ToolKind.NAVWAND) {
            if (!p.hasPermission("worldcraft.navigate")) {
                p.sendMessage(msg().get("no-permission"));
                return;
            }
            plugin.command().navigate(p, right ? "thru" : "jumpto");
            return;
        }
        if (!ready(p)) return;
        RayTraceResult hit = target(p);
        if (hit == null) return;
        // The hit block is the anchor of all the tools below.
        Block b = hit.getHitBlock();
        World w = b.getWorld();
        int x = b.getX(), y = b.getY(), z = b.getZ();
        String kind = "tool " + s.kind().id();

        try {
            switch (s.kind()) {
                case REPL -> {
                    if (right) {
                        // Right click: replace the aimed block with the pattern.
                        Pattern.Compiled pc = pattern(s.pattern());
                        // The pattern text itself is the Op's detail.
                        one(p, w, kind, s.pattern(), x, y, z, pc, states(s.pattern()), s);
                    } else {
                        // Left click: the aimed block becomes the tool's pattern.
                        String st = blocks().table().state(blocks().id(b.getBlockData()));
                        plugin.tools().write(item, s.with("pattern", st));
                        p.sendActionBar(msg().get("repl-picked", "block", st.replace("minecraft:", "")));
                    }
                }
                case FLOODFILL -> {
                    int n = s.number("range");
                    Pattern.Compiled pc = pattern(s.pattern());
                    // Cube of side 2n+1 around the aim, clamped to the world height; only this box
                    // is read into the snapshot.
                    Box box = clamp(w, new Box(x - n, y - n, z - n, x + n, y + n, z + n));
                    if (box == null) return;
                    long seed = ThreadLocalRandom.current().nextLong();
                    // The bound admits points within distance n+0.5 of the aim. Example: n=3 gives
                    // r2=12.25, so offset (3,1,0) with 10 is filled and (3,2,0) with 13 is not.
                    double r2 = (n + 0.5) * (n + 0.5);
                    Flood.Bound bound = (px, py, pz) ->
                        (double) (px - x) * (px - x) + (double) (py - y) * (py - y) +
                        (double) (pz - z) * (pz - z) <=
                        r2;
                    read(
                        p,
                        w,
                        box,
                        kind,
                        snap -> {
                            // Connected blocks of the aimed block's material, with no never-break
                            // mask.
                            IntPredicate same = sameMaterial(snap, x, y, z, null);
                            return () -> Flood.connected(snap, x, y, z, bound, same);
                        },
                        pts ->
                            points(p, s, w, kind, pts, (px, py, pz, c) -> pc.apply(px, py, pz, c, seed), states(s.pattern()))
                    );
                }
                case INFO -> p.sendMessage(
                    msg().get(
                        "tool-info",
                        "pos",
                        x + " " + y + " " + z,
                        "block",
                        b.getBlockData().getAsString(),
                        "biome",
                        b.getBiome().getKey().toString(),
                        "light",
                        b.getLightFromBlocks() + " block, " + b.getLightFromSky() + " sky"
                    )
                );
                case CYCLER -> cycler(p, item, s, b, right);
                case DELTREE -> {
                    // DELTREE uses a cube of the configured range, not a brush radius.
                    int n = plugin.config().tools().deltreeRange();
                    Box box = clamp(w, new Box(x - n, y - n, z - n, x + n, y + n, z + n));
                    if (box == null) return;
                    Mask.Compiled tree = plugin.config().parser()
                        .mask(plugin.config().tools().treeBlocks())
                        .compile(blocks().table());
                    // Cover blocks count as free space for the ground check.
                    Mask.Compiled cover = plugin.terrain().masksForCommands().cover();
                    read(
                        p,
                        w,
                        box,
                        kind,
                        snap -> {
                            // Both tests are resolved once per distinct state; free means air or a
                            // cover block.
                            IntPredicate isTree = ids(snap, tree::test);
                            IntPredicate free = ids(snap, st -> blocks().isAir(st) || cover.test(st));
                            return () -> BrushMath.deltree(snap, x, y, z, isTree, free);
                        },
                        t -> {
                            // Only OK leads to an edit, turning every point into air; the other
                            // statuses only message. Busy was already cleared by compute before
                            // this runs.
                            switch (t.status()) {
                                case NOT_TREE -> p.sendActionBar(msg().get("deltree-not-tree"));
                                case GROUNDED -> p.sendMessage(msg().get("deltree-grounded"));
                                case TOO_BIG -> p.sendMessage(msg().get("deltree-too-big", "range", String.valueOf(n)));
                                case OK -> points(p, s, w, kind, t.points(), (px, py, pz, c) -> blocks().air(), List.of(blocks().air()));
                            }
                        }
                    );
                }
                // Right click sets corner 2, left click corner 1.
                case FARWAND -> plugin.command().setCorner(p, p.getUniqueId(), right ? 2 : 1, w, x, y, z);
                case TREE -> {
                    if (!right) return; // left click does nothing here
                    // Grow a tree of the chosen type on the free block above the clicked one.
                    if (y + 1 >= w.getMaxHeight()) return;
                    Block above = w.getBlockAt(x, y + 1, z);
                    // The block above must be empty or replaceable for the tree to start there.
                    if (!above.isEmpty() && !above.isReplaceable()) {
                        p.sendActionBar(msg().get("tree-no-room"));
                        return;
                    }
                    TreeKind tk = TreeKind.parse(s.text("type") == null ? "oak" : s.text("type"));
                    java.util.UUID id = p.getUniqueId();
                    busy.add(id);
                    new Nature(plugin).tree(p, w, x, y + 1, z, tk, kind, () -> busy.remove(id));
                }
                case LRBUILD -> {
                    // Each button has its own pattern. A pattern of air removes the
                    // clicked block, otherwise one block is placed beyond the clicked face.
                    String text = s.text(right ? "right" : "left");
                    // Parsed once, for both the air test and the compiled fill.
                    var pat = plugin.config().parser().pattern(text);
                    // Removal applies when every placed state ends with ":air" or "_air". An empty
                    // list counts too, since allMatch is true for an empty stream.
                    boolean remove = pat.placedStates().stream().allMatch(st -> st.endsWith(":air") || st.endsWith("_air"));
                    // A missing hit face falls back to UP, so placement goes on top.
                    org.bukkit.block.BlockFace face = hit.getHitBlockFace() == null ? org.bukkit.block.BlockFace.UP : hit.getHitBlockFace();
                    // Example: clicking (10,64,5) on its east face with a stone pattern places at
                    // (11,64,5); an air pattern removes (10,64,5) itself.
                    int tx = remove ? x : x + face.getModX(), ty = remove ? y : y + face.getModY(), tz = remove ? z : z + face.getModZ();
                    // A target outside the world height ends the click.
                    if (ty < w.getMinHeight() || ty >= w.getMaxHeight()) return;
                    one(p, w, kind, text, tx, ty, tz, pat.compile(blocks().table()), states(text), s);
                }
                default -> { /* brush kinds are handled in brush() */ }
            }
        } catch (dev.leo.worldcraft.pattern.ParseException | IllegalArgumentException e) {
            p.sendMessage(msg().get("error", "message", e.getMessage()));
        }
    }

    /** A block cycler: rotates one of the aimed block's state properties. */
    private void cycler(Player p, ItemStack item, ToolSpec s, Block b, boolean right) {
        String state = b.getBlockData().getAsString();
        List<String> props = Cycler.properties(state);
        if (props.isEmpty()) {
            p.sendActionBar(msg().get("cycler-nothing", "block", state.replace("minecraft:", "")));
            return;
        }
        // The stored property if this block still has it, otherwise the block's first property.
        String prop = props.contains(s.text("property")) ? s.text("property") : props.get(0);

        if (!right) {
            // Left click: select the next property.
            String next = Cycler.nextProperty(state, prop);
            // The chosen property is saved in the item and shown with its current value on this
            // block.
            plugin.tools().write(item, s.with("property", next));
            p.sendActionBar(msg().get("cycler-property", "property", next,
                "value", StateTable.parseProperties(state).get(next)));
            return;
        }

        // The sneak state is passed to the cycler, and validState filters the candidate states; a
        // null result sends the nothing message.
        String changed = Cycler.cycle(state, prop, p.isSneaking(), this::validState);
        if (changed == null) {
            p.sendActionBar(msg().get("cycler-nothing", "block", state.replace("minecraft:", "")));
            return;
        }
        // The changed string goes through Bukkit block data to an id, and the fill is built from
        // the table's own text for that id.
        int id = blocks().id(Bukkit.createBlockData(changed));
        Pattern.Compiled pc = Pattern.of(blocks().table().state(id)).compile(blocks().table());
        one(p, b.getWorld(), "tool cycler",
            prop + "=" + StateTable.parseProperties(changed).get(prop),
            b.getX(), b.getY(), b.getZ(), pc, List.of(id), s);
    }

    /** Whether a block data can be created from the state. Memorized. */
    private boolean validState(String state) {
        // Any string that createBlockData rejects with IllegalArgumentException is cached as
        // invalid.
        return valid.computeIfAbsent(state, k -> {
            try {
                Bukkit.createBlockData(k);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
    }

    // Superpickaxe

    /** Super pickaxe settings: mode, radius and whether it is on. */
    public record SuperPick(String mode, int radius, boolean on) {}

    /**
     * Breaks the clicked block ("single"), every block of the same material in
     * the cube around it ("area"), or the connected blocks of that material
     * within the radius. Blocks matching the never-break mask are kept.
     */
    public void superpickaxe(Player p, Block b, SuperPick sp) {
        if (!ready(p)) return;

        World w = b.getWorld();
        int x = b.getX(), y = b.getY(), z = b.getZ();

        Mask.Compiled never;
        try {
            // The never-break mask is parsed on every swing; a parse error is reported and nothing
            // breaks.
            never = plugin.config().parser().mask(plugin.config().tools().neverBreak()).compile(blocks().table());
        } catch (dev.leo.worldcraft.pattern.ParseException e) {
            p.sendMessage(msg().get("error", "message", e.getMessage()));
            return;
        }
        int state = blocks().id(b.getBlockData());
        // Clicking air is ignored without a message.
        if (blocks().isAir(state)) return; // nothing to break
        if (never.test(state)) {
            p.sendActionBar(
                msg().get("superpickaxe-never", "block", blocks().table().material(state).replace("minecraft:", "")));
            return;
        }

        String kind = "superpickaxe";
        Pattern.Compiled air = Pattern.of("minecraft:air").compile(blocks().table());

        if (sp.mode().equals("single")) {
            // Single mode passes a null spec, so no brush mask applies.
            one(p, w, kind, "single", x, y, z, air, List.of(blocks().air()), null);
            return;
        }

        int r = sp.radius();
        // Cube of side 2r+1, clamped to the world height, bounds the read for both area and flood
        // modes.
        Box box = clamp(w, new Box(x - r, y - r, z - r, x + r, y + r, z + r));
        if (box == null) return;
        // "never" filters out the blocks that must stay even inside the figure.
        read(
            p,
            w,
            box,
            kind,
            snap -> {
                // Same material as the clicked block minus the never mask, so protected blocks
                // inside the figure stay.
                IntPredicate same = sameMaterial(snap, x, y, z, never);
                // Ball of radius r+0.5; e.g. r=2 gives 6.25, so offset (2,1,0) with 5 is in and
                // (2,2,0) with 8 is out.
                double r2 = (r + 0.5) * (r + 0.5);
                Flood.Bound ball = (px, py, pz) ->
                    (double) (px - x) * (px - x) +
                    (double) (py - y) * (py - y) +
                    (double) (pz - z) * (pz - z) <=
                    r2;
                // "area" takes every matching block of the cube; any other mode floods outward
                // from the clicked block within the ball.
                return () ->
                (sp.mode().equals("area")
                    ? BrushMath.cube(snap, x, y, z, r, same)
                    : Flood.connected(snap, x, y, z, ball, same));
            },
            pts -> points(p, null, w, kind, pts, (px, py, pz, c) -> blocks().air(), List.of(blocks().air()), sp.mode() + " " + r)
        );
    }

    // Shared kit

    private Pattern.Compiled pattern(String text) throws dev.leo.worldcraft.pattern.ParseException {
        // A brush without blocks fails with IllegalArgumentException, which brush and tool turn
        // into an error message.
        if (text == null || text.isBlank()) throw new IllegalArgumentException("This brush has no blocks: set it again with /wc brush");
        return plugin.config().parser().pattern(text).compile(blocks().table());
    }

    private List<Integer> states(String text) {
        List<Integer> out = new ArrayList<>();
        try {
            // Each placed state is interned into the table. A pattern that fails to parse gives an
            // empty list instead of an exception, because pattern() already reports those errors.
            for (String st : plugin.config().parser().pattern(text).placedStates()) out.add(blocks().table().intern(st));
        } catch (dev.leo.worldcraft.pattern.ParseException ignored) {}
        return out;
    }

    private boolean liquid(int st) {
        String m = blocks().table().material(st);
        // Compares material only, so any state of water or lava counts.
        return m.equals("minecraft:water") || m.equals("minecraft:lava");
    }

    /** Evaluates the test once per distinct state of the snapshot and returns a set lookup. */
    private static IntPredicate ids(Snapshot snap, IntPredicate test) {
        // Cost grows with the number of distinct states, not with the box volume; states absent
        // from the snapshot always test false.
        var yes = new HashSet<Integer>();
        for (int s : snap.distinct()) if (test.test(s)) yes.add(s);
        return yes::contains;
    }

    private IntPredicate sameMaterial(Snapshot snap, int x, int y, int z, Mask.Compiled never) {
        int s0 = snap.get(x, y, z);
        if (s0 < 0) return s -> false; // the centre itself is not inside the read box
        // Material name of the centre block, compared against each distinct state's material.
        String mat = blocks().table().material(s0);
        return ids(snap, s -> blocks().table().material(s).equals(mat) && (never == null || !never.test(s)));
    }

    private Box clamp(World w, Box b) {
        // Clamps only vertically, to the world's height limits; callers treat a null result as
        // nothing to edit.
        return b.clampY(w.getMinHeight(), w.getMaxHeight() - 1);
    }

    /** A single-block edit. */
    private void one(
        Player p,
        World w,
        String kind,
        String detail,
        int x,
        int y,
        int z,
        Pattern.Compiled pc,
        java.util.Collection<Integer> placed,
        ToolSpec s
    ) {
        // One-block box of volume 1, with a fresh seed per click for the pattern.
        Box box = new Box(x, y, z, x, y, z);
        long seed = ThreadLocalRandom.current().nextLong();
        request(p, w, kind, detail, () -> new RegionSource(box, Shape.FILL, null, pc, seed), box, 1, placed, s);
    }

    private void points(
        Player p,
        ToolSpec s,
        World w,
        String kind,
        long[] pts,
        PointsSource.Pick pick,
        java.util.Collection<Integer> placed
    ) {
        // Needs a non-null spec for its detail; superpickaxe calls the other overload with null
        // instead.
        points(p, s, w, kind, pts, pick, placed, s.describe());
    }

    private void points(
        Player p,
        ToolSpec s,
        World w,
        String kind,
        long[] pts,
        PointsSource.Pick pick,
        java.util.Collection<Integer> placed,
        String detail
    ) {
        // An empty result only produces an action-bar hint; no Op is created.
        if (pts.length == 0) {
            p.sendActionBar(msg().get("tool-nothing", "kind", kind));
            return;
        }
        request(p, w, kind, detail, () -> new PointsSource(pts, pick), placed, s);
    }

    /** Bounds and volume are taken from one probe instance of the source. */
    private void request(
        Player p,
        World w,
        String kind,
        String detail,
        java.util.function.Supplier<dev.leo.worldcraft.edit.EditSource> src,
        java.util.Collection<Integer> placed,
        ToolSpec s
    ) {
        // One source is built only to read its bounds and volume; the supplier itself goes into
        // the Op.
        var probe = src.get();
        request(p, w, kind, detail, src, probe.bounds(), probe.volume(), placed, s);
    }

    /** Shared Op assembly: bounds and volume are known, straight to Edits. */
    private void request(
        Player p,
        World w,
        String kind,
        String detail,
        java.util.function.Supplier<dev.leo.worldcraft.edit.EditSource> src,
        Box bounds,
        long volume,
        java.util.Collection<Integer> placed,
        ToolSpec s
    ) {
        // The brush's own mask: applied on top of EVERY source, since it is one
        // of the brush settings, not of the command.
        var use = src;
        // A null spec (super pickaxe) or a spec without mask skips the wrapping; a mask that fails
        // to parse drops the whole edit.
        if (s != null && s.mask() != null) {
            dev.leo.worldcraft.pattern.Mask.Compiled mc;
            try {
                mc = plugin.config().parser().mask(s.mask()).compile(blocks().table());
            } catch (dev.leo.worldcraft.pattern.ParseException e) {
                p.sendMessage(msg().get("error", "message", e.getMessage()));
                return;
            }
            // The mask gets its own seed, drawn once per request.
            long seed = java.util.concurrent.ThreadLocalRandom.current().nextLong();
            // Wraps lazily: each source the Op builds is a new inner source placed under the mask.
            use = () -> new dev.leo.worldcraft.edit.MaskedSource(src.get(), mc, seed);
        }
        edits().request(p, new Edits.Op(kind, detail, w, bounds, volume, use, placed, null), false);
    }

    /**
     * Reads the box into a snapshot, prepares the work from it, computes the
     * work off the main thread and hands the result back on the main thread.
     * The player stays busy for the length of the reading + calculation.
     */
    private <T> void read(
        Player p,
        World w,
        Box box,
        String label,
        java.util.function.Function<Snapshot, java.util.function.Supplier<T>> prepare,
        java.util.function.Consumer<T> then
    ) {
        java.util.UUID id = p.getUniqueId();
        // Busy is set before reading starts. It is cleared by the cancel callback, by a failure of
        // prepare, or by compute once the calculation ends.
        busy.add(id);
        Snapshot snap = new Snapshot(box);
        edits().readOrCancel(
            p,
            w,
            box,
            label,
            snap,
            () -> {
                java.util.function.Supplier<T> work;
                try {
                    // prepare runs once the snapshot is filled. If it throws, busy is cleared
                    // before the exception propagates, because compute would then never run.
                    work = prepare.apply(snap);
                } catch (RuntimeException e) {
                    busy.remove(id);
                    throw e;
                }
                compute(p, work, then);
            },
            () -> busy.remove(id)
        );
    }

    private <T> void compute(
        Player p,
        java.util.function.Supplier<T> work,
        java.util.function.Consumer<T> then
    ) {
        java.util.UUID id = p.getUniqueId();
        // supplyAsync runs the work on the plugin's compute executor. whenComplete fires on both
        // success and failure, and runTask moves the rest onto the main thread.
        CompletableFuture
            .supplyAsync(work, plugin.compute())
            .whenComplete((v, err) ->
                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    // Cleared first, so a failed calculation also releases the player.
                    busy.remove(id);
                    if (err != null) {
                        plugin.getLogger().log(java.util.logging.Level.SEVERE, "Calculation failed", err);
                        p.sendMessage(msg().get("compute-error"));
                        return;
                    }
                    // then runs on the main thread, where it may submit edits or send messages.
                    then.accept(v);
                })
            );
    }
}
