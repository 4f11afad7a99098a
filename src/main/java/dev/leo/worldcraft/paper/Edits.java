/*
 * Coordinates block, entity and biome edits on a Paper server, from the request to the finished
 * result. A request is filtered by the player's gmask, checked against the resolved limits and
 * announced through a cancellable event. It is then either held in the owner's Session as a
 * Pending confirmation, optionally with a preview painted only for that player, or turned into an
 * EditJob. Each job is handed to the Scheduler, and a timer task drives the Scheduler once per
 * tick while work or a pending confirmation exists. Applied edits open a history entry and journal
 * their changes, and undo and redo read those journals back on the io executor and replay them as
 * new jobs. Every job end handler closes its PaperWorld and removes the job from the jobs map.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.api.EditResult;
import dev.leo.worldcraft.api.event.WorldcraftEditDoneEvent;
import dev.leo.worldcraft.api.event.WorldcraftEditEvent;
import dev.leo.worldcraft.biome.BiomeSink;
import dev.leo.worldcraft.biome.BiomeStage;
import dev.leo.worldcraft.biome.BiomeWorld;
import dev.leo.worldcraft.biome.Cells;
import dev.leo.worldcraft.config.Limits;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.config.Settings;
import dev.leo.worldcraft.edit.Clipboard;
import dev.leo.worldcraft.edit.EditJob;
import dev.leo.worldcraft.edit.EditSource;
import dev.leo.worldcraft.edit.MaskedSource;
import dev.leo.worldcraft.edit.RegionSource;
import dev.leo.worldcraft.edit.Scheduler;
import dev.leo.worldcraft.edit.UndoSource;
import dev.leo.worldcraft.entity.EntityCopy;
import dev.leo.worldcraft.entity.EntitySink;
import dev.leo.worldcraft.entity.EntityStage;
import dev.leo.worldcraft.entity.EntityWorld;
import dev.leo.worldcraft.entity.UndoEntities;
import dev.leo.worldcraft.history.HistoryStore;
import dev.leo.worldcraft.history.Journal;
import dev.leo.worldcraft.history.JournalSink;
import dev.leo.worldcraft.history.RemapSink;
import dev.leo.worldcraft.nature.TreeKind;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.ChunkOrder;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.region.Shape;
import dev.leo.worldcraft.schem.TileData;
import dev.leo.worldcraft.terrain.ColumnScan;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Coordinates every edit: places jobs on the scheduler, keeps history and limits.
 *  Main thread only. */
public final class Edits {
	/** The owner used by the console and by edits with no player behind them. */
	public static final UUID CONSOLE = new UUID(0, 0);

	/** The owner of the self-test's edits, kept apart from the console. */
	public static final UUID SELFTEST = new UUID(0, 1);

	// -----------------------------------------------------------------------

	/**
	 * One edit, as the command describes it. The source, the capture and the
	 * preview are suppliers, so each job gets fresh instances.
	 *
	 * <p>{@link #entities} brings entity stages around the blocks;
	 * {@link #after} a plain task that runs once the edit is done.</p>
	 */
	public static record Op(
		String kind,
		String detail,
		World world,
		Box bounds,
		/** The number of blocks of the edit — for the limits and the estimate. */
		long volume,
		Supplier<EditSource> source,
		/** Which palette states the edit may place. */
		Collection<Integer> placed,
		/** Undo capture; null where the edit is not undoable. */
		Supplier<EditJob.Capture> capture,
		/** The same edit in preview form, shown before confirmation. Only the
		 *  terrain brushes have one. */
		Supplier<EditSource> preview,
		/** Shown with the terrain preview line. */
		String note,
		/** Whether the terrain preview offers a reroll button. */
		boolean rerollable,
		/** Runs once the edit is completely done, on success. */
		Runnable after,
		/** Entity work; null if there is none. */
		EntityWork entities,
		/** Biome work; null if there is none. */
		BiomeWork biomes) {

		/** Without biome work. */
		public Op(final String kind, final String detail, final World world, final Box bounds, final long volume,
			final Supplier<EditSource> source, final Collection<Integer> placed, final Supplier<EditJob.Capture> capture,
			final Supplier<EditSource> preview, final String note, final boolean rerollable, final Runnable after,
			final EntityWork entities) {
			// Each shorter constructor fills the next one's extra component with its empty value,
			// so every path ends at the canonical record constructor. Here the biome work becomes
			// null.
			this(kind, detail, world, bounds, volume, source, placed, capture, preview, note, rerollable, after, entities, null);
		}

		/** Without entity and biome work. */
		public Op(final String kind, final String detail, final World world, final Box bounds, final long volume,
			final Supplier<EditSource> source, final Collection<Integer> placed, final Supplier<EditJob.Capture> capture,
			final Supplier<EditSource> preview, final String note, final boolean rerollable, final Runnable after) {
			// Entity work becomes null, and the call goes on through the constructor above.
			this(kind, detail, world, bounds, volume, source, placed, capture, preview, note, rerollable, after, null);
		}

		public Op(final String kind, final String detail, final World world, final Box bounds, final long volume,
			final Supplier<EditSource> source, final Collection<Integer> placed, final Supplier<EditJob.Capture> capture,
			final Supplier<EditSource> preview, final String note, final boolean rerollable) {
			// No follow-up runnable; entity and biome work stay empty as well.
			this(kind, detail, world, bounds, volume, source, placed, capture, preview, note, rerollable, null);
		}

		public Op(final String kind, final String detail, final World world, final Box bounds, final long volume,
			final Supplier<EditSource> source, final Collection<Integer> placed, final Supplier<EditJob.Capture> capture) {
			// No preview source, an empty note rather than a null one, and no reroll button: the
			// form used by plain, non-terrain edits.
			this(kind, detail, world, bounds, volume, source, placed, capture, null, "", false, null);
		}

		/** This edit, with something to do once it is done. */
		public Op then(final Runnable r) {
			// Records are immutable, so a copy is built. The given runnable replaces any earlier
			// after rather than running in addition to it.
			return new Op(kind, detail, world, bounds, volume, source, placed, capture, preview, note, rerollable, r,
				entities, biomes);
		}

		/** This edit, with entity work. */
		public Op with(final EntityWork w) {
			// Replaces any entity work already on the op; the biome work is kept.
			return new Op(kind, detail, world, bounds, volume, source, placed, capture, preview, note, rerollable, after,
				w, biomes);
		}

		/** This edit, with biome work after the blocks. */
		public Op with(final BiomeWork b) {
			// Replaces any biome work already on the op; the entity work is kept.
			return new Op(kind, detail, world, bounds, volume, source, placed, capture, preview, note, rerollable, after,
				entities, b);
		}
	}

	/** How an op's biome stage is built, once the op is about to run. */
	public static interface BiomeMaker { EntityStage make(final BiomeWorld world, final BiomeSink sink); }

	/** Biome work for an op. */
	public static record BiomeWork(BiomeMaker maker, String note) {}

	/**
	 * Builds an entity stage once the op runs, given the entity limit and the
	 * stage that runs before it.
	 */
	public static interface StageMaker { EntityStage make(final EntityWorld world, final EntitySink sink, final int max, final EntityStage before); }

	/**
	 * Entity work for an op. The stages are built when the op runs;
	 * {@code creates} and {@code types} are checked against the limits first.
	 */
	public static record EntityWork(StageMaker before, StageMaker after, int creates, Set<String> types, String note) {}

	/** An edit or action waiting for confirmation. */
	public static final class Pending {
		/**
		 * Null when the pending item is an action from ask, in which case confirm runs action
		 * instead of an edit.
		 */
		final Op op;
		/** The name the edit runs under once confirmed. */
		final String ownerName;

		/**
		 * Wall-clock milliseconds. expire compares against it every ten ticks, so a confirmation
		 * can outlive its deadline by up to about half a second.
		 */
		long expires;
		/** Set for a preview: what has been painted so far, to be reverted. */
		PreviewSink preview;
		/**
		 * Kept so dropPending can stop a preview that is still painting.
		 */
		EditJob previewJob;
		/**
		 * Set only by ask, together with a null op.
		 */
		Runnable action;

		/**
		 * The preview fields start null; request fills them in only on its preview branch.
		 */
		Pending(final Op op, final String ownerName, final long expires) {
			this.op = op;
			this.ownerName = ownerName;
			this.expires = expires;
		}
	}

	// -----------------------------------------------------------------------

