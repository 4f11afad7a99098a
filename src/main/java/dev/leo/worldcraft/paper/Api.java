/*
 * Implements the public API facade on top of the shared edit queue. Selection queries and changes
 * work directly on a player's session and must be called from the main thread. An edit is first
 * built up in a Builder, which records the caller plugin, an optional player, the target world and
 * region, and an optional mask. When the edit is requested, start() runs a body on the main
 * thread. That body parses and checks the request, builds an Edits.Op and submits it. The result
 * or the error always comes back through a CompletableFuture.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.api.EditBuilder;
import dev.leo.worldcraft.api.EditResult;
import dev.leo.worldcraft.api.Selection;
import dev.leo.worldcraft.api.WorldcraftApi;
import dev.leo.worldcraft.config.LoadedConfig;
import dev.leo.worldcraft.edit.EditSource;
import dev.leo.worldcraft.edit.MaskedSource;
import dev.leo.worldcraft.edit.RegionSource;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Parser;
import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.region.Shape;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BlockVector;

/**
 * Implementación de {@link WorldcraftApi}: una fachada delgada sobre
 * {@link Edits}; las ediciones pedidas por otros plugins pasan por la misma
 * cola que las órdenes.
 * <ul>
 *   <li>Con {@code as(player)} la edición corre a nombre del jugador y con
 *       sus límites.</li>
 *   <li>Sin jugador, queda bajo un propietario estable derivado del NOMBRE
 *       del plugin y con los límites de la API de config.yml.</li>
 * </ul>
 * Con la API apagada en config.yml la respuesta es {@link EditResult#refused};
 * los errores de uso completan el futuro con una excepción.
 * <p>
 * Las consultas y cambios de selección se llaman desde el hilo principal; si
 * no, salen con un {@link IllegalStateException}.
 */
public final class Api implements WorldcraftApi {

    /** Razón de rechazo cuando el dueño del servidor apagó la fachada en config.yml. */
    static final String OFF = "The server owner turned Worldcraft's API off (api.enabled in config.yml)";

    /**
     * Gives access to edits(), config(), schematics() and messages(); the inner Builder uses this
     * same reference through its outer instance.
     */
    private final Worldcraft plugin;

    public Api(Worldcraft plugin) {
        this.plugin = plugin;
    }