	private final Worldcraft plugin;
	/**
	 * Block table access, used for palette lookups, world wrappers and warm-up reads.
	 */
	private final PaperBlocks blocks;
	/**
	 * Entries are begun and finished by run, listed and marked by undo, and also give each edit's
	 * journal path.
	 */
	private final HistoryStore history;
	private final ExecutorService io;
	private final Scheduler scheduler;

	/**
	 * Filled lazily by session() for any owner asked about, including CONSOLE. An entry is removed
	 * only by quit.
	 */
	private final Map<UUID, Session> sessions = new HashMap<>();
	/**
	 * Job id to job, for jobs(). An entry is put in before every submit and removed in that job's
	 * end handler.
	 */
	private final Map<Integer, EditJob> jobs = new HashMap<>();

	/**
	 * Null while no timer is scheduled; ensureTask and tick keep it in step with the Bukkit task.
	 */
	private BukkitTask task;
	/**
	 * Counts timer ticks so that progress and expiry run only on every tenth one.
	 */
	private int ticks;
	/**
	 * One counter shared by previews, edits, reads, undos and submitTask, so job ids never repeat
	 * across these kinds.
	 */
	private int nextJob = 1;

	/** The measured speed, in blocks per millisecond. */
	private double blocksPerMs = 300.0;

	/**
	 * Set by learn for every finished applied edit, including small and cancelled ones.
	 */
	private EditJob lastFinished;

	public Edits(final Worldcraft plugin, final PaperBlocks blocks, final HistoryStore history, final ExecutorService io) {
		this.plugin = plugin;
		this.blocks = blocks;
		this.history = history;
		this.io = io;

		// The limits are passed as suppliers that read settings() on each call, so changed
		// configuration values reach the scheduler without rebuilding it.
		this.scheduler = new Scheduler(
			System::nanoTime,
			() -> this.settings().maxMsPerTick(),
			() -> this.settings().maxBlocksPerTick(),
			(job, e) -> plugin.getLogger().log(Level.SEVERE, "Edit #" + job.id() + " stopped by an error", e)
		);
	}

	private Settings settings() { return this.plugin.config().settings(); }

	public PaperBlocks blocks() { return this.blocks; }

	public HistoryStore history() { return this.history; }

	public Scheduler scheduler() { return this.scheduler; }

	/**
	 * Creates an empty Session on first use, so a caller always gets a live, shared instance for
	 * the owner.
	 */
	public Session session(final UUID owner) { return this.sessions.computeIfAbsent(owner, k -> new Session()); }

	/**
	 * A live view of the map's values, not a copy.
	 */
	public Collection<Session> sessionsView() { return this.sessions.values(); }

	/**
	 * Every sender that is not a player shares the CONSOLE owner, and so shares one session and
	 * one pending slot.
	 */
	public static UUID owner(final CommandSender s) { return s instanceof Player p ? p.getUniqueId() : CONSOLE; }

	/**
	 * The sender's permission check picks which configured limit groups apply to it.
	 */
	public Limits.Resolved limits(final CommandSender s) { return this.plugin.config().limits().resolve(s::hasPermission); }

	/** The time an edit is expected to take. */
	public double estimateSeconds(final long blocks) {
		// Measured rate times the per-tick time budget, never less than one block. Example: 300
		// blocks/ms × 10 ms gives 3,000 blocks per tick.
		final double perTick = Math.max(1.0, this.blocksPerMs * this.settings().maxMsPerTick());
		// The configured per-tick cap bounds the estimate. With a cap of 2,000, 100,000 blocks
		// take 50 ticks, which at 20 ticks per second is 2.5 s.
		final double blocksPerTick = Math.min(perTick, this.settings().maxBlocksPerTick());

		return blocks / blocksPerTick / 20.0;
	}

	// -----------------------------------------------------------------------
	// Request, confirm, place

	/**
	 * Takes an edit: checks the limits, and then either confirms or places it.
	 * Every message is reported directly; callers do not show anything more.
	 */
	public void request(final CommandSender who, final Op requested, final boolean preview) {
		// Non-players share the CONSOLE owner, so they also share its session, pending slot and
		// job count.
		final UUID owner = owner(who);
		final Limits.Resolved lim = this.limits(who);
		final Messages msg = this.plugin.messages();

		// //gmask puts its fixed filter on every edit of a player, before
		// anything is checked: confirmation, size limit and the undo then see the
		// filtered op.
		final Mask gmask = this.session(owner).gmask;
		// Once wrapped, the op's detail carries the gmask text; volume and placed states stay
		// unchanged, so the size and block checks still use the full counts.
		final Op op = gmask == null ? requested : this.masked(requested, gmask);
		if (gmask != null) who.sendMessage(msg.get("gmask-applies", "mask", gmask.text()));

		// The first failing check ends the request with its message; no event is fired and no
		// pending slot changes.
		final Component refused = this.refusal(op, lim, owner);
		if (refused != null) {
			who.sendMessage(refused);
			return;
		}

		final WorldcraftEditEvent ev = this.fire(who, owner, who.getName(), null, op.kind(), op.detail(),
			op.world(), op.bounds(), op.volume());
		// A cancelled event stops the request before any earlier pending confirmation is dropped.
		if (ev.isCancelled()) { who.sendMessage(this.stopped(ev)); return; }

		final Session ses = this.session(owner);
		// A new request replaces any earlier pending edit or action and reverts what its preview
		// painted.
		this.dropPending(ses);

		final String name = who.getName();

		// The deadline counts from the request, also for a preview that has not finished painting
		// yet.
		final long expires = System.currentTimeMillis() + this.settings().confirmSeconds() * 1000L;

		// With a preview the edit is shown to the player first and waits for
		// confirmation.
		if (preview && who instanceof Player p) {
			final Pending pend = new Pending(op, name, expires);
			// The preview writes to a PreviewSink for this one player, which records what it shows
			// so dropPending can revert it.
			pend.preview = new PreviewSink(p, op.world(), this.blocks);

			// The chunk order always comes from the real source, even when a separate preview
			// source is painted. A fresh source instance is built just to read its chunks.
			final PaperWorld w = this.world(op.world(), op.source().get());
			// A PREVIEW job with no capture, capped at previewMaxBlocks; truncated() later tells
			// whether the cap was reached.
			pend.previewJob = new EditJob(
				this.nextJob++, owner, "preview", w,
				(op.preview() != null ? op.preview() : op.source()).get(),
				EditJob.Mode.PREVIEW, pend.preview, null,
				this.settings().previewMaxBlocks(), System::nanoTime
			);

			// Closing the world and removing the job happen however the preview ends. The ready
			// lines below are sent only when it reached DONE, so a preview stopped by dropPending
			// sends nothing.
			pend.previewJob.onEnd(() -> {
				w.close();

				this.jobs.remove(pend.previewJob.id());

				// Terrain ops are recognised by having a preview source; they get their own
				// wording and, if rerollable, a reroll button.
				if (pend.previewJob.state() == EditJob.State.DONE) {
					// A terrain op carries its own outcome line; the brush keys
					// stay for every other preview.
					if (op.preview() != null) {
						who.sendMessage(msg.get(pend.previewJob.truncated() ? "terrain-preview-partial" : "terrain-preview-ready",
							"kind", op.kind(), "blocks", fmt(op.volume()), "note", op.note(),
							"seconds", String.valueOf(this.settings().confirmSeconds())));
						who.sendMessage(msg.get(op.rerollable() ? "terrain-buttons" : "terrain-buttons-no-reroll"));
					} else {
						who.sendMessage(msg.get(pend.previewJob.truncated() ? "preview-partial" : "preview-ready",
							"shown", fmt(pend.preview.shown()), "blocks", fmt(op.volume()),
							"seconds", String.valueOf(this.settings().confirmSeconds())));
					}
				}
			});

			// Stored before the job is submitted, so the pending slot already refers to this
			// preview when the job starts.
			ses.pending = pend;
			this.jobs.put(pend.previewJob.id(), pend.previewJob);
			this.submit(pend.previewJob);

			who.sendMessage(msg.get("preview-start", "kind", op.kind(), "blocks", fmt(op.volume())));

			// The biome note is sent under the same message key as the entity note.
			if (op.entities() != null && !op.entities().note().isEmpty()) who.sendMessage(msg.get("preview-entities", "note", op.entities().note()));
			if (op.biomes() != null && !op.biomes().note().isEmpty()) who.sendMessage(msg.get("preview-entities", "note", op.biomes().note()));

			return;
		}

		// Strictly greater: with confirmAbove 10,000, an op of exactly 10,000 blocks runs at once
		// and 10,001 waits. A non-player that asked for a preview also ends up here.
		if (this.settings().confirmEnabled() && op.volume() > this.settings().confirmAbove()) {
			ses.pending = new Pending(op, name, expires);

			who.sendMessage(msg.get(op.preview() != null ? "terrain-confirm-needed" : "confirm-needed",
				"kind", op.kind(), "blocks", fmt(op.volume()),
				"time", seconds(this.estimateSeconds(op.volume())),
				"seconds", String.valueOf(this.settings().confirmSeconds())));

			// No job is submitted on this path, so the timer is started here so that expire can
			// drop the confirmation later.
			this.ensureTask();
			return;
		}

		// Runs immediately with no API callback and no plugin origin.
		this.run(who, owner, name, op, lim, null, null);
	}

	/** Who an edit runs for and under whose name. {@code who} receives the
	 *  messages and may be null; {@code plugin} is the plugin that asked for the
	 *  edit. */
	public static record Caller(UUID owner, String name, CommandSender who, Limits.Resolved limits, Plugin plugin) {}

	/**
	 * The edit door for the API: the same checks as the commands. A refusal is
	 * sent to {@code who}, if there is one.
	 *
	 * <p>{@code done} is called for a refused edit as well, so a caller never
	 * waits forever.</p>
	 */
	public void submit(final Caller c, final Op op, final java.util.function.Consumer<EditResult> done) {
		// Unlike request, no gmask is applied and no confirmation is asked for: an approved op
		// runs at once.
		final Component refused = this.refusal(op, c.limits(), c.owner());
		if (refused != null) {
			if (c.who() != null) c.who().sendMessage(refused);
			// Refused edits still complete the callback, carrying the message text without the
			// prefix.
			done.accept(EditResult.refused(op.kind(), this.plain(refused)));
			return;
		}

		final WorldcraftEditEvent ev = this.fire(c.who(), c.owner(), c.name(), c.plugin(),
			op.kind(), op.detail(), op.world(), op.bounds(), op.volume());
		if (ev.isCancelled()) {
			final Component m = this.stopped(ev);
			if (c.who() != null) c.who().sendMessage(m);
			done.accept(EditResult.refused(op.kind(), this.plain(m)));
			return;
		}

		// The caller's limits, already resolved by the caller, are passed on to run, where they
		// bound the entity stages.
		this.run(c.who(), c.owner(), c.name(), op, c.limits(), c.plugin(), done);
	}

	/** The limit check — always for an edit, never for the undo that puts one back. */
	private Component refusal(final Op op, final Limits.Resolved lim, final UUID owner) {
		final Messages msg = this.plugin.messages();

		// The checks run in a fixed order — world, size, blocked states, entities, job count — and
		// the first failure is the one reported.
		if (!lim.world(op.world().getName()))
			return msg.get("limit-world", "world", op.world().getName());

		if (op.volume() > lim.maxBlocks())
			return msg.get("limit-blocks", "blocks", fmt(op.volume()), "max", fmt(lim.maxBlocks()),
				"groups", String.join(", ", lim.groups()));

		// Every palette state the op may place is checked with its material and properties; a
		// single blocked state refuses the whole op.
		for (final int s : op.placed())
			if (lim.isBlocked(this.blocks.table().material(s), this.blocks.table().properties(s)))
				return msg.get("limit-blocked", "block", this.blocks.table().material(s).replace("minecraft:", ""));

		if (op.entities() != null) {
			final Component e = this.entityRefusal(lim, op.entities().creates(), op.entities().types());
			if (e != null) return e;
		}

		// busy ignores previews, so a player whose preview is still painting can still start an
		// edit. With maxJobs 2 and two edits running, a third is refused.
		if (this.busy(owner) >= lim.maxJobs())
			return msg.get("limit-jobs", "max", String.valueOf(lim.maxJobs()));

		return null;
	}

	/** Announces an edit to listeners, who may cancel it. */
	private WorldcraftEditEvent fire(final CommandSender who, final UUID owner, final String name, final Plugin from,
		final String kind, final String detail, final World world, final Box box, final long volume) {
		// A null box is reported as zero corners by min and max.
		final WorldcraftEditEvent ev = new WorldcraftEditEvent(who, owner, name, from, kind, detail, world,
			min(box), max(box), volume);
		// Bukkit runs the listeners synchronously, so isCancelled is final once this call returns.
		Bukkit.getPluginManager().callEvent(ev);
		return ev;
	}

	/** The event for a finished edit. */
	private void fireDone(final CommandSender who, final UUID owner, final String name, final Plugin from,
		final String kind, final String detail, final World world, final Box box, final long volume,
		final int id, final long changed, final boolean ok) {
		Bukkit.getPluginManager().callEvent(new WorldcraftEditDoneEvent(who, owner, name, from, kind, detail, world,
			min(box), max(box), volume, id, changed, ok));
	}

	/**
	 * A missing box gives {0, 0, 0} for both corners.
	 */
	private static int[] min(final Box b) { return b == null ? new int[3] : new int[]{b.minX(), b.minY(), b.minZ()}; }
	private static int[] max(final Box b) { return b == null ? new int[3] : new int[]{b.maxX(), b.maxY(), b.maxZ()}; }

	/** What a denied edit says, with the reason the listener gave. */
	private Component stopped(final WorldcraftEditEvent ev) {
		final String r = ev.getCancelReason();
		// An empty or blank reason adds nothing; otherwise ": " and the reason are appended to the
		// line.
		return this.plugin.messages().get("edit-stopped", "reason", r.isBlank() ? "" : ": " + r);
	}

	/** A message reduced to its text, the prefix dropped: what the API
	 *  caller reads. */
	private String plain(final Component c) {
		final PlainTextComponentSerializer ser = PlainTextComponentSerializer.plainText();
		final String s = ser.serialize(c);
		final String pre = ser.serialize(this.plugin.messages().get("prefix"));

		// The prefix is cut off only when it is non-empty and actually leads the text. Example:
		// prefix "[WC] " and text "[WC] Too big" give "Too big".
		return pre.isEmpty() || !s.startsWith(pre) ? s : s.substring(pre.length());
	}

	/** Runs on the main thread later, or right away once the plugin is disabled. */
	private void later(final Runnable r) {
		// Bukkit does not accept tasks from a disabled plugin, so during shutdown the runnable
		// runs inline and callbacks still complete.
		if (this.plugin.isEnabled()) Bukkit.getScheduler().runTask(this.plugin, r);
		else r.run();
	}

	/**
	 * Null-safe, for API callers that have no sender.
	 */
	private static void say(final CommandSender who, final Component m) { if (who != null) who.sendMessage(m); }

	/**
	 * Used outside the edit path; sends the refusal itself and returns whether the entity limits
	 * allow the work.
	 */
	public boolean entitiesAllowed(final CommandSender who, final Limits.Resolved lim, final int creates, final Collection<String> types) {
		final Component m = this.entityRefusal(lim, creates, types);
		if (m != null) who.sendMessage(m);

		return m == null;
	}

	private Component entityRefusal(final Limits.Resolved lim, final int creates, final Collection<String> types) {
		final Messages msg = this.plugin.messages();

		// Strictly greater: creating exactly maxEntities is still allowed.
		if (creates > lim.maxEntities())
			return msg.get("limit-entities", "count", fmt(creates),
				"max", fmt(lim.maxEntities()), "groups", String.join(", ", lim.groups()));

		// Types are checked in the collection's iteration order, and the first blocked type is
		// reported.
		for (final String t : types) {
			// A block entry is denied like the block it places.
			final boolean blocked = t.startsWith("block:")
				? lim.isBlocked(t.substring(6), Map.of())
				: lim.isEntityBlocked(t);

			// Both prefixes are cut from the shown name, so the player sees just "chest".
			if (blocked) return msg.get("limit-entity-blocked", "entity", t.replace("block:", "").replace("minecraft:", ""));
		}

		return null;
	}