    /** Identidad de un plugin cuando no edita a nombre de un jugador: UUID
     *  derivado del NOMBRE del plugin, estable entre reinicios. */
    public static UUID pluginOwner(String pluginName) {
        // nameUUIDFromBytes is deterministic, so a given plugin name always maps to the same
        // owner. The prefix makes it differ from a UUID derived from the bare name. A renamed
        // plugin gets a different owner.
        return UUID.nameUUIDFromBytes(
                ("worldcraft-plugin:" + pluginName).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public int apiVersion() {
        // The fixed API level, separate from pluginVersion(), which comes from the plugin
        // metadata.
        return 1;
    }

    @Override
    public String pluginVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public Optional<Selection> selection(Player player) {
        // Checked before the session is touched, so a call from another thread changes nothing.
        mainOnly();
        Session ses = plugin.edits().session(player.getUniqueId());
        Region r = ses.region();
        // The session stores the world by name, so an unloaded world resolves to null here.
        World w = ses.world() == null ? null : Bukkit.getWorld(ses.world());
        // Both a region and a loaded world are needed; if either is missing, the result is empty
        // rather than a partial selection.
        return r != null && w != null ? Optional.of(new Sel(w, r)) : Optional.empty();
    }

    @Override
    public void select(Player player, World world, BlockVector corner1, BlockVector corner2) {
        mainOnly();
        // The corners are reduced to block coordinates by box() before being stored with the
        // world's name.
        plugin.edits().session(player.getUniqueId())
                .selectBox(world.getName(), box(corner1, corner2));
    }

    @Override
    public void clearSelection(Player player) {
        mainOnly();
        plugin.edits().session(player.getUniqueId()).clearSelection();
    }

    @Override
    public EditBuilder edit(Plugin from) {
        // A null plugin fails synchronously with an exception, not through a future, because no
        // builder exists yet to own one.
        if (from == null) throw new IllegalArgumentException("edit(plugin) needs your plugin");
        // Each call gets a fresh Builder, so settings never leak from one edit request to another.
        return new Builder(from);
    }

    private static void mainOnly() {
        if (!Bukkit.isPrimaryThread())
            throw new IllegalStateException(
                    "Call this from the main thread (Bukkit's scheduler: runTask)");
    }

    private static Box box(BlockVector a, BlockVector b) {
        // getBlockX/Y/Z floor the vector's doubles to block coordinates, so 3.7 becomes block 3.
        return Box.of(a.getBlockX(), a.getBlockY(), a.getBlockZ(),
                b.getBlockX(), b.getBlockY(), b.getBlockZ());
    }

    /** Selección de una región cualquiera con su mundo. */
    record Sel(World world, Region region) implements Selection {
        /**
         * min() and max() come from the bounding box, so for a non-box shape they enclose blocks
         * that contains() rejects.
         */
        @Override public String shape() { return region.kind(); }
        @Override public BlockVector min() {
            Box b = region.bounds();
            return new BlockVector(b.minX(), b.minY(), b.minZ());
        }
        @Override public BlockVector max() {
            Box b = region.bounds();
            return new BlockVector(b.maxX(), b.maxY(), b.maxZ());
        }
        @Override public long volume() { return region.volume(); }
        @Override public boolean contains(int x, int y, int z) { return region.contains(x, y, z); }
    }

    /** El builder del API: guarda lo pedido y lo entrega todo a la cola. */
    private final class Builder implements EditBuilder {

        /**
         * Required and never null. It is also the plugin that is passed along to the queue.
         */
        private final Plugin from;
        /**
         * When null, the edit runs under the plugin-derived owner instead of a player; see
         * caller().
         */
        private Player as;
        private World world;
        /**
         * Set together with world by either in() overload; a later call replaces the earlier
         * target.
         */
        private Region region;
        /**
         * Kept as raw text and only parsed in compiledMask, so a bad mask shows up as an
         * exceptional future, not here.
         */
        private String mask;

        Builder(Plugin from) {
            this.from = from;
        }

        @Override
        public EditBuilder as(Player player) {
            // Passing null switches the builder back to plugin ownership.
            this.as = player;
            return this;
        }

        @Override
        public EditBuilder in(World world, BlockVector corner1, BlockVector corner2) {
            this.world = world;
            this.region = box(corner1, corner2);
            return this;
        }

        @Override
        public EditBuilder in(Selection selection) {
            // Only selections this class created are accepted, because the builder needs the
            // internal Region behind them, not just the public interface.
            if (!(selection instanceof Sel s))
                throw new IllegalArgumentException("Use a selection from WorldcraftApi.selection(player)");
            this.world = s.world();
            this.region = s.region();
            return this;
        }

        @Override
        public EditBuilder mask(String m) {
            this.mask = m;
            return this;
        }

        @Override
        public CompletableFuture<EditResult> set(String pattern) {
            // A plain set has no replace mask, so only the builder's own mask can restrict it.
            return start("set", (c, f) -> fill(c, f, "set", null, pattern));
        }

        @Override
        public CompletableFuture<EditResult> replace(String maskText, String pattern) {
            // maskText picks which blocks the pattern replaces; a mask set with mask(...) is
            // applied on top of it.
            return start("replace", (c, f) -> fill(c, f, "replace", maskText, pattern));
        }

        @Override
        public CompletableFuture<EditResult> paste(String schematic, World w, BlockVector at,
                                                   int rotation, boolean ignoreAir) {
            return start("paste", (c, f) -> {
                // These checks run inside the start body, so a failure completes the future
                // exceptionally instead of throwing to the caller.
                if (w == null || at == null)
                    throw new IllegalArgumentException("paste needs a world and a place");
                // Negative multiples such as -90 or -270 pass; 45 fails.
                if (rotation % 90 != 0)
                    throw new IllegalArgumentException("The rotation must be a multiple of 90");
                // Compiled before the clipboard loads, so a bad or neighbour-looking mask fails
                // without loading the schematic.
                Mask.Compiled mc = compiledMask(w);
                plugin.schematics().loadClipboard(schematic).whenComplete((clip, t) -> {
                    if (t != null) {
                        // The wrapper from an async stage is stripped so the caller sees the
                        // original cause.
                        f.completeExceptionally(t instanceof CompletionException && t.getCause() != null
                                ? t.getCause() : t);
                        return;
                    }
                    try {
                        // The rotation is added to the clipboard's current transform; 0 leaves it
                        // untouched.
                        if (rotation != 0) clip.transform(clip.transform().rotate(rotation));
                        int[] o = {at.getBlockX(), at.getBlockY(), at.getBlockZ()};
                        Box target = clip.target(o[0], o[1], o[2]);
                        // A null result means no part of the target lies in the world's build
                        // height. For example, with min -64 and max 320, the allowed range is y
                        // -64 to 319.
                        if (target.clampY(w.getMinHeight(), w.getMaxHeight() - 1) == null)
                            throw new IllegalArgumentException("The schematic would be outside the world's height");
                        Edits.Op op = PasteOp.of(plugin, w, clip, o, target, !ignoreAir, true, false);
                        plugin.edits().submit(c, masked(op, mc), f::complete);
                    } catch (RuntimeException e) {
                        f.completeExceptionally(e);
                    }
                });
            });
        }

        @Override
        public CompletableFuture<EditResult> undo(int count) {
            return start("undo", (c, f) -> {
                // Rejected before anything is queued; the queue reports its result through
                // f::complete.
                if (count < 1) throw new IllegalArgumentException("undo needs a count of at least 1");
                plugin.edits().undo(c.who(), c.owner(), c.name(),
                        c.owner(), c.name(), count, false, from, f::complete);
            });
        }

        private void fill(Edits.Caller c, CompletableFuture<EditResult> f,
                          String kind, String maskText, String patternText) {
            // set and replace need a target from in(...) first.
            if (region == null || world == null)
                throw new IllegalArgumentException("Say where first: in(world, corner1, corner2) or in(selection)");
            if (patternText == null || patternText.isBlank())
                throw new IllegalArgumentException("The pattern is empty");
            // Se parsea aquí: un patrón o una máscara mal escritos fallan antes
            // de encolar nada.
            Parser p = plugin.config().parser();
            Pattern pat;
            Mask m = null;
            try {
                pat = p.pattern(patternText);
                if (maskText != null) m = p.maskNear(maskText);
            } catch (ParseException e) {
                // Turned into an unchecked exception so that start's catch completes the future
                // with the parser's message.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            // Las máscaras que miran a los bloques vecinos no se admiten en la API.
            if (m != null && m.needsNeighbors())
                throw new IllegalArgumentException(
                        "Masks that look around (above, below, exposed...) are not supported by the API");
            // The region is clipped to the world's height range; if nothing is left inside it, the
            // request fails.
            Region r = region.clampY(world.getMinHeight(), world.getMaxHeight() - 1);
            if (r == null)
                throw new IllegalArgumentException("The place is outside the world's height");
            PaperBlocks blocks = plugin.edits().blocks();
            // Compiled against the shared block table, the same table the placed states are
            // interned into below.
            Pattern.Compiled pc = pat.compile(blocks.table());
            Mask.Compiled rmc = m == null ? null : plugin.edits().compile(m, world);
            // Drawn once and captured by the supplier, so every source it builds gets the same
            // seed.
            long seed = ThreadLocalRandom.current().nextLong();
            List<Integer> placed = new ArrayList<>();
            // The ids of every state the pattern may place, handed to the queue with the op.
            for (String st : pat.placedStates()) placed.add(blocks.table().intern(st));
            // For example, mask "stone" with pattern "dirt" gives the detail "stone -> dirt".
            String detail = m == null ? pat.text() : m.text() + " -> " + pat.text();
            // Bounds and volume come from the clipped region, and the volume counts only blocks
            // inside the shape, not the whole box.
            Edits.Op op = new Edits.Op(kind, detail, world, r.bounds(), r.count(Shape.FILL),
                    () -> new RegionSource(r, Shape.FILL, rmc, pc, seed), placed, null);
            // The builder mask is compiled here, separately from the replace mask, so both filters
            // apply to a replace.
            plugin.edits().submit(c, masked(op, compiledMask(world)), f::complete);
        }

        /** La máscara fijada con {@code mask(...)}, compilada para ese mundo;
         *  null si no hay ninguna. */
        private Mask.Compiled compiledMask(World w) {
            // A blank string counts as no mask.
            if (mask == null || mask.isBlank()) return null;
            Mask m;
            try {
                m = plugin.config().parser().maskNear(mask);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            // Neighbour-looking masks are refused here too, so paste follows the same rule as set
            // and replace.
            if (m.needsNeighbors())
                throw new IllegalArgumentException(
                        "Masks that look around (above, below, exposed...) are not supported by the API");
            return plugin.edits().compile(m, w);
        }

        /** Envuelve la fuente de la operación con la máscara del builder, con
         *  una semilla propia. */
        private Edits.Op masked(Edits.Op op, Mask.Compiled mc) {
            // With no mask, the op is returned as it is, with the same detail and source.
            if (mc == null) return op;
            // A seed separate from the inner source's seed.
            long seed = ThreadLocalRandom.current().nextLong();
            Supplier<EditSource> src = op.source();
            // Every field of the op is copied except detail and source. A field added to Edits.Op
            // has to be passed along here as well, or masked ops will lose it.
            return new Edits.Op(op.kind(), op.detail() + " (mask " + mask + ")", op.world(), op.bounds(),
                    op.volume(), () -> new MaskedSource(src.get(), mc, seed),
                    op.placed(), op.capture(), op.preview(), op.note(), op.rerollable(), op.after(),
                    op.entities(), op.biomes());
        }

        /** Corre el cuerpo en el hilo principal (ya, o programado si se llama
         *  desde otro hilo). El futuro siempre se completa: con el resultado,
         *  con un rechazo si la API está apagada o con la excepción. */
        private CompletableFuture<EditResult> start(String kind,
                BiConsumer<Edits.Caller, CompletableFuture<EditResult>> body) {
            // Returned at once; it is always completed later, either normally or exceptionally.
            CompletableFuture<EditResult> f = new CompletableFuture<>();
            Runnable r = () -> {
                try {
                    // A disabled plugin becomes an exceptional completion, not a refusal.
                    if (!plugin.isEnabled() || plugin.edits() == null)
                        throw new IllegalStateException("Worldcraft is not enabled");
                    // Si el dueño apagó la API, se rechaza sin encolar nada.
                    if (!plugin.config().api().enabled()) {
                        // A refusal completes the future normally, so callers have to check the
                        // EditResult instead of catching an error.
                        f.complete(EditResult.refused(kind, OFF));
                        return;
                    }
                    // The builder's fields are only read here. When start is called off the main
                    // thread, changes made to the builder before the scheduled task runs are
                    // included in the edit.
                    body.accept(caller(), f);
                } catch (RuntimeException e) {
                    // Only runtime exceptions are turned into exceptional completions; an Error
                    // escapes the task and leaves the future pending.
                    f.completeExceptionally(e);
                }
            };
            // On the main thread the body runs synchronously, so the returned future may already
            // be complete.
            if (Bukkit.isPrimaryThread()) r.run();
            else Bukkit.getScheduler().runTask(plugin, r);
            return f;
        }

        private Edits.Caller caller() {
            // A player-backed edit uses that player's own identity and limits.
            if (as != null)
                return new Edits.Caller(as.getUniqueId(), as.getName(), as,
                        plugin.edits().limits(as), from);
            // Sin jugador: el propietario es el UUID derivado del nombre del
            // plugin, el nombre lleva '#' delante y los límites son los de la API.
            LoadedConfig cfg = plugin.config();
            // For example, plugin "Foo" gets the name "#Foo" and pluginOwner("Foo") as its owner.
            // Its limits are the API limits applied over the general ones.
            return new Edits.Caller(pluginOwner(from.getName()), "#" + from.getName(),
                    null, cfg.api().limits(cfg.limits()), from);
        }
    }
}