	/** Carries out what is pending — either an edit or an arbitrary action. */
	public void confirm(final CommandSender who) {
		// The pending edit is looked up by the confirming sender's owner, not by the name stored
		// in it.
		final Session ses = this.session(owner(who));
		final Pending p = ses.pending;
		if (p == null) {
			who.sendMessage(this.plugin.messages().get("nothing-to-confirm"));
			return;
		}

		// The preview is taken away before the edit runs.
		this.dropPending(ses);

		// A pending item without an op came from ask.
		if (p.op == null) { p.action.run(); return; }

		// The limits are resolved again for the confirmed edit.
		this.run(who, owner(who), p.ownerName, p.op, this.limits(who), null, null);
	}

	/** Asks the player to confirm an action that is not an edit, with the
	 *  same timeout as an edit. */
	public void ask(final CommandSender who, final Runnable action) {
		// An action replaces any pending edit, and that edit's preview is reverted.
		final Session ses = this.session(owner(who));

		this.dropPending(ses);

		// A null op is what marks this pending item as an action for confirm and for expiry.
		final Pending p = new Pending(null, who.getName(),
			System.currentTimeMillis() + this.settings().confirmSeconds() * 1000L);
		p.action = action;
		ses.pending = p;
		// The timer must run for the deadline to be checked, even with no job queued.
		this.ensureTask();
	}

	/** Wraps the sources of an edit in //gmask's fixed filter. */
	private Op masked(final Op op, final Mask gmask) {
		// Compiled once and shared by every source the wrapped suppliers build, including the
		// preview's.
		final Mask.Compiled mc = this.compile(gmask, op.world());
		// One seed for the edit, so the choice does not change while the edit runs.
		final long seed = ThreadLocalRandom.current().nextLong();

		// A null supplier stays null, so request's test for a terrain preview (preview() != null)
		// is unaffected by the wrap.
		final java.util.function.Function<Supplier<EditSource>, Supplier<EditSource>> wrap = sup ->
			sup == null ? null : (() -> new MaskedSource(sup.get(), mc, seed));

		// Only the sources and the detail change. The volume and placed states are the unfiltered
		// ones, so limits and estimates stay conservative.
		return new Op(op.kind(), op.detail() + " (gmask " + gmask.text() + ")", op.world(), op.bounds(), op.volume(),
			wrap.apply(op.source()), op.placed(), op.capture(), wrap.apply(op.preview()),
			op.note(), op.rerollable(), op.after(), op.entities(), op.biomes());
	}

	/** //cancel: the pending edit first, then the running edits of this player. */
	public void cancel(final CommandSender who) {
		final UUID owner = owner(who);
		final Session ses = this.session(owner);

		// A pending edit takes precedence: the first //cancel drops it, and only a second one
		// reaches running jobs.
		if (ses.pending != null) {
			this.dropPending(ses);
			who.sendMessage(this.plugin.messages().get("pending-cancelled"));
			return;
		}

		int n = 0;
		// Counts only the jobs the scheduler actually cancelled; jobs already ending are not
		// counted.
		for (final Scheduler.Job j : this.scheduler.of(owner)) if (this.scheduler.cancel(j.id())) n++;

		who.sendMessage(this.plugin.messages().get(n == 0 ? "nothing-to-cancel" : "jobs-cancelled", "count", String.valueOf(n)));
	}

	public boolean cancelJob(final int id) { return this.scheduler.cancel(id); }

	/** Drops a pending edit and takes away what its preview has painted. */
	private void dropPending(final Session ses) {
		final Pending p = ses.pending;
		// The slot is cleared before anything else, so the session never points at a preview that
		// is being torn down.
		ses.pending = null;
		if (p == null) return;

		if (p.previewJob != null) {
			// The preview job is stopped both through the scheduler and on the job itself. Since
			// it then does not reach DONE, its end handler sends no ready line.
			this.scheduler.cancel(p.previewJob.id());
			p.previewJob.cancel();
		}
		// Takes back what the preview painted for the player, whether painting finished or not.
		if (p.preview != null) p.preview.revert();
	}

	private int busy(final UUID owner) {
		int n = 0;
		// Counts only EditJobs that are not previews; tasks from submitTask that are not EditJobs
		// are ignored too.
		for (final Scheduler.Job j : this.scheduler.of(owner)) if (j instanceof EditJob e && e.mode() != EditJob.Mode.PREVIEW) n++;
		return n;
	}

	// -----------------------------------------------------------------------
	// Place

	/**
	 * Places an approved edit. Without {@code who} there is no start message —
	 * that is what the self-test uses, it needs nobody on the receiving end.
	 */
	private void run(final CommandSender who, final UUID owner, final String ownerName, final Op op, final Limits.Resolved lim,
		final Plugin from, final java.util.function.Consumer<EditResult> done) {
		final Messages msg = this.plugin.messages();

		// The history entry is opened before the job exists; its id names the journal file and is
		// shown in the done line.
		final HistoryStore.Entry entry = this.history.begin(owner, ownerName, op.kind(), op.detail(),
			op.world().getName(), op.bounds(), System.currentTimeMillis());

		// One source instance gives both the chunk order and the blocks that the job applies.
		final EditSource src = op.source().get();
		final PaperWorld w = this.world(op.world(), src);

		// The journal is written on the io executor; write failures go to the log callback.
		final var sink = new JournalSink(this.history.journal(owner, entry.id()), this.blocks.table(), this.io,
			e -> this.plugin.getLogger().log(Level.SEVERE, "Could not write the undo history of edit #" + entry.id(), e));

		// APPLY with no block cap. The undo capture is built fresh, and only when the op supplies
		// one.
		final EditJob job = new EditJob(this.nextJob++, owner, op.kind(), w, src, EditJob.Mode.APPLY, sink,
			op.capture() == null ? null : op.capture().get(), Long.MAX_VALUE, System::nanoTime);

		// Entity stages run before and after the blocks, within the entity limit.
		EntityStage b = null, a = null;
		// Both stages share one PaperEntities and the same journal sink, and are bounded by the
		// resolved entity limit.
		if (op.entities() != null) {
			final PaperEntities ew = new PaperEntities(this.plugin, op.world());
			final int max = lim.maxEntities();

			b = op.entities().before() == null ? null : op.entities().before().make(ew, sink, max, null);
			// The after-stage is given the before-stage, so it can build on what the before-stage
			// found.
			a = op.entities().after() == null ? null : op.entities().after().make(ew, sink, max, b);
		}

		// Biome work is chained after the entity stage that follows the blocks.
		final PaperBiomes bw = op.biomes() == null ? null : new PaperBiomes(this.plugin, op.world());
		// Biome work is chained after any entity after-stage and writes its changes to the same
		// journal sink.
		if (bw != null) a = EntityStage.chain(a, op.biomes().maker().make(bw, sink));

		if (b != null || a != null) job.stages(b, a);

		// Taken before submission, so the reported time includes any wait in the queue behind
		// other jobs.
		final long started = System.nanoTime();

		// Runs once the job ends in any state. Resources are released first, then the history, the
		// speed estimate, the messages and the follow-up.
		job.onEnd(() -> {
			w.close();
			if (bw != null) bw.close();

			this.jobs.remove(job.id());

			// Anything short of DONE is reported as cancelled.
			final boolean ok = job.state() == EditJob.State.DONE;

			// The entry is finished with its changed count even when cancelled; undo also picks
			// CANCELLED entries, so a partial edit can still be taken back.
			this.history.finish(entry, job.changed(), ok);

			// Only large applied edits move the speed estimate; see learn.
			this.learn(job);

			final String secs = seconds((System.nanoTime() - started) / 1_000_000_000.0);

			// An edit that only moves entities says so — "0 changed" would say nothing.
			String doneKey = op.volume() == 0 && op.entities() != null ? "edit-done-entities" : "edit-done";

			// An edit that only sets biomes visits no blocks and has its own line.
			final boolean onlyBiomes = op.biomes() != null && job.visited() == 0 && op.entities() == null;
			// Takes precedence over the entity key. Example: volume 0, no entity work, biome work
			// present and visited 0 give "edit-done-biomes" with the cell count as "changed".
			if (onlyBiomes) doneKey = "edit-done-biomes";

			// Such an edit reports the biome cells it changed instead of blocks.
			final Component m = ok
				? msg.get(doneKey, "kind", op.kind(), "changed", fmt(onlyBiomes ? sink.biomeCells() : job.changed()),
					"time", secs, "id", String.valueOf(entry.id()))
				: msg.get("edit-cancelled", "kind", op.kind(), "changed", fmt(job.changed()));

			// An online owner gets the line; otherwise only a non-player sender does.
			this.tell(owner, who, m);

			// The biome line only appears where no edit key already carries it.
			if (ok && !onlyBiomes && sink.biomeCells() > 0) {
				final Component bm = msg.get("edit-biomes", "cells", fmt(sink.biomeCells()));

				this.tell(owner, who, bm);

				// Console and self-test edits also write the biome line to the log, where it can
				// be read afterwards.
				if (owner.equals(CONSOLE) || owner.equals(SELFTEST)) this.plugin.getLogger().info(PlainTextComponentSerializer.plainText().serialize(bm));
			}

			// The entity line follows separately.
			final Component em = this.entityNote(job, sink.added(), sink.removed());
			if (em != null) this.tell(owner, who, em);

			if (owner.equals(CONSOLE) || owner.equals(SELFTEST)) {
				this.plugin.getLogger().info(PlainTextComponentSerializer.plainText().serialize(m));
				if (em != null) this.plugin.getLogger().info(PlainTextComponentSerializer.plainText().serialize(em));
			}

			// After results and history: another edit may run from here on.
			if (ok && op.after() != null) op.after().run();

			// The done event and the API result follow on the main thread.
			final long changed = job.changed();
			// The done event and the API callback are deferred to a later main-thread task, after
			// this handler has finished.
			this.later(() -> {
				this.fireDone(who, owner, ownerName, from, op.kind(), op.detail(), op.world(), op.bounds(),
					op.volume(), entry.id(), changed, ok);

				if (done != null) done.accept(new EditResult(entry.id(), op.kind(), changed,
					ok ? EditResult.Status.DONE : EditResult.Status.CANCELLED, ""));
			});
		});

		// Registered before submission, so jobs() lists the edit from the moment it is queued.
		this.jobs.put(job.id(), job);
		this.submit(job);

		// Without a sender there is no start line; the end lines still reach an online owner
		// through tell.
		if (who == null) return;

		// The count includes this job and any preview of the owner. One earlier job gives 2, so
		// the edit is reported as queued instead of started.
		if (this.scheduler.of(owner).size() > 1)
			who.sendMessage(msg.get("edit-queued", "kind", op.kind()));
		else
			who.sendMessage(msg.get("edit-start", "kind", op.kind(), "blocks", fmt(op.volume()), "time", seconds(this.estimateSeconds(op.volume()))));
	}

	/** The entity line of a finished edit, or null when it has nothing to say. */
	private Component entityNote(final EditJob job, final int added, final int removed) {
		// Only a Scan before-stage gives type counts and a truncation flag; other before-stages
		// leave just the added and removed counts.
		final EntityStage.Scan scan = job.before() instanceof EntityStage.Scan s ? s : null;

		// Nothing to say when no entity changed and no scan stopped at its limit.
		if (added == 0 && removed == 0 && (scan == null || !scan.truncated())) return null;

		final String types = scan != null && !scan.types().isEmpty() ? " (" + typeList(scan.types()) + ")" : "";
		// A truncated scan uses the limit key, and its "max" shows how many entities the scan took
		// in.
		final String key = scan != null && scan.truncated() ? "edit-entities-limit" : "edit-entities";

		return this.plugin.messages().get(key, "added", fmt(added), "removed", fmt(removed), "types", types, "max", fmt(scan == null ? 0 : scan.done()));
	}

	/** "5 cow, 3 sheep, …" — the most common kinds, most common first. */
	public static String typeList(final Map<String, Integer> types) {
		// Sorted by descending count; the order of equal counts is not fixed.
		return types.entrySet().stream()
			.sorted((a, b) -> b.getValue() - a.getValue())
			.limit(6)
			.map(e -> e.getValue() + " " + e.getKey())
			.collect(Collectors.joining(", ")) + (types.size() > 6 ? ", …" : "");
	}

	// -----------------------------------------------------------------------
	// Read

	/** //copy: reads a selection into the player's clipboard. */
	public void copy(final CommandSender who, final World world, final Region region, final int ox, final int oy, final int oz,
		final Runnable done) {
		// The plain copy takes no entities, and the Runnable ignores the clipboard it is given.
		this.copy(who, world, region, ox, oy, oz, false, c -> done.run());
	}

	public void copy(final CommandSender who, final World world, final Region region, final int ox, final int oy, final int oz, final boolean entities, final java.util.function.Consumer<Clipboard> done) {
		// Entities as requested, no biomes.
		this.copy(who, world, region, ox, oy, oz, entities, false, done);
	}

	public void copy(final CommandSender who, final World world, final Region region, final int ox, final int oy, final int oz,
		final boolean entities, final boolean biomes, final java.util.function.Consumer<Clipboard> done) {
		final UUID owner = owner(who);
		final Box box = region.bounds();
		// The clipboard's origin is the given offset, which entity positions are later measured
		// from.
		final Clipboard clip = new Clipboard(box, ox, oy, oz);

		// Who is in here is taken along too.
		final EntityStage.Scan scan = entities ? this.scan(who, world, region) : null;

		// The biomes are read in the same pass.
		final PaperBiomes bw = biomes ? new PaperBiomes(this.plugin, world) : null;
		// The biome read runs as the after-stage of the same read job.
		final EntityStage after = bw == null ? null : readBiomes(bw, region, clip);

		// A FILL region source visits every block of the region; each one goes into the clipboard
		// together with its tile data.
		this.readWith(who, world, new RegionSource(region, Shape.FILL, null, null, 0), "copy",
			(x, y, z, s, tile) -> clip.put(box, x, y, z, s, tile), scan, after, () -> {
				if (bw != null) bw.close();

				if (scan != null) {
					// Entity positions become relative to the clipboard origin.
					clip.entities(this.relative(scan.result(), ox, oy, oz));
					if (scan.truncated()) who.sendMessage(this.plugin.messages().get("copy-entities-limit", "max", fmt(scan.done())));
				}

				// The session clipboard is replaced only after a complete read, and is tagged with
				// the source world's name.
				this.session(owner).clipboard(clip, world.getName());
				done.accept(clip);
			}, () -> {
				if (bw != null) bw.close();
			});
	}

	/** Reads a selection into a new clipboard, biomes too if asked, without
	 * entities and without touching the player's clipboard. */
	public void readClip(final CommandSender who, final World world, final Region region, final String label, final boolean biomes,
		final java.util.function.Consumer<Clipboard> done, final Runnable cancelled) {
		final Box box = region.bounds();
		// The origin is the box's minimum corner rather than a player position.
		final Clipboard clip = new Clipboard(box, box.minX(), box.minY(), box.minZ());

		final PaperBiomes bw = biomes ? new PaperBiomes(this.plugin, world) : null;
		final EntityStage after = bw == null ? null : readBiomes(bw, region, clip);

		this.readWith(who, world, new RegionSource(region, Shape.FILL, null, null, 0), label,
			(x, y, z, s, tile) -> clip.put(box, x, y, z, s, tile), null, after, () -> {
			if (bw != null) bw.close();
			done.accept(clip);
		}, () -> {
			if (bw != null) bw.close();
			cancelled.run();
		});
	}

	/** The biome read shared by the reads above. Biomes live in cells of four
	 * blocks to a side, so the read visits the cells and stores the biome for
	 * each block of the cell. */
	public static EntityStage readBiomes(final BiomeWorld bw, final Region region, final Clipboard clip) {
		final Box box = region.bounds();

		// The callback gets a cell's corner; each cell covers 4 × 4 × 4 = 64 blocks.
		return BiomeStage.read(bw, Cells.of(region), (x, y, z, biome) -> {
			// Only the blocks inside the region are stored.
			for (int dx = 0; dx < 4; dx++) for (int dy = 0; dy < 4; dy++) for (int dz = 0; dz < 4; dz++) {
				final int px = x + dx;
				final int py = y + dy;
				final int pz = z + dz;

				// Both tests are needed because a region need not fill its box. Example: a cell at
				// x 0–3 in a region ending at x = 2 stores only dx 0 to 2.
				if (box.contains(px, py, pz) && region.contains(px, py, pz)) clip.putBiome(box, px, py, pz, biome);
			}
		});
	}

	/** Compiles a mask against the block table. */
	public Mask.Compiled compile(final Mask mask, final World world) {
		// Compiled against the shared block table, so palette ids match those the sources use.
		final Mask.Compiled c = mask.compile(this.blocks.table());
		// Biome lookups only where the mask asks about biomes.
		if (mask.needsBiomes()) c.biomes(PaperBiomes.lookup(world));

		return c;
	}

	/** A scan of the entities in a region, up to the sender's entity limit. */
	public EntityStage.Scan scan(final CommandSender who, final World world, final Region region) {
		// Every entity is accepted, nothing is written to a journal, and the count stops at the
		// sender's entity limit.
		return new EntityStage.Scan(new PaperEntities(this.plugin, world), region, e -> true, false,
			this.limits(who).maxEntities(), EntitySink.NONE);
	}

	/** The entities, measured from the given origin. */
	public static List<EntityCopy> relative(final List<EntityCopy> list, final int ox, final int oy, final int oz) {
		// The negative origin is added to each position. Example: origin (100, 64, 200) moves an
		// entity at (105, 70, 200) to (5, 6, 0).
		return list.stream().map(e -> e.shifted(-ox, -oy, -oz)).toList();
	}

	public void read(final CommandSender who, final World world, final Region region, final String label,
		final EditJob.Capture into, final Runnable done) {
		// No entity scan; the call passes through the overloads below to the full readWith.
		this.read(who, world, region, label, into, null, done);
	}

	/** The read can see the entities in the same pass. */
	public void read(final CommandSender who, final World world, final Region region, final String label,
		final EditJob.Capture into, final EntityStage.Scan scan, final Runnable done) {
		// A FILL source over the region, just as copy uses.
		final EditSource src = new RegionSource(region, Shape.FILL, null, null, 0);
		this.readWith(who, world, src, label, into, scan, done);
	}

	/** Reads from a prepared source into a capture. */
	public void readWith(final CommandSender who, final World world, final EditSource src, final String label,
		final EditJob.Capture into, final Runnable done) {
		// No entity scan and no cancel hook.
		this.readWith(who, world, src, label, into, null, done);
	}

	/** As {@link #readWith}, but a cancelled read runs {@code cancelled} too. */
	public void readOrCancel(final CommandSender who, final World world, final Region region, final String label,
		final EditJob.Capture into, final Runnable done, final Runnable cancelled) {
		// A FILL source over the region, with the cancel hook passed along.
		this.readWith(who, world, new RegionSource(region, Shape.FILL, null, null, 0), label, into, null, done, cancelled);
	}

	private void readWith(final CommandSender who, final World world, final EditSource src, final String label,
		final EditJob.Capture into, final EntityStage.Scan scan, final Runnable done) {
		// Without a cancel hook, a cancelled read only sends its message.
		this.readWith(who, world, src, label, into, scan, done, null);
	}

	private void readWith(final CommandSender who, final World world, final EditSource src, final String label,
		final EditJob.Capture into, final EntityStage.Scan scan, final Runnable done, final Runnable cancelled) {
		// No after-stage.
		this.readWith(who, world, src, label, into, scan, null, done, cancelled);
	}

	private void readWith(final CommandSender who, final World world, final EditSource src, final String label,
		final EditJob.Capture into, final EntityStage.Scan scan, final EntityStage after, final Runnable done) {
		// No cancel hook.
		this.readWith(who, world, src, label, into, scan, after, done, null);
	}

	/** A read that keeps no blocks: the stage does the work. */
	public void readStage(final CommandSender who, final World world, final EditSource src, final String label,
		final EntityStage after, final Runnable done) {
		// The capture discards every block, so only the stage's own result remains.
		this.readWith(who, world, src, label, (x, y, z, s, t) -> {}, null, after, done, null);
	}

	private void readWith(final CommandSender who, final World world, final EditSource src, final String label,
		final EditJob.Capture into, final EntityStage.Scan scan, final EntityStage after, final Runnable done, final Runnable cancelled) {
		final UUID owner = owner(who);
		// Chunks are visited in the order the source gives.
		final PaperWorld w = this.world(world, src);

		// A READ job whose change sink ignores everything; the capture receives the blocks read.
		final EditJob job = new EditJob(this.nextJob++, owner, label, w, src, EditJob.Mode.READ,
			new EditJob.Sink() {@Override public void changed(int x, int y, int z, int b, int a, byte[] tb, byte[] ta) {}},
			into, Long.MAX_VALUE, System::nanoTime);

		// The scan runs before the blocks and the after-stage after them.
		if (scan != null || after != null) job.stages(scan, after);

		job.onEnd(() -> {
			w.close();

			this.jobs.remove(job.id());

			// done runs on a later tick, not inside the end handler. Unlike later, this always
			// goes through the Bukkit scheduler.
			if (job.state() == EditJob.State.DONE) Bukkit.getScheduler().runTask(this.plugin, done);
			else {
				if (cancelled != null) cancelled.run();
				// The cancel hook runs before the message; the label "copy" selects the copy
				// wording.
				this.tell(owner, who, this.plugin.messages().get(label.equals("copy") ? "copy-cancelled" : "read-cancelled", "kind", label));
			}
		});

		this.jobs.put(job.id(), job);
		this.submit(job);
	}

	/** Reads the ground columns of a terrain scan in one read job. */
	public void scan(final CommandSender who, final World world, final ColumnScan scan, final Runnable done,
		final Runnable cancelled) {
		final UUID owner = owner(who);
		// The column scan is both the source and the capture of its own read job.
		final PaperWorld w = this.world(world, scan);

		final EditJob job = new EditJob(this.nextJob++, owner, "reading the ground", w, scan, EditJob.Mode.READ,
			new EditJob.Sink() {@Override public void changed(int x, int y, int z, int b, int a, byte[] tb, byte[] ta) {}},
			scan, Long.MAX_VALUE, System::nanoTime);

		job.onEnd(() -> {
			w.close();

			this.jobs.remove(job.id());

			// Unlike readWith, done runs directly inside the end handler.
			if (job.state() == EditJob.State.DONE) done.run();
			else {
				// cancelled is called without a null check, so callers must pass one.
				cancelled.run();
				this.tell(owner, who, this.plugin.messages().get("terrain-scan-cancelled"));
			}
		});

		this.jobs.put(job.id(), job);
		this.submit(job);
	}

	/** The number of edits the owner has running, previews not counted. */
	public int running(final UUID owner) { return this.busy(owner); }

	/** //undo &lt;n&gt; and //redo &lt;n&gt;, for another player too. */
	public void undo(final CommandSender who, final UUID target, final String targetName, final int n, final boolean redo) {
		// The sender is both the actor and the name shown in events.
		this.undo(who, owner(who), who.getName(), target, targetName, n, redo, null, null);
	}

	/** The undo for API callers: the same checks and messages as the command,
	 *  and {@code done} receives the result, a refusal included. */
	public void undo(final CommandSender who, final UUID actor, final String actorName, final UUID target, final String targetName, final int n,
		final boolean redo, final Plugin from, final java.util.function.Consumer<EditResult> done) {
		final Messages msg = this.plugin.messages();
		final String kind = redo ? "redo" : "undo";

		// A player's own edits are not undone while any of them is still running.
		if (!this.scheduler.of(target).isEmpty() && target.equals(actor)) {
			final Component m = msg.get("undo-busy");
			say(who, m);
			if (done != null) done.accept(EditResult.refused(kind, this.plain(m)));
			return;
		}
		final List<HistoryStore.Entry> picks = new ArrayList<>();

		// Undo takes entries from the front of the list and redo from the back, so they work from
		// opposite ends of the history.
		final List<HistoryStore.Entry> all = this.history.list(target);
		if (!redo) {
			for (final HistoryStore.Entry e : all) {
				// n ≤ 0 takes nothing, which leads to the "nothing to undo" reply.
				if (picks.size() >= n) break;

				// UNDONE entries are skipped. Example: n = 2 with states [DONE, UNDONE, DONE,
				// CANCELLED] picks the first and third entries.
				if (e.state() == HistoryStore.State.DONE || e.state() == HistoryStore.State.CANCELLED)
					picks.add(e);
			}
		} else {
			// Example: states [UNDONE, DONE, UNDONE] with n = 1 pick the last entry.
			for (int i = all.size() - 1; i >= 0 && picks.size() < n; i--) {
				if (all.get(i).state() == HistoryStore.State.UNDONE)
					picks.add(all.get(i));
			}
		}

		if (picks.isEmpty()) {
			final Component m = msg.get(redo ? "nothing-to-redo" : "nothing-to-undo", "player", targetName);
			say(who, m);
			if (done != null) done.accept(EditResult.refused(kind, this.plain(m)));
			return;
		}

		// Checked for every entry before the first job starts, so a refusal
		// leaves nothing half done.
		for (final HistoryStore.Entry e : picks) {
			// A world that is no longer loaded refuses the whole batch before any job starts.
			final World world = Bukkit.getWorld(e.world());
			if (world == null) {
				final Component m = msg.get("undo-no-world", "id", String.valueOf(e.id()), "world", e.world());
				say(who, m);
				if (done != null) done.accept(EditResult.refused(kind, this.plain(m)));
				return;
			}

			// Each undo is announced like an edit; one cancelled event stops
			// all of them.
			final WorldcraftEditEvent ev = this.fire(who, actor, actorName, from, kind,
				"#" + e.id() + " " + e.kind() + " " + e.detail(), world, e.bounds(),
				e.bounds() == null ? 0 : e.bounds().volume());
			if (ev.isCancelled()) {
				final Component m = this.stopped(ev);
				say(who, m);
				if (done != null) done.accept(EditResult.refused(kind, this.plain(m)));
				return;
			}
		}

		// Aggregation for the API callers: the changed blocks are summed up, and
		// the result is given only when every single undo has come through.
		final long[] total = {0};
		final int[] left = {picks.size()};
		final boolean[] allOk = {true};

		for (final HistoryStore.Entry e : picks) {
			final World world = Bukkit.getWorld(e.world());
			// The journal file that run wrote for this entry.
			final Path path = this.history.journal(target, e.id());

			// The journal is read on the io executor. An IOException completes the future
			// exceptionally instead of escaping the lambda.
			final CompletableFuture<Journal.Data> data = CompletableFuture.supplyAsync(() -> {
				try { return Journal.read(path); }
				catch (final IOException ex) { throw new UncheckedIOException(ex); }
			}, this.io);

			// The source takes the future directly and is given the redo direction and the entry's
			// bounds.
			final UndoSource src = new UndoSource(data, this.blocks.table(), redo, e.bounds());
			// Chunk order comes from the bounds; with no bounds there are no chunks in the order.
			final long[] order = e.bounds() == null ? new long[0] : ChunkOrder.chunks(e.bounds());
			final PaperWorld w = new PaperWorld(this.plugin, world, this.blocks, order);

			// Writes back to the same journal file. It is the sink for the spawn stage and for the
			// block changes of the job.
			final var remaps = new RemapSink(path, this.io,
				ex -> this.plugin.getLogger().log(Level.SEVERE, "Could not write the undo history of edit #" + e.id(), ex));

			// First the entities are removed, then the others spawned.
			final EntityStage.Kill kill = UndoEntities.kill(new PaperEntities(this.plugin, world), data, redo);
			// Spawned entities record their remaps in the same journal file.
			final EntityStage.Spawn spawn = UndoEntities.spawn(new PaperEntities(this.plugin, world), data, redo, remaps);

			// The biomes are restored after the entities, once the journal is read.
			final PaperBiomes bw = new PaperBiomes(this.plugin, world);
			// Gets the journal only when the read finished without error; otherwise it sees null.
			final BiomeStage biomes = BiomeStage.undo(bw, () -> data.isDone() && !data.isCompletedExceptionally()
				? data.join() : null, redo);

			// The job runs under the actor, so the actor's //cancel and job limit apply to it.
			final EditJob job = new EditJob(this.nextJob++, actor.equals(target) ? target : actor, redo ? "redo" : "undo", w, src,
				EditJob.Mode.APPLY, remaps, null, Long.MAX_VALUE, System::nanoTime)
				.stages(kill, EntityStage.chain(spawn, biomes));

			// Releases both world wrappers first; the messages depend on the outcome.
			job.onEnd(() -> {
				w.close();
				bw.close();

				this.jobs.remove(job.id());

				final boolean ok = job.state() == EditJob.State.DONE;
				final long changed = job.changed();

				// The done event and the API result follow on the main thread.
				this.later(() -> {
					this.fireDone(who, actor, actorName, from, kind, "#" + e.id() + " " + e.kind() + " "
						+ e.detail(), world, e.bounds(), e.bounds() == null ? 0 : e.bounds().volume(),
						e.id(), changed, ok);

					total[0] += changed;
					allOk[0] &= ok;

					// Example: three undos changing 10, 0 and 5 report 15; one cancelled job makes
					// the status CANCELLED. The id is that of the entry whose job ended last.
					if (--left[0] == 0 && done != null) done.accept(new EditResult(e.id(), kind, total[0],
						allOk[0] ? EditResult.Status.DONE : EditResult.Status.CANCELLED, ""));
				});

				// A cancelled undo leaves the entry's state unchanged, so it can be picked again.
				if (!ok) {
					this.tell(actor, who, msg.get("undo-cancelled", "id", String.valueOf(e.id())));
					return;
				}

				// A redo marks the entry DONE and an undo marks it UNDONE, which decides whether
				// later undo or redo calls pick it again.
				this.history.mark(e, redo ? HistoryStore.State.DONE : HistoryStore.State.UNDONE);

				// The outcome line tells which of the kinds ran.
				final boolean onlyEntities = job.changed() == 0 && kill.done() + spawn.done() > 0;
				// Considered only when no entity changed; skipped cells count too.
				final boolean onlyBiomes = job.changed() == 0 && !onlyEntities && biomes.done() + biomes.skipped() > 0;

				final String key = onlyEntities
					? (redo ? "redo-done-entities" : "undo-done-entities")
					: onlyBiomes
						? (redo ? "redo-done-biomes" : "undo-done-biomes")
						: (redo ? "redo-done" : "undo-done");

				final Component m = msg.get(key,
					"id", String.valueOf(e.id()), "kind", e.kind(), "detail", e.detail(),
					"changed", fmt(job.changed()), "player", targetName);

				this.tell(actor, who, m);

				// Blocks the journal held but the job did not apply get their own line.
				if (job.skipped() > 0) this.tell(actor, who, msg.get("undo-skipped", "skipped", fmt(job.skipped())));

				if (kill.done() + spawn.done() > 0)
					this.tell(actor, who, msg.get("undo-entities", "back", fmt(spawn.done()), "removed", fmt(kill.done())));
				if (kill.skipped() + spawn.skipped() > 0)
					this.tell(actor, who, msg.get("undo-entities-skipped", "skipped", fmt(kill.skipped() + spawn.skipped())));

				// When the main line already reports biomes, the separate biome line is left out.
				if (biomes.done() > 0 && !onlyBiomes) this.tell(actor, who, msg.get("undo-biomes", "cells", fmt(biomes.done())));
				if (biomes.skipped() > 0) this.tell(actor, who, msg.get("undo-biomes-skipped", "skipped", fmt(biomes.skipped())));
			});

			this.jobs.put(job.id(), job);
			this.submit(job);
		}
	}

	// -----------------------------------------------------------------------
	// Warm-up

	/**
	 * Runs the code paths of a first edit once — block reads and writes, tile
	 * data, tree placement, biomes, messages and the configuration writer — so
	 * the first real edit does not pay for loading them. The results are not
	 * used.
	 *
	 * @return the time in milliseconds
	 */
	public double warmUp() {
		final long t0 = System.nanoTime();
		// With no loaded world nothing is warmed, and 0 is returned.
		final World w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
		if (w == null) return 0;

		// The spawn column of the first world; nothing is done when its chunk is
		// not ready.
		final org.bukkit.Location spawn = w.getSpawnLocation();
		// The spawn height is clamped into the world's valid range, from minHeight to maxHeight −
		// 1.
		final int x = spawn.getBlockX(), y = Math.max(w.getMinHeight(), Math.min(spawn.getBlockY(), w.getMaxHeight() - 1)), z = spawn.getBlockZ();
		// A chunk order of just the spawn chunk, packed from its chunk coordinates.
		final PaperWorld pw = new PaperWorld(this.plugin, w, this.blocks, new long[]{ChunkOrder.pack(x >> 4, z >> 4)});

		try {
			// Returning here still closes the wrapper through finally.
			if (!pw.ready(x >> 4, z >> 4)) return 0;

			// A block and its tile data are read and the block written back unchanged.
			final int s = pw.get(x, y, z);
			pw.tile(x, y, z);
			// The same state is written back, so the block itself does not change.
			pw.set(x, y, z, s);

			final int top = w.getMaxHeight() - 1, topState = pw.get(x, top, z);
			// The stone test runs only on air, so a block already at the top of the world is never
			// replaced.
			if (this.blocks.isAir(topState)) {
				// Stone is placed at the top of the world and the air put back.
				pw.set(x, top, z, this.blocks.id(Material.STONE.createBlockData()));
				// The original air state is written back at once.
				pw.set(x, top, z, topState);
			}

			this.blocks.table().state(s);

			// The item serialization and the tile data conversion of a chest.
			try {
				final byte[] raw = ItemStack.serializeItemsAsBytes(new ItemStack[]{new ItemStack(Material.STONE)});
				final byte[] tile = new byte[raw.length + 1];
				// The tile bytes are a one-byte tag followed by the serialized items, the form
				// passed on to TileNbt.standard.
				tile[0] = 'C';
				System.arraycopy(raw, 0, tile, 1, raw.length);

				// Read as a 27-slot chest inventory.
				TileNbt.items(TileData.decode(TileNbt.standard(tile, "minecraft:chest")), 27);
			} catch (final IOException | RuntimeException ignored) {
				// A failure here does not stop the warm-up.
			}

			this.blocks.data(this.blocks.air());
			this.blocks.hasTile(this.blocks.air());

			// Tree capture, the biome names and a biome read.
			try {
				// The tree height is y + 30 but no higher than 20 below the top, and a fixed seed
				// makes the capture repeatable.
				Trees.capture(w, this.blocks, x, Math.min(top - 20, y + 30), z, TreeKind.OAK, new Random(1));
				PaperBiomes.names();
				w.getBiome(x, y, z);
			} catch (final RuntimeException ignored) {
				// A failure here does not stop the warm-up.
			}

			// The message format and the configuration writer.
			this.plugin.messages().text("edit-done", "kind", "set", "changed", "0", "time", "0", "id", "0");
			net.kyori.adventure.text.minimessage.MiniMessage.miniMessage().deserialize(
				this.plugin.messages().text("progress", "kind", "set", "percent", "0", "done", "0", "total", "0"));
			// Exercises the YAML writer without saving anything.
			new org.bukkit.configuration.file.YamlConfiguration().saveToString();
		} finally {
			pw.close();
		}

		// Elapsed milliseconds. The early returns give 0 instead, even when some time has passed.
		return (System.nanoTime() - t0) / 1_000_000.0;
	}

	// -----------------------------------------------------------------------
	// The heartbeat

	/** Submits a job built elsewhere. */
	public void submitJob(final EditJob job) { this.submit(job); }

	/**
	 * Submits a task that is not a block edit, under a fresh job number.
	 *
	 * @param make builds the job from its number
	 */
	public void submitTask(final java.util.function.IntFunction<Scheduler.Job> make) {
		// The job is built from the next shared number, so its id is unique among edit ids as
		// well.
		this.scheduler.submit(make.apply(this.nextJob++));
		this.ensureTask();
	}

	private void submit(final EditJob job) {
		// Starting the timer here lets the first tick after submission drive the job.
		this.scheduler.submit(job);
		this.ensureTask();
	}

	private void ensureTask() {
		// One-tick delay and one-tick period: the scheduler runs every server tick until tick
		// cancels the task.
		if (this.task == null)
			this.task = Bukkit.getScheduler().runTaskTimer(this.plugin, this::tick, 1, 1);
	}

	private void tick() {
		// The scheduler does the block work within its per-tick budgets.
		this.scheduler.tick();

		// Every tenth tick, about twice a second at 20 ticks per second.
		if (++this.ticks % 10 == 0) {
			this.progress();
			this.expire();
		}

		// A pending confirmation keeps the task alive, so it can expire.
		boolean anyPending = false;
		// Any session's pending item keeps the timer alive.
		for (final Session s : this.sessions.values()) if (s.pending != null) { anyPending = true; break; }

		// The task only runs while there is work.
		if (this.scheduler.idle() && !anyPending && this.task != null) {
			this.task.cancel();
			this.task = null;
		}
	}

	/** The action-bar line for everyone with a running edit. */
	private void progress() {
		for (final Scheduler.Job j : this.scheduler.all()) {
			// Only running, non-preview EditJobs of online players get an action-bar line.
			if (!(j instanceof EditJob e) || e.state() != EditJob.State.RUNNING || e.mode() == EditJob.Mode.PREVIEW) continue;

			// Console and self-test owners have no player, so they are skipped.
			final Player p = Bukkit.getPlayer(e.owner());
			if (p == null) continue;

			// The percentage is rounded down: 0.999 shows as 99.
			p.sendActionBar(this.plugin.messages().get("progress", "kind", e.label(),
				"percent", String.valueOf((int) Math.floor(e.progress() * 100)),
				"done", fmt(e.visited()), "total", fmt(e.volume())));
		}
	}

	private void expire() {
		final long now = System.currentTimeMillis();

		for (final Map.Entry<UUID, Session> en : this.sessions.entrySet()) {
			final Session s = en.getValue();

			// Strictly after the deadline. Dropping the item also reverts any preview it painted.
			if (s.pending != null && now > s.pending.expires) {
				this.dropPending(s);
				// With no fallback sender, only an online owner hears about it; a console
				// confirmation expires silently.
				this.tell(en.getKey(), null, this.plugin.messages().get("pending-expired"));
			}
		}
	}

	public EditJob lastFinished() { return this.lastFinished; }

	/** The measured speed feeds the estimate — the old value changes only when
	 *  the measurement is worth something, so a single small edit does not set
	 *  the rate for all further edits. */
	private void learn(final EditJob job) {
		this.lastFinished = job;

		// Edits under 5,000 visited blocks, or without a measured time, leave the rate unchanged.
		if (job.visited() < 5000 || job.nanos() <= 0) return;

		// Example: 10,000 blocks in 20 ms give 500 blocks per ms.
		final double rate = job.visited() / (job.nanos() / 1_000_000.0);
		// Half old, half new: 300 and 500 give 400, so a single edit moves the estimate only
		// halfway.
		this.blocksPerMs = this.blocksPerMs * 0.5 + rate * 0.5;
	}

	// -----------------------------------------------------------------------

	public void quit(final Player p) {
		// The whole session goes, including its gmask and clipboard. The player's running jobs are
		// left running.
		final Session s = this.sessions.remove(p.getUniqueId());
		if (s != null) this.dropPending(s);
	}

	public void shutdown() {
		// Pending previews are reverted before the scheduler stops.
		for (final Session s : this.sessions.values()) this.dropPending(s);

		// The scheduler is shut down before the timer is cancelled.
		this.scheduler.shutdown();
		if (this.task != null) this.task.cancel();
		this.task = null;
	}

	/**
	 * A copy, so callers may iterate while jobs end.
	 */
	public List<EditJob> jobs() { return new ArrayList<>(this.jobs.values()); }

	// -----------------------------------------------------------------------

	private PaperWorld world(final World world, final EditSource src) {
		// Every wrapper built here must be closed; each job's end handler does it.
		return new PaperWorld(this.plugin, world, this.blocks, src.chunks());
	}

	/** A message goes to the owner if it is online, otherwise to a non-player
	 * sender — and to nobody if neither is there. */
	private void tell(final UUID owner, final CommandSender fallback, final Component m) {
		// An online owner always gets the message. Otherwise only a non-player fallback does, so a
		// player who went offline gets nothing.
		final Player p = Bukkit.getPlayer(owner);
		if (p != null) p.sendMessage(m);
		else if (fallback != null && !(fallback instanceof Player)) fallback.sendMessage(m);
	}

	// -----------------------------------------------------------------------

	public static String fmt(final long n) { return String.format(Locale.ROOT, "%,d", n); }

	public static String seconds(final double s) {
		// Below one second the value is given as a phrase.
		if (s < 1) return "less than a second";
		// Below 90 seconds, whole seconds: 45.6 gives "46 s".
		if (s < 90) return String.format(Locale.ROOT, "%.0f s", s);

		// From 90 seconds on, minutes with one decimal: 150 gives "2.5 min".
		return String.format(Locale.ROOT, "%.1f min", s / 60.0);
	}

	/** Drops the pending edit or action of a player and reverts its preview. */
	public void dropPending(final UUID owner) { this.dropPending(this.session(owner)); }

	/**
	 * Goes through session(), so asking about an unknown owner creates an empty session for it.
	 */
	public Optional<Pending> pending(final UUID owner) { return Optional.ofNullable(this.session(owner).pending); }
}
