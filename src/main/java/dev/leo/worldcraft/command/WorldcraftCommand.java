/*
 * Handles the /worldcraft command and its tab completion. onCommand lowercases the first argument
 * and looks up the permission it needs in SUBS. It refuses unknown or forbidden names with a hint,
 * then runs a method here or, through the default branch, one of the helper command objects built
 * in the constructor. Methods throw Usage on malformed arguments, and onCommand turns that into
 * the usage line of the help entry. Per-sender state lives in the Session that Edits returns for
 * Edits.owner(s); onTabComplete repeats the same SUBS lookup and permission check before
 * suggesting anything.
 */
package dev.leo.worldcraft.command;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.biome.BiomeStage;
import dev.leo.worldcraft.biome.Cells;
import dev.leo.worldcraft.config.Issues;
import dev.leo.worldcraft.config.Limits;
import dev.leo.worldcraft.config.LoadedConfig;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.edit.Clipboard;
import dev.leo.worldcraft.edit.EditJob;
import dev.leo.worldcraft.edit.EmptySource;
import dev.leo.worldcraft.edit.RegionSource;
import dev.leo.worldcraft.edit.Scheduler;
import dev.leo.worldcraft.edit.Snapshot;
import dev.leo.worldcraft.entity.EntityStage;
import dev.leo.worldcraft.entity.RemoveType;
import dev.leo.worldcraft.paper.BrushTool;
import dev.leo.worldcraft.paper.Edits;
import dev.leo.worldcraft.paper.PaperBiomes;
import dev.leo.worldcraft.paper.PaperBlocks;
import dev.leo.worldcraft.paper.PasteOp;
import dev.leo.worldcraft.paper.Schematics;
import dev.leo.worldcraft.paper.SelfTest;
import dev.leo.worldcraft.paper.Session;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Parser;
import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Direction;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.region.Selector;
import dev.leo.worldcraft.region.Shape;
import dev.leo.worldcraft.terrain.BrushSettings;
import dev.leo.worldcraft.terrain.Options;
import dev.leo.worldcraft.terrain.Style;
import dev.leo.worldcraft.terrain.TerrainSettings;
import dev.leo.worldcraft.tool.ToolKind;
import dev.leo.worldcraft.tool.ToolParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /worldcraft}: parses the arguments, checks the permission of each
 * subcommand and dispatches it.
 */
public final class WorldcraftCommand implements TabExecutor {
	/**
	 * Base permission of most subcommands; the static block maps every ordinary name to it.
	 */
	public static final String USE = "worldcraft.use";

	/**
	 * Never stored in SUBS. undo, history and jobs check it themselves before acting on another
	 * player's history or on jobs they do not own.
	 */
	public static final String MODERATE = "worldcraft.moderate";

	/**
	 * Given to reload, validate and selftest by the last put of the static block.
	 */
	public static final String ADMIN = "worldcraft.admin";

	/** Subcommand to the permission it needs. */
	private static final Map<String, String> SUBS = new LinkedHashMap<>();

	/** Flags accepted by the region edits. */
	private static final Set<String> EDIT_FLAGS = Set.of("preview");

	/** Words offered and hinted for {@code sel}. */
	static final List<String> SEL_WORDS = List.of(
			"clear", "show", "hide",
			"cuboid", "extend", "poly", "ellipsoid",
			"sphere", "cyl", "convex", "magic",
			"box", "fuzzy", "hull", "polyhedral");

	static {
		// SUBS is a LinkedHashMap, so visible(), the help list and first-argument completion all
		// follow the order of these puts. Putting a name a second time replaces its permission but
		// keeps the position of the first put.
		for (String s : List.of("help", "wand", "pos1", "pos2", "sel", "expand", "contract", "shift",
				"set", "replace", "walls", "faces", "copy", "cut", "paste", "rotate", "flip", "undo", "redo", "history",
				"confirm", "cancel", "jobs", "limits", "mountain", "island", "floating_island", "reroll", "brush",
				"tool", "styles")) {
			SUBS.put(s, USE);
		}
		// Both spellings need the same permission. helpKey sends "schematic" to the "schem" help
		// entry.
		SUBS.put("schem", "worldcraft.schematic");
		SUBS.put("schematic", "worldcraft.schematic");
		// Names owned by the helper command classes are merged in here. This lets one permission
		// check in onCommand and onTabComplete cover them too.
		for (String s : BuildCommands.SHAPES) SUBS.put(s, USE);
		for (String s : BuildCommands.REGION) SUBS.put(s, USE);
		for (String s : BuildCommands.UTILITIES) SUBS.put(s, USE);
		for (String s : NavigationCommands.SUBS) SUBS.put(s, "worldcraft.navigate");
		// butcher and remove each have their own permission instead of USE.
		SUBS.put("butcher", "worldcraft.butcher");
		SUBS.put("remove", "worldcraft.remove");
		for (String s : SelectionCommands.SUBS) SUBS.put(s, USE);
		for (String s : NatureCommands.SUBS) SUBS.put(s, USE);
		for (String s : FormulaCommands.SUBS) SUBS.put(s, USE);
		for (String s : FormulaCommands.ALIASES.keySet()) SUBS.put(s, USE);
		for (String s : CreateCommands.SUBS) SUBS.put(s, USE);
		for (String s : CreateCommands.ALIASES.keySet()) SUBS.put(s, USE);
		// Restore names take whatever permission RestoreCommands.perm gives each one, aliases
		// included, so they are not tied to a fixed string.
		for (String s : RestoreCommands.SUBS) SUBS.put(s, RestoreCommands.perm(s));
		for (String s : RestoreCommands.ALIASES.keySet()) SUBS.put(s, RestoreCommands.perm(s));
		SUBS.put("superpickaxe", "worldcraft.superpickaxe");
		SUBS.put("sp", "worldcraft.superpickaxe");
		// Runs last, so these three names end with ADMIN even if an earlier group also listed
		// them.
		for (String s : List.of("reload", "validate", "selftest")) SUBS.put(s, ADMIN);
	}

	/**
	 * Shared with every helper. messages(), edits() and config() are read through it on each use
	 * instead of being stored here.
	 */
	private final Worldcraft plugin;

	/**
	 * Helper command groups, each built once in the constructor. Several receive this instance and
	 * so can reach its package-visible helpers, such as setCorner, selection, readAround and
	 * blockSuggestions.
	 */
	private final BuildCommands build;
	private final NavigationCommands navigation;
	private final SelectionCommands selection;
	private final ToolCommands tool;
	private final NatureCommands nature;
	private final FormulaCommands formulas;
	private final CreateCommands create;
	private final RestoreCommands restore;

	/**
	 * Runs butcher at given coordinates without going through argument parsing.
	 */
	public void butcherAt(Player p, World w, int x, int y, int z, int r, Set<String> flags) {
		build.butcherAt(p, w, x, y, z, r, flags);
	}

	/**
	 * The argument array holds only the subcommand name, which is what a[0] would be in onCommand.
	 */
	public void navigate(Player p, String sub) {
		navigation.run(p, sub, new String[] {sub});
	}


	/**
	 * nature is built before formulas because FormulaCommands takes the NatureCommands instance.
	 */
	public WorldcraftCommand(Worldcraft plugin) {
		this.plugin = plugin;
		build = new BuildCommands(plugin, this);
		navigation = new NavigationCommands(plugin);
		selection = new SelectionCommands(plugin, this);
		tool = new ToolCommands(plugin);
		nature = new NatureCommands(plugin, this);
		formulas = new FormulaCommands(plugin, this, nature);
		create = new CreateCommands(plugin, this);
		restore = new RestoreCommands(plugin, this);
	}

	private Messages msg() {
		return plugin.messages();
	}

	private Edits edits() {
		return plugin.edits();
	}

	// --- dispatch ----------------------------------------------------------

	@Override
	public boolean onCommand(CommandSender s, Command cmd, String label, String[] a) {
		String sub = a.length == 0 ? "help" : a[0].toLowerCase(Locale.ROOT);
		String perm = SUBS.get(sub);
		if (perm == null) {
			// Reading a[0] is fine here: when there are no arguments, sub is "help", which is
			// always in SUBS. The hint is drawn only from names the sender may use.
			s.sendMessage(msg().get("unknown-command",
					"input", a[0], "hint", hintText(Issues.closest(sub, visible(s)))));
			return true;
		}
		// This is the only general permission check. schem save/delete, undo --player, history of
		// others and jobs cancel make further checks inside their methods.
		if (!s.hasPermission(perm)) {
			s.sendMessage(msg().get("no-permission"));
			return true;
		}

		// Only Usage is caught. Any other runtime exception from a handler propagates out of
		// onCommand.
		try {
			switch (sub) {
				case "help" -> help(s, a);

				case "wand" -> wand(s);
				// The two corner commands share pos and differ only in the corner index, 1 or 2.
				case "pos1", "pos2" -> pos(s, a, sub.equals("pos1") ? 1 : 2);
				case "sel" -> sel(s, a);
				case "expand", "contract", "shift" -> resize(s, a, sub);

				// set, walls, faces and replace share region(). The boolean makes replace read a
				// mask before its pattern.
				case "set" -> region(s, a, Shape.FILL, false);
				case "walls" -> region(s, a, Shape.WALLS, false);
				case "faces" -> region(s, a, Shape.FACES, false);
				case "replace" -> region(s, a, Shape.FILL, true);
				case "copy", "cut" -> copy(s, a, sub.equals("cut"));
				case "paste" -> paste(s, a);
				case "rotate" -> rotate(s, a);
				case "flip" -> flip(s, a);

				case "undo", "redo" -> undo(s, a, sub.equals("redo"));
				case "history" -> history(s, a);
				// confirm and cancel act on whatever the sender's pending operation is inside
				// Edits.
				case "confirm" -> edits().confirm(s);
				case "cancel" -> edits().cancel(s);
				case "jobs" -> jobs(s, a);
				case "limits" -> limits(s);

				case "reload" -> reload(s);
				case "validate" -> validate(s);
				case "selftest" -> new SelfTest(plugin).run(s);

				case "mountain" -> generate(s, a, Options.Tool.MOUNTAIN);
				case "island", "floating_island" -> generate(s, a, Options.Tool.ISLAND);
				case "reroll" -> plugin.terrain().reroll(s);
				case "brush" -> brush(s, a);
				case "tool" -> tool.tool(s, a);
				case "superpickaxe", "sp" -> tool.superpickaxe(s, a);
				case "styles" -> styles(s);

				case "schem", "schematic" -> schem(s, a);

				// The groups are tried in this order and the first one that owns the name runs it.
				// A name in SUBS that none of them owns falls through to the help list.
				default -> {
					if (NavigationCommands.SUBS.contains(sub)) navigation.run(s, sub, a);
					else if (SelectionCommands.SUBS.contains(sub)) selection.run(s, sub, a);
					else if (NatureCommands.SUBS.contains(sub)) nature.run(s, sub, a);
					else if (FormulaCommands.handles(sub)) formulas.run(s, sub, a);
					else if (CreateCommands.handles(sub)) create.run(s, sub, a);
					else if (RestoreCommands.handles(sub)) restore.run(s, sub, a);
					else if (BuildCommands.SHAPES.contains(sub) || BuildCommands.REGION.contains(sub)
							|| BuildCommands.UTILITIES.contains(sub) || BuildCommands.ENTITIES.contains(sub)) {
						build.run(s, sub, a);
					}
					else help(s, a);
				}
			}
		} catch (Usage u) {
			// The usage text comes from the help entry chosen by helpKey, so an alias prints its
			// canonical command's usage.
			s.sendMessage(msg().get("usage",
					"usage", msg().raw("help." + helpKey(sub) + ".usage")));
		}
		// Always returns true, so Bukkit never prints the command's own usage message; every error
		// has already been sent.
		return true;
	}

	/** Thrown when a command is used wrong; carries no message because the
	 *  caller prints the usage line. */
	static final class Usage extends RuntimeException {
		Usage() {
			// Passing false for suppression and the writable stack trace means no stack is
			// captured. This keeps the exception cheap, since it is only used to jump back to
			// onCommand.
			super(null, null, false, false);
		}
	}

	/** The help entry under another spelling. Aliases show against their own
	 *  name in tab completion but read from their canonical entry. */
	private static String helpKey(String sub) {
		// Checks the alias tables of the formula, create and restore groups in that order, then
		// the three fixed aliases. Any other name is its own help key.
		if (FormulaCommands.ALIASES.containsKey(sub)) return FormulaCommands.canonical(sub);
		if (CreateCommands.ALIASES.containsKey(sub)) return CreateCommands.canonical(sub);
		if (RestoreCommands.ALIASES.containsKey(sub)) return RestoreCommands.canonical(sub);
		return sub.equals("floating_island") ? "island" : sub.equals("schematic") ? "schem"
				: sub.equals("sp") ? "superpickaxe" : sub;
	}

	/**
	 * With no close match the hint is empty, so the message shows the unknown input and nothing
	 * more.
	 */
	private static String hintText(String closest) {
		return closest == null ? "" : " (did you mean '" + closest + "'?)";
	}

	/**
	 * Checks every SUBS entry against the sender, keeping SUBS order. An entry whose permission is
	 * missing is left out.
	 */
	private List<String> visible(CommandSender s) {
		List<String> out = new ArrayList<>();
		for (var e : SUBS.entrySet()) {
			if (s.hasPermission(e.getValue())) out.add(e.getKey());
		}
		return out;
	}

	// --- help --------------------------------------------------------------

	private void help(CommandSender s, String[] a) {
		// With a subcommand named, one entry is shown in detail. The unknown-name hint here draws
		// on every name in SUBS, not only those visible to the sender.
		if (a.length >= 2) {
			String sub = a[1].toLowerCase(Locale.ROOT);
			if (!SUBS.containsKey(sub)) {
				s.sendMessage(msg().get("unknown-command",
						"input", a[1], "hint", hintText(Issues.closest(sub, SUBS.keySet()))));
				return;
			}
			// Aliases resolve to their canonical help key, so usage, text and example all come
			// from one entry.
			String hk = helpKey(sub);
			s.sendMessage(msg().get("help-detail", "usage", msg().raw("help." + hk + ".usage"),
					"text", msg().raw("help." + hk + ".text"), "example", msg().raw("help." + hk + ".example")));
			return;
		}
		s.sendMessage(msg().get("help-header"));
		// Aliases are skipped so each command appears once. Every remaining name can then be used
		// directly as its own help key.
		for (String sub : visible(s)) {
			if (sub.equals("floating_island") || sub.equals("schematic") || sub.equals("sp")
					|| FormulaCommands.ALIASES.containsKey(sub)
					|| CreateCommands.ALIASES.containsKey(sub)
					|| RestoreCommands.ALIASES.containsKey(sub)) continue;
			s.sendMessage(msg().get("help-line",
					"usage", msg().raw("help." + sub + ".usage"),
					"text", msg().raw("help." + sub + ".text")));
		}
		s.sendMessage(msg().get("help-footer"));
	}

	// --- selection ---------------------------------------------------------

	private Player player(CommandSender s) {
		// Returns null after telling the sender; every caller must return at once on null.
		if (s instanceof Player p) return p;
		s.sendMessage(msg().get("players-only"));
		return null;
	}

	private void wand(CommandSender s) {
		Player p = player(s);
		if (p == null) return;
		p.getInventory().addItem(plugin.wand().create());
		p.sendMessage(msg().get("wand-given"));
	}

	/**
	 * Sets a corner from an argument (absolute or {@code ~} relative) or from
	 * the player's current block.
	 */
	private void pos(CommandSender s, String[] a, int which) {
		// Arguments after the subcommand are parsed with one value option, --world. A malformed
		// option is reported as Args' problem text.
		Args args = Args.parse(a, 1, Set.of("world"));
		if (args.problem != null) {
			s.sendMessage(msg().get("error", "message", args.problem));
			return;
		}

		World world;
		int x, y, z;
		// With no coordinates, the corner is the player's own block position. The console gets the
		// players-only message instead.
		if (args.positional.isEmpty()) {
			Player p = player(s);
			if (p == null) return;
			Location l = p.getLocation();
			world = p.getWorld();
			x = l.getBlockX();
			y = l.getBlockY();
			z = l.getBlockZ();
		} else if (args.positional.size() == 3) {
			// base is null for the console, so ~ offsets for the console count from 0.
			Location base = s instanceof Player p ? p.getLocation() : null;
			// The world is the --world value if given, else the player's world, else the first
			// loaded world. Only an unknown --world name leaves it null.
			world = args.values.containsKey("world") ? Bukkit.getWorld(args.values.get("world"))
					: (base != null ? base.getWorld() : Bukkit.getWorlds().get(0));
			if (world == null) {
				s.sendMessage(msg().get("unknown-world", "world", args.values.get("world")));
				return;
			}
			try {
				// For a player at x=100: "~5" gives 105, "~" gives 100, "~-2" gives 98 and "-3"
				// gives -3.
				x = coord(args.positional.get(0), base == null ? 0 : base.getBlockX());
				y = coord(args.positional.get(1), base == null ? 0 : base.getBlockY());
				z = coord(args.positional.get(2), base == null ? 0 : base.getBlockZ());
			} catch (NumberFormatException e) {
				// A coordinate that does not parse as an int, such as "~x" or "1.5", is reported
				// as wrong usage.
				throw new Usage();
			}
		} else throw new Usage();

		// Edits.owner gives the session key for players and the console alike. The corner is
		// stored under that key.
		setCorner(s, Edits.owner(s), which, world, x, y, z);
	}

	/** A coordinate argument: {@code ~} or {@code ~N} meaning relative to the
	 *  player, anything else absolute. */
	static int coord(String v, int base) {
		// "~" alone adds nothing. Anything after the tilde goes to Integer.parseInt, which accepts
		// a sign, so "~+3" and "~-3" both work.
		if (v.startsWith("~")) return base + (v.length() == 1 ? 0 : Integer.parseInt(v.substring(1)));
		return Integer.parseInt(v);
	}

	/**
	 * Places a selection point for the session's current selector kind.
	 * Magic selections are handed to the selection commands.
	 */
	public void setCorner(CommandSender s, UUID owner, int which, World world, int x, int y, int z) {
		// The session's selector kind decides how the click is handled and which message follows.
		Session ses = edits().session(owner);
		String c = x + " " + y + " " + z;
		Selector.Kind kind = ses.selector().kind();

		// A magic selection skips Session.click. The world name is passed to the session through
		// enter before SelectionCommands.magic does the rest.
		if (kind == Selector.Kind.MAGIC) {
			ses.enter(world.getName());
			selection.magic(s, ses, which, world, x, y, z);
			return;
		}

		String what;
		try {
			// maxPoints from the settings goes to the session as its cap. Any
			// IllegalArgumentException raised by the click is shown to the sender word for word.
			what = ses.click(which, world.getName(), x, y, z, plugin.config().settings().maxPoints());
		} catch (IllegalArgumentException e) {
			s.sendMessage(msg().get("error", "message", e.getMessage()));
			return;
		}

		Region r = ses.region();
		// For a cuboid the region stays null until both corners are set, so the first corner gets
		// the plain message and the second adds size and block count.
		if (kind == Selector.Kind.CUBOID) {
			if (r == null) s.sendMessage(msg().get("corner-set", "which", String.valueOf(which), "pos", c));
			else s.sendMessage(msg().get("corner-set-size",
					"which", String.valueOf(which), "pos", c, "size", r.size(), "blocks", Edits.fmt(r.volume())));
			return;
		}

		// The other kinds report what the click did, the kind id, the size and the region's own
		// volume.
		s.sendMessage(msg().get("sel-point", "what", what, "pos", c,
				"kind", kind.id(), "size", r.size(), "blocks", Edits.fmt(r.volume())));
	}

	private void sel(CommandSender s, String[] a) {
		Session ses = edits().session(Edits.owner(s));
		// No second argument becomes the empty word, which selects the info branch of the switch.
		String what = a.length >= 2 ? a[1].toLowerCase(Locale.ROOT) : "";
		switch (what) {
			case "clear" -> {
				ses.clearSelection();
				s.sendMessage(msg().get("sel-cleared"));
			}
			case "show", "hide" -> {
				ses.show(what.equals("show"));
				s.sendMessage(msg().get(what.equals("show") ? "sel-shown" : "sel-hidden"));
			}
			case "" -> {
				Region r = ses.region();
				// The empty-selection message names the kind unless the selector is a cuboid.
				if (r == null) {
					Selector.Kind k = ses.selector().kind();
					s.sendMessage(k == Selector.Kind.CUBOID ? msg().get("no-selection")
							: msg().get("sel-kind-empty", "kind", k.id()));
					return;
				}
				var b = r.bounds();
				String from = b.minX() + " " + b.minY() + " " + b.minZ();
				String to = b.maxX() + " " + b.maxY() + " " + b.maxZ();
				// A cuboid reports its bounding box's volume. Other kinds report the shape's own
				// volume beside the box corners, because the box would overstate the count.
				if (ses.selector().kind() == Selector.Kind.CUBOID) {
					s.sendMessage(msg().get("sel-info", "size", b.size(), "blocks", Edits.fmt(b.volume()),
							"world", ses.world(), "from", from, "to", to));
				} else {
					s.sendMessage(msg().get("sel-info-shape",
							"kind", ses.selector().kind().id(), "detail", ses.selector().describe(),
							"blocks", Edits.fmt(r.volume()), "world", ses.world(),
							"size", b.size(), "from", from, "to", to));
				}
			}
			default -> {
				// SEL_WORDS only feeds the hint and tab completion. Whether a word is accepted is
				// decided by Selector.NAMES.
				Selector.Kind k = Selector.NAMES.get(what);
				if (k == null) {
					s.sendMessage(msg().get("unknown-selection", "input", a[1],
							"hint", hintText(Issues.closest(what, SEL_WORDS))));
					return;
				}
				ses.selector().kind(k);
				// This switch expression has no default, so adding a Selector.Kind without adding
				// a message key here stops the code from compiling.
				s.sendMessage(msg().get(switch (k) {
					case CUBOID -> "sel-kind-cuboid";
					case EXTEND -> "sel-kind-extend";
					case POLY -> "sel-kind-poly";
					case ELLIPSOID -> "sel-kind-ellipsoid";
					case SPHERE -> "sel-kind-sphere";
					case CYL -> "sel-kind-cyl";
					case CONVEX -> "sel-kind-convex";
					case MAGIC -> "sel-kind-magic";
				}));
			}
		}
	}

	private void resize(CommandSender s, String[] a, String sub) {
		Session ses = edits().session(Edits.owner(s));
		Region r = ses.region();
		if (r == null) {
			s.sendMessage(msg().get("no-selection"));
			return;
		}
		// The world may no longer be loaded. In that case the box is resized without a height
		// clamp, and "expand vert" does nothing.
		World world = Bukkit.getWorld(ses.world());


		// Polygon, sphere and other non-box selections are changed through their Selector in
		// shapeResize.
		if (!ses.selector().boxLike()) {
			shapeResize(s, a, sub, ses, world);
			return;
		}

		var b = r.bounds();
		// "expand vert" spans the whole build height. getMaxHeight is exclusive, so a world of -64
		// to 320 gives Y from -64 to 319.
		if (a.length >= 2 && sub.equals("expand") && a[1].equalsIgnoreCase("vert")) {
			if (world == null) return;
			b = b.withY(world.getMinHeight(), world.getMaxHeight() - 1);
		} else {
			if (a.length < 2) throw new Usage();
			int n;
			try {
				n = Integer.parseInt(a[1]);
			} catch (NumberFormatException e) {
				throw new Usage();
			}
			// The amount must be a whole number from 0 to 100000; anything else is wrong usage.
			if (n < 0 || n > 100_000) throw new Usage();

			Direction d;
			if (a.length >= 3) {
				d = Direction.parse(a[2]);
				if (d == null) {
					s.sendMessage(msg().get("unknown-direction", "input", a[2],
							"hint", hintText(Issues.closest(a[2], Direction.NAMES))));
					return;
				}
			} else if (s instanceof Player p) {
				d = Direction.facing(p.getLocation().getYaw(), p.getLocation().getPitch());
			} else throw new Usage();

			try {
				// Any subcommand other than expand and contract reaching here is shift. An
				// IllegalArgumentException from the box is reported as an empty selection.
				b = switch (sub) {
					case "expand" -> b.expand(d, n);
					case "contract" -> b.contract(d, n);
					default -> b.shift(d, n);
				};
			} catch (IllegalArgumentException e) {
				s.sendMessage(msg().get("sel-empty"));
				return;
			}
			// The resized box is clipped to the world's height. A null result means it lies wholly
			// above or below and is refused, leaving the stored selection unchanged.
			if (world != null) {
				var c = b.clampY(world.getMinHeight(), world.getMaxHeight() - 1);
				if (c == null) {
					s.sendMessage(msg().get("sel-outside"));
					return;
				}
				b = c;
			}
		}
		// The selection is replaced only after every check has passed.
		ses.selectBox(ses.world(), b);
		s.sendMessage(msg().get("sel-changed", "size", b.size(), "blocks", Edits.fmt(b.volume())));
	}

	/**
	 * Resizes a selection that is not box-like. {@code expand vert} stretches
	 * it to the world's height, {@code shift N [dir]} moves it, and
	 * {@code expand}/{@code contract N [dir]} change its height along a
	 * vertical direction; a horizontal direction is refused for the shape.
	 */
	private void shapeResize(CommandSender s, String[] a, String sub, Session ses, World world) {
		Selector sel = ses.selector();
		try {
			if (a.length >= 2 && sub.equals("expand") && a[1].equalsIgnoreCase("vert")) {
				if (world == null) return;
				// heightTo receives the same bounds as the box path's vertical expand.
				sel.heightTo(world.getMinHeight(), world.getMaxHeight() - 1);
			} else {
				if (a.length < 2) throw new Usage();
				int n;
				try {
					n = Integer.parseInt(a[1]);
				} catch (NumberFormatException e) {
					throw new Usage();
				}
				if (n < 0 || n > 100_000) throw new Usage();

				Direction d;
				if (a.length >= 3) {
					d = Direction.parse(a[2]);
					if (d == null) {
						s.sendMessage(msg().get("unknown-direction", "input", a[2],
								"hint", hintText(Issues.closest(a[2], Direction.NAMES))));
						return;
					}
				} else if (s instanceof Player p) {
					d = Direction.facing(p.getLocation().getYaw(), p.getLocation().getPitch());
				} else throw new Usage();

				// The move is the direction's unit vector times n. For example, up with n=3 moves
				// by (0, 3, 0).
				if (sub.equals("shift")) {
					sel.shift(d.dx * n, d.dy * n, d.dz * n);
				} else {
					// A horizontal direction is refused by throwing IllegalStateException, which
					// the catch below turns into the not-for-this-shape message. It carries the
					// kind id.
					if (d.dy == 0) throw new IllegalStateException(sel.kind().id());
					int k = sub.equals("expand") ? n : -n;
					// The signed amount goes to the first argument when the direction points down
					// and to the second when it points up. So "expand 4 up" calls height(0, 4) and
					// "contract 2 down" calls height(-2, 0).
					sel.height(d.dy < 0 ? k : 0, d.dy > 0 ? k : 0);
				}
			}
		} catch (IllegalStateException e) {
			s.sendMessage(msg().get("sel-not-for-shape", "kind", sel.kind().id(), "command", sub));
			return;
		} catch (IllegalArgumentException e) {
			s.sendMessage(msg().get("sel-empty"));
			return;
		}
		// The selector already holds the new shape here. This check only chooses between the
		// out-of-world and the changed message.
		Region r = ses.region();
		if (world != null && r.clampY(world.getMinHeight(), world.getMaxHeight() - 1) == null) {
			s.sendMessage(msg().get("sel-outside"));
			return;
		}
		s.sendMessage(msg().get("sel-changed", "size", r.size(), "blocks", Edits.fmt(r.volume())));
	}

	/** The selection clipped to its world's height, or null with a message. */
	Region selection(CommandSender s, Session ses) {
		Region b = ses.region();
		if (b == null) {
			s.sendMessage(msg().get("no-selection"));
			return null;
		}
		World w = Bukkit.getWorld(ses.world());
		if (w == null) {
			s.sendMessage(msg().get("unknown-world", "world", ses.world()));
			return null;
		}
		Region c = b.clampY(w.getMinHeight(), w.getMaxHeight() - 1);
		if (c == null) s.sendMessage(msg().get("sel-outside"));
		return c;
	}

	/**
	 * The one implementation behind {@code set}, {@code replace}, {@code walls}
	 * and {@code faces}; the shape and the optional mask are the only things
	 * they do differently.
	 */
	private void region(CommandSender s, String[] a, Shape shape, boolean replace) {
		// Only --preview is accepted as a flag. The remaining positional words carry the pattern,
		// or the mask and pattern for replace.
		Args args = Args.parse(a, 1, EDIT_FLAGS);
		if (args.problem != null) {
			s.sendMessage(msg().get("error", "message", args.problem));
			return;
		}
		String maskText = null;
		String patternText;

		if (replace) {
			// A null from maskAndPattern means the words could not be split into a mask and a
			// pattern, which is wrong usage.
			var mp = args.maskAndPattern();
			if (mp == null) throw new Usage();
			maskText = mp[0];
			patternText = mp[1];
		} else {
			// All positional words are joined back into one pattern text, so patterns may contain
			// spaces.
			patternText = args.join(0);
			if (patternText.isBlank()) throw new Usage();
		}

		Session ses = edits().session(Edits.owner(s));
		Region box = selection(s, ses);
		if (box == null) return;
		World world = Bukkit.getWorld(ses.world());

		Pattern pattern;
		Mask mask;
		try {
			// The pattern is parsed before the mask, and the first ParseException ends the command
			// with its message. The mask is parsed with maskNear, so it may look at neighbouring
			// blocks.
			pattern = plugin.config().parser().pattern(patternText);
			mask = maskText == null ? null : plugin.config().parser().maskNear(maskText);
		} catch (ParseException e) {
			s.sendMessage(msg().get("error", "message", e.getMessage()));
			return;
		}

		PaperBlocks blocks = edits().blocks();
		// The pattern is compiled against the shared block table. The mask is compiled by Edits
		// for this world; when there is no mask, mc stays null.
		Pattern.Compiled pc = pattern.compile(blocks.table());
		Mask.Compiled mc = mask == null ? null : edits().compile(mask, world);
		// One seed per edit, captured by the source factory. Every RegionSource built for this
		// edit draws the same random choices.
		long seed = ThreadLocalRandom.current().nextLong();

		// Every state the pattern can place, known up front.
		List<Integer> placed = new ArrayList<>();
		// Each state string is interned to its int id in the block table, so the Op carries ids
		// instead of text.
		for (String st : pattern.placedStates()) placed.add(blocks.table().intern(st));

		String kind = replace ? "replace" : shape == Shape.FILL ? "set" : shape == Shape.WALLS ? "walls" : "faces";
		// mask is never null in the replace case, because maskAndPattern must have succeeded.
		String detail = replace ? mask.text() + " -> " + pattern.text() : pattern.text();
		boolean preview = args.flags.contains("preview");

		// A mask that looks at neighbours needs a snapshot first. The Op is only requested in the
		// callback after the read finishes, and RegionSource then looks blocks up through
		// snap::get.
		if (mask != null && mask.needsNeighbors()) {
			readAround(s, world, box.bounds(), kind,
					snap -> edits().request(s, new Edits.Op(kind, detail, world,
							box.bounds(), box.count(shape),
							() -> new RegionSource(box, shape, mc, pc, seed, snap::get),
							placed, null), preview));
			return;
		}
		// Without such a mask, the edit is requested at once and reads the world as it goes.
		edits().request(s, new Edits.Op(kind, detail, world,
				box.bounds(), box.count(shape),
				() -> new RegionSource(box, shape, mc, pc, seed),
				placed, null), preview);
	}

	/** Reads the region plus one block around it, because a mask that looks
	 *  across boundaries needs the blocks just outside. */
	void readAround(CommandSender s, World world, Box box, String label,
			java.util.function.Consumer<Snapshot> then) {
		// Grows the box by one block on every side, then clips it to the world's height. For a
		// 10x10x10 box in open height this reads 12x12x12 = 1728 blocks.
		Box around = box.grow(1).clampY(world.getMinHeight(), world.getMaxHeight() - 1);
		Limits.Resolved lim = edits().limits(s);
		// The grown box is checked against the sender's block limit and a fixed ceiling. If either
		// is exceeded nothing is read, and the message lists the sender's limit groups.
		if (around.volume() > lim.maxBlocks() || around.volume() > 2147483639L) {
			s.sendMessage(msg().get("limit-blocks", "blocks", Edits.fmt(around.volume()),
					"max", Edits.fmt(lim.maxBlocks()), "groups", String.join(", ", lim.groups())));
			return;
		}
		Snapshot snap = new Snapshot(around);
		// The read fills snap, and then is handed the snapshot when the read completes.
		edits().read(s, world, around, label, snap, () -> then.accept(snap));
	}

	// --- clipboard ---------------------------------------------------------

	private void copy(CommandSender s, String[] a, boolean cut) {
		// --preview is accepted only for cut, because a plain copy changes no blocks.
		Args args = Args.parse(a, 1, cut ? Set.of("preview", "mask", "entities", "biomes") : Set.of("mask", "entities", "biomes"));
		if (args.problem != null) {
			s.sendMessage(msg().get("error", "message", args.problem));
			return;
		}
		Mask mask = null;
		// With --mask, the positional words form the mask text. Without it, any positional word is
		// wrong usage.
		if (args.flags.contains("mask")) {
			if (args.join(0).isBlank()) throw new Usage();
			try {
				mask = plugin.config().parser().maskNear(args.join(0));
			} catch (ParseException e) {
				s.sendMessage(msg().get("error", "message", e.getMessage()));
				return;
			}
		} else if (!args.positional.isEmpty()) throw new Usage();

		Session ses = edits().session(Edits.owner(s));
		Region region = selection(s, ses);
		if (region == null) return;
		Box box = region.bounds();
		World world = Bukkit.getWorld(ses.world());

		Limits.Resolved lim = edits().limits(s);
		// The sender's limit is compared with the region's own volume. The fixed ceiling is
		// compared with its bounding box, which is what the clipboard stores.
		if (region.volume() > lim.maxBlocks() || box.volume() > 2147483639L) {
			s.sendMessage(msg().get("limit-blocks", "blocks", Edits.fmt(region.volume()),
					"max", Edits.fmt(lim.maxBlocks()), "groups", String.join(", ", lim.groups())));
			return;
		}

		// The clipboard stores block offsets from this origin. A paste later counts from the
		// paster's position or another anchor.
		int[] o = origin(s, box);
		boolean entities = args.flags.contains("entities");
		boolean biomes = args.flags.contains("biomes");

		// Without a mask, a plain copy goes straight to the clipboard.
		if (mask == null && !cut) {
			edits().copy(s, world, region, o[0], o[1], o[2], entities, biomes, clip -> {
				s.sendMessage(msg().get("copied", "size", box.size(), "blocks", Edits.fmt(region.volume())));
				if (entities) s.sendMessage(msg().get("copied-entities", "count", Edits.fmt(clip.entities().size())));
				if (biomes) s.sendMessage(msg().get("copied-biomes", "count", Edits.fmt(clip.biomeNames().size())));
			});
			return;
		}

		PaperBlocks blocks = edits().blocks();
		Mask.Compiled mc = mask == null ? null : edits().compile(mask, world);
		long seed = ThreadLocalRandom.current().nextLong();
		int air = blocks.air();
		String detail = mask == null ? "" : "mask " + mask.text();

		// near is the snapshot lookup for neighbour-reading masks, or null otherwise. Both copy
		// and cut take it from here.
		java.util.function.Consumer<Mask.Neighbors> go = near -> {
			if (!cut) {
				// Only a masked copy reaches this branch, so mc is never null here. Blocks outside
				// the mask are stored as air without tile data.
				Clipboard clip = new Clipboard(box, o[0], o[1], o[2]);
				EntityStage.Scan scan = entities ? edits().scan(s, world, region) : null;
				edits().read(s, world, region, "copy", (x, y, z, st, tile) -> {
					boolean in = mc.test(x, y, z, st, near, seed);
					clip.put(box, x, y, z, in ? st : air, in ? tile : null);
				}, scan, () -> {
					// Entities are stored relative to the same origin as the blocks, so they move
					// with them on paste.
					if (scan != null) clip.entities(Edits.relative(scan.result(), o[0], o[1], o[2]));
					Runnable fin = () -> {
						// The new clipboard replaces the session's old one only here, after all
						// blocks, entities and biomes have been read.
						ses.clipboard(clip, world.getName());
						s.sendMessage(msg().get("copied", "size", box.size(), "blocks", Edits.fmt(region.volume())));
						if (scan != null) s.sendMessage(msg().get("copied-entities",
								"count", Edits.fmt(clip.entities().size())));
						if (biomes) s.sendMessage(msg().get("copied-biomes",
								"count", Edits.fmt(clip.biomeNames().size())));
					};
					if (!biomes) {
						fin.run();
						return;
					}
					// Biomes are read in a further stage after the blocks. The PaperBiomes handle
					// is closed before the result is reported.
					PaperBiomes bw = new PaperBiomes(plugin, world);
					edits().readStage(s, world, new EmptySource(box), "copy",
							Edits.readBiomes(bw, region, clip), () -> { bw.close(); fin.run(); });
				});
				return;
			}

			// A cut replaces the selection with air through RegionSource. When there is a mask,
			// only matching blocks are replaced.
			Pattern.Compiled airP = Pattern.of("minecraft:air").compile(blocks.table());
			// This one-slot array holds the clipboard, which is created later inside the Op's sink
			// factory. The biome and entity stages read made[0] when they run, not when their
			// lambdas are made.
			Clipboard[] made = new Clipboard[1];
			Edits.Op op = new Edits.Op("cut",
					detail + (entities ? (detail.isEmpty() ? "" : ", ") + "with entities" : ""),
					world, box, region.volume(),
					() -> new RegionSource(region, Shape.FILL, mc, airP, seed, near),
					List.of(), () -> {
				// Each time the sink factory runs, it creates the clipboard and stores it on the
				// session. The consumer it returns copies each passing block into the clipboard,
				// or air when a masked block does not match.
				Clipboard clip = new Clipboard(box, o[0], o[1], o[2]);
				made[0] = clip;
				ses.clipboard(clip, world.getName());
				return (x, y, z, st, tile) -> {
					boolean in = mc == null || mc.test(x, y, z, st, near, seed);
					clip.put(box, x, y, z, in ? st : air, in ? tile : null);
				};
			});
			if (biomes) op = op.with(new Edits.BiomeWork(
					(bw, sink) -> Edits.readBiomes(bw, region, made[0]), ""));
			// The entity work first scans the selection, with every entity accepted. Its action
			// then stores the found entities in the clipboard relative to the origin, and the note
			// is shown to the sender.
			if (entities) op = op.with(new Edits.EntityWork(
					(w, sink, max, b) -> new EntityStage.Scan(w, region, e -> true, true, max, sink),
					(w, sink, max, b) -> EntityStage.action(() -> made[0]
							.entities(Edits.relative(((EntityStage.Scan) b).result(), o[0], o[1], o[2]))),
					0, java.util.Set.of(), msg().text("note-entities-cut")));
			edits().request(s, op, args.flags.contains("preview"));
		};

		// The neighbour snapshot is read before either path runs, as in region().
		if (mask != null && mask.needsNeighbors()) {
			readAround(s, world, box, cut ? "cut" : "copy", snap -> go.accept(snap::get));
		} else {
			go.accept(null);
		}
	}

	/** Where the clipboard's offset is measured from: the copying player, or
	 *  for a console the selection's first corner, or else the box's minimum
	 *  corner. */
	private int[] origin(CommandSender s, Box box) {
		// A player's own block position is the origin. A console uses its first corner if one is
		// set, else the box's minimum corner; paste passes a null box only for players.
		if (s instanceof Player p) {
			Location l = p.getLocation();
			return new int[] {l.getBlockX(), l.getBlockY(), l.getBlockZ()};
		}
		int[] p1 = edits().session(Edits.owner(s)).corner1();
		return p1 != null ? p1 : new int[] {box.minX(), box.minY(), box.minZ()};
	}

	private void paste(CommandSender s, String[] a) {
		Args args = Args.parse(a, 1, Set.of("preview", "air", "origin", "select",
				"only-select", "no-entities", "remove-entities", "biomes"));
		if (args.problem != null) {
			s.sendMessage(msg().get("error", "message", args.problem));
			return;
		}
		Session ses = edits().session(Edits.owner(s));
		Clipboard clip = ses.clipboard();
		if (clip == null) {
			s.sendMessage(msg().get("no-clipboard"));
			return;
		}

		int[] o;
		World world;
		// --origin pastes back at the copy's recorded source and world. It is refused if either
		// was not recorded or the world is no longer loaded.
		if (args.flags.contains("origin")) {
			o = clip.source();
			world = ses.clipboardWorld() == null ? null : Bukkit.getWorld(ses.clipboardWorld());
			if (o == null || world == null) {
				s.sendMessage(msg().get("paste-no-origin"));
				return;
			}
		} else if (s instanceof Player p) {
			world = p.getWorld();
			o = origin(s, null);
		} else if (ses.corner1() != null && ses.world() != null) {
			world = Bukkit.getWorld(ses.world());
			if (world == null) {
				s.sendMessage(msg().get("unknown-world", "world", ses.world()));
				return;
			}
			o = ses.corner1();
		} else {
			s.sendMessage(msg().get("no-selection"));
			return;
		}

		// The clipboard's box placed so that its origin lands on the anchor.
		Box target = clip.target(o[0], o[1], o[2]);
		// A paste is refused only when the target lies wholly outside the build height. A partial
		// overlap still goes ahead.
		if (target.clampY(world.getMinHeight(), world.getMaxHeight() - 1) == null) {
			s.sendMessage(msg().get("sel-outside"));
			return;
		}

		// --only-select moves the selection onto where the paste would land and changes no blocks.
		if (args.flags.contains("only-select")) {
			ses.selectBox(world.getName(), target);
			s.sendMessage(msg().get("sel-changed", "size", target.size(), "blocks", Edits.fmt(target.volume())));
			return;
		}

		// --air also pastes the clipboard's air, entities are pasted unless --no-entities is
		// given, and --remove-entities is passed on as given.
		Edits.Op op = PasteOp.of(plugin, world, clip, o, target,
				args.flags.contains("air"),
				!args.flags.contains("no-entities"),
				args.flags.contains("remove-entities"));
		if (args.flags.contains("select")) {
			// The selection change is attached to the Op through then, instead of being applied
			// here.
			op = op.then(() -> ses.selectBox(world.getName(), target));
		}
		if (args.flags.contains("biomes")) {
			// This check runs before the request, so a paste with --biomes but no stored biomes
			// queues nothing.
			if (!clip.hasBiomes()) {
				s.sendMessage(msg().get("paste-no-biomes"));
				return;
			}
			// Each biome cell of the target takes the clipboard's biome at the
			// cell's centre.
			long[] cells = Cells.of(target);
			op = op.with(new Edits.BiomeWork(
					(bw, sink) -> BiomeStage.apply(bw, cells, (i, x, y, z, c) -> {
						// Cells.center gives a cell's middle inside the target. biomeFor then
						// takes that point together with the paste anchor to pick the clipboard
						// biome.
						int[] m = Cells.center(x, y, z, target);
						return clip.biomeFor(m[0], m[1], m[2], o[0], o[1], o[2]);
					}, sink),
					msg().text("note-biomes")));
		}
		edits().request(s, op, args.flags.contains("preview"));
	}

	private void rotate(CommandSender s, String[] a) {
		Clipboard clip = edits().session(Edits.owner(s)).clipboard();
		if (clip == null) {
			s.sendMessage(msg().get("no-clipboard"));
			return;
		}
		int deg;
		try {
			// No angle means 90 degrees.
			deg = a.length >= 2 ? Integer.parseInt(a[1]) : 90;
		} catch (NumberFormatException e) {
			throw new Usage();
		}
		// Any multiple of 90 passes, including 0, negatives and values past a full turn such as
		// -90 or 450, because Java's % keeps the sign and gives 0 for these.
		if (deg % 90 != 0) {
			s.sendMessage(msg().get("rotate-90"));
			return;
		}
		// The new transform is built from the clipboard's current one. The blocks themselves are
		// not rewritten here.
		clip.transform(clip.transform().rotate(deg));
		s.sendMessage(msg().get("rotated", "degrees", String.valueOf(deg), "size", clip.size()));
	}

	private void flip(CommandSender s, String[] a) {
		Clipboard clip = edits().session(Edits.owner(s)).clipboard();
		if (clip == null) {
			s.sendMessage(msg().get("no-clipboard"));
			return;
		}
		Direction d;
		if (a.length >= 2) {
			d = Direction.parse(a[1]);
			if (d == null) {
				s.sendMessage(msg().get("unknown-direction", "input", a[1],
						"hint", hintText(Issues.closest(a[1], Direction.NAMES))));
				return;
			}
		} else if (s instanceof Player p) {
			d = Direction.facing(p.getLocation().getYaw(), p.getLocation().getPitch());
		} else throw new Usage();
		// The flip axis is the direction's non-zero component: x if dx is not zero, else y if dy
		// is not zero, else z.
		char axis = d.dx != 0 ? 'x' : d.dy != 0 ? 'y' : 'z';
		clip.transform(clip.transform().flip(axis));
		s.sendMessage(msg().get("flipped", "direction", d.id()));
	}

	// --- undo/redo ---------------------------------------------------------

	private void undo(CommandSender s, String[] a, boolean redo) {
		// --player takes a value naming whose history to undo or redo.
		Args args = Args.parse(a, 1, Set.of("player"));
		if (args.problem != null) {
			s.sendMessage(msg().get("error", "message", args.problem));
			return;
		}
		int n = 1;
		if (!args.positional.isEmpty()) {
			try {
				n = Integer.parseInt(args.positional.get(0));
			} catch (NumberFormatException e) {
				throw new Usage();
			}
			// The step count must be 1 to 50; it defaults to 1.
			if (n < 1 || n > 50) throw new Usage();
		}

		UUID target = Edits.owner(s);
		String name = s.getName();
		if (args.values.containsKey("player")) {
			String who = args.values.get("player");
			// Naming yourself, in any letter case, needs no moderate permission and falls back to
			// your own history.
			if (!who.equalsIgnoreCase(s.getName())) {
				if (!s.hasPermission(MODERATE)) {
					s.sendMessage(msg().get("no-permission"));
					return;
				}
				// Other players are found by name in the history store, and the hint draws on the
				// names recorded there.
				Optional<UUID> found = edits().history().ownerByName(who);
				if (found.isEmpty()) {
					s.sendMessage(msg().get("no-history", "player", who,
							"hint", hintText(Issues.closest(who, edits().history().names()))));
					return;
				}
				target = found.get();
				name = who;
			}
		}
		edits().undo(s, target, name, n, redo);
	}

	private void history(CommandSender s, String[] a) {
		UUID target = Edits.owner(s);
		String name = s.getName();
		// The optional argument is a player name, handled like undo's --player: yourself freely,
		// others only with MODERATE.
		if (a.length >= 2 && !a[1].equalsIgnoreCase(s.getName())) {
			if (!s.hasPermission(MODERATE)) {
				s.sendMessage(msg().get("no-permission"));
				return;
			}
			Optional<UUID> found = edits().history().ownerByName(a[1]);
			if (found.isEmpty()) {
				s.sendMessage(msg().get("no-history", "player", a[1],
						"hint", hintText(Issues.closest(a[1], edits().history().names()))));
				return;
			}
			target = found.get();
			name = a[1];
		}

		List<dev.leo.worldcraft.history.HistoryStore.Entry> list = edits().history().list(target);
		if (list.isEmpty()) {
			s.sendMessage(msg().get("history-empty", "player", name));
			return;
		}

		s.sendMessage(msg().get("history-header", "player", name, "count", String.valueOf(list.size())));
		// A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, unshared.
		// It formats in the JVM's default time zone.
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("MMM d HH:mm", Locale.ROOT);
		// At most the first ten entries are shown, in the order the store returns them, while the
		// header gives the full count.
		for (dev.leo.worldcraft.history.HistoryStore.Entry e : list.subList(0, Math.min(10, list.size()))) {
			s.sendMessage(msg().get("history-line", "id", String.valueOf(e.id()), "kind", e.kind(),
					"detail", e.detail(), "changed", Edits.fmt(e.changed()), "world", e.world(),
					"when", f.format(new java.util.Date(e.time())), "state", e.state().name().toLowerCase(Locale.ROOT)));
		}
	}

	// --- jobs --------------------------------------------------------------

	private void jobs(CommandSender s, String[] a) {
		// With MODERATE a sender sees every job and may cancel any. Without it they see only their
		// own and cannot cancel.
		boolean all = s.hasPermission(MODERATE);

		if (a.length >= 3 && a[1].equalsIgnoreCase("cancel")) {
			if (!all) {
				s.sendMessage(msg().get("no-permission"));
				return;
			}
			try {
				// A leading "#" is accepted, so "#12" and "12" both mean job 12. A non-number is
				// wrong usage.
				int id = Integer.parseInt(a[2].replace("#", ""));
				s.sendMessage(msg().get(edits().cancelJob(id) ? "job-cancelled" : "no-such-job",
						"id", String.valueOf(id)));
			} catch (NumberFormatException e) {
				throw new Usage();
			}
			return;
		}

		List<EditJob> list = new ArrayList<>();
		for (EditJob j : edits().jobs()) {
			if (!all && !j.owner().equals(Edits.owner(s))) continue;
			list.add(j);
		}

		Scheduler sch = edits().scheduler();
		// Tick times arrive in nanoseconds and are shown in milliseconds to one decimal, so
		// 2500000 ns prints as 2.5.
		s.sendMessage(msg().get("jobs-header",
				"count", String.valueOf(list.size()),
				"last", String.format(Locale.ROOT, "%.1f", sch.lastTickNanos() / 1e6),
				"max", String.format(Locale.ROOT, "%.1f", sch.maxTickNanos() / 1e6),
				"budget", String.valueOf(plugin.config().settings().maxMsPerTick())));

		EditJob last = edits().lastFinished();
		if (last != null) {
			s.sendMessage(msg().get("jobs-last", "kind", last.label(),
					"changed", Edits.fmt(last.changed()),
					"longest", String.format(Locale.ROOT, "%.1f", last.maxStepNanos() / 1e6),
					"budget", String.valueOf(plugin.config().settings().maxMsPerTick())));
		}

		for (EditJob j : list) {
			Player p = Bukkit.getPlayer(j.owner());
			String owner = p != null ? p.getName()
					: j.owner().equals(Edits.CONSOLE) ? "Console" : j.owner().toString().substring(0, 8);
			s.sendMessage(msg().get("jobs-line", "id", String.valueOf(j.id()), "kind", j.label(),
					"owner", owner, "percent", String.valueOf((int) (j.progress() * 100)),
					"state", j.state().name().toLowerCase(Locale.ROOT)));
		}
	}

	private void limits(CommandSender s) {
		Limits.Resolved l = edits().limits(s);
		s.sendMessage(msg().get("limits", "groups", String.join(", ", l.groups()),
				"max", Edits.fmt(l.maxBlocks()), "jobs", String.valueOf(l.maxJobs()),
				"worlds", String.join(", ", l.worlds()),
				"blocked", l.blocked().isEmpty() || l.blocked().contains(null) ? "none"
						: l.blocked().size() == 1 ? l.blocked().get(0).text()
						: "what all of these block: " + l.blocked().stream().map(Mask::text)
								.reduce((x, y) -> x + " | " + y).orElse("")));
		s.sendMessage(msg().get("limits-entities", "max", Edits.fmt(l.maxEntities()),
				"blocked", l.blockedEntities().isEmpty() ? "none"
						: String.join(", ", l.blockedEntities().stream()
								.map(t -> t.replace("minecraft:", "")).sorted().toList())));
	}

	// --- config ------------------------------------------------------------

	private void reload(CommandSender s) {
		// Reloading returns the new configuration, and its error and warning counts are reported
		// from that object.
		LoadedConfig c = plugin.reload();
		s.sendMessage(msg().get("reloaded",
				"errors", String.valueOf(c.issues().errors()),
				"warnings", String.valueOf(c.issues().warnings())));
	}

	private void validate(CommandSender s) {
		// Lists the issues recorded when the current configuration was loaded; nothing is
		// reloaded.
		List<Issues.Issue> issues = plugin.config().issues().all();
		if (issues.isEmpty()) {
			s.sendMessage(msg().get("validate-ok"));
			return;
		}
		for (Issues.Issue i : issues) {
			s.sendMessage(msg().get(
					i.level() == Issues.Level.ERROR ? "validate-error" : "validate-warning",
					"issue", i.toString()));
		}
	}

	// --- terrain, brush, schematics ---------------------------------------

	/** Splits positional tokens into {@code key=value} options and the rest.
	 *  The terrain and brush commands read the same syntax, so the split is
	 *  shared. */
	public static Map<String, String> keyValues(List<String> positional, List<String> words) {
		Map<String, String> kv = new LinkedHashMap<>();
		for (String p : positional) {
			int eq = p.indexOf('=');
			// The '=' must come after at least one character, so "=x" stays a word. The key is
			// lowercased but the value is kept as typed. A repeated key keeps its first position
			// but takes the last value; for example "radius=5 stone" gives {radius=5} and the word
			// "stone".
			if (eq > 0) {
				kv.put(p.substring(0, eq).toLowerCase(Locale.ROOT), p.substring(eq + 1));
			} else {
				// Non-option tokens are added to the caller's list in their original order.
				words.add(p);
			}
		}
		return kv;
	}

	private void generate(CommandSender s, String[] a, Options.Tool tool) {
		// --now is the only flag and is passed to the terrain generator unchanged.
		Args args = Args.parse(a, 1, Set.of("now"));
		if (args.problem != null) {
			s.sendMessage(msg().get("error", "message", args.problem));
			return;
		}
		List<String> words = new ArrayList<>();
		Map<String, String> kv = keyValues(args.positional, words);

		TerrainSettings cfg = plugin.config().terrain();
		try {
			Options.Resolved o = Options.resolve(tool, words, kv, cfg,
					cfg.maxRadius(), ThreadLocalRandom.current().nextLong(1, 1L << 40));
			if (tool == Options.Tool.MOUNTAIN) {
				plugin.terrain().mountain(s, o, args.flags.contains("now"));
			} else {
				plugin.terrain().island(s, o, args.flags.contains("now"));
			}
		} catch (IllegalArgumentException e) {
			// Bad options from Options.resolve, and IllegalArgumentExceptions from the generators,
			// both end as an error message.
			s.sendMessage(msg().get("error", "message", e.getMessage()));
		}
	}

	/**
	 * The only option keys brush accepts. Any other key= is rejected with a hint before anything
	 * else is read.
	 */
	private static final List<String> BRUSH_KEYS =
			List.of("mode", "radius", "strength", "style", "mask", "pattern");

	private static final List<String> RADII = List.of("3", "5", "10", "20");

	private void brush(CommandSender s, String[] a) {
		Player p = player(s);
		if (p == null) return;

		// The tool parser gets the first chance at the arguments.
		if (tool.brush(p, a)) return;

		BrushTool brushTool = plugin.brush();
		ItemStack held = p.getInventory().getItemInMainHand();

		// A held item bound to another tool is unbound and becomes a brush.
		boolean convert = plugin.tools().spec(held) != null;
		if (convert) plugin.tools().unbind(held);
		// current is null when the held item is neither a brush nor another tool. Defaults are
		// then used and a new brush item is given instead of rewriting the held one.
		BrushSettings current = convert ? BrushSettings.DEFAULT : brushTool.settings(held);
		BrushSettings base = current != null ? current : BrushSettings.DEFAULT;

		List<String> words = new ArrayList<>();
		Map<String, String> kv = keyValues(List.of(a).subList(1, a.length), words);

		try {
			BrushSettings b = brushSettings(base, words, kv,
					plugin.config().terrain().brushMaxRadius(),
					plugin.config().terrain().styles().keySet());
			// The pattern and mask are parsed only to reject bad text now, before it is written to
			// the item.
			if (b.pattern() != null) plugin.config().parser().pattern(b.pattern());
			if (b.mask() != null) plugin.config().parser().mask(b.mask());

			if (current != null) {
				brushTool.write(held, b);
				if (convert) s.sendMessage(msg().get("brush-given", "brush", b.describe()));
				else s.sendMessage(msg().get("brush-updated", "brush", b.describe()));
			} else {
				p.getInventory().addItem(brushTool.create(b));
				s.sendMessage(msg().get("brush-given", "brush", b.describe()));
			}
		} catch (IllegalArgumentException | ParseException e) {
			s.sendMessage(msg().get("error", "message", e.getMessage()));
		}
	}

	/**
	 * The brush argument grammar: applies the given words and options to
	 * {@code base}. Needs no player or world.
	 */
	public static BrushSettings brushSettings(BrushSettings base, List<String> words,
			Map<String, String> kv, int maxRadius, Collection<String> styles) {
		// Any option not in BRUSH_KEYS stops the parse. Anything not given falls back to base's
		// value, so an update changes only what is named.
		for (String k : kv.keySet()) {
			if (!BRUSH_KEYS.contains(k)) {
				throw new IllegalArgumentException(
						"Unknown option '" + k + "='" + Issues.hint(k, BRUSH_KEYS));
			}
		}

		BrushSettings.Mode mode = base.mode();
		int radius = base.radius();
		double strength = base.strength();
		String style = base.style();
		String pattern = base.pattern();
		String mask = base.mask();

		List<String> rest = new ArrayList<>(words);
		int i = 0;
		boolean modeGiven = false;

		// A mode is recognised by name, as the first word.
		String m = kv.containsKey("mode") ? kv.get("mode")
				: (!rest.isEmpty() && !isNumber(rest.get(0))
				&& BrushSettings.Mode.parse(rest.get(0)) != null)
						? rest.get(i++) : null;
		// A single word close to a mode name is taken as a misspelled mode;
		// words containing `_` stay block names.
		if (m == null && kv.isEmpty() && rest.size() == 1
				&& !isNumber(rest.get(0)) && !rest.get(0).contains("_")
				&& Issues.closest(rest.get(0), BrushSettings.Mode.ids()) != null) {
			// The word is kept as the mode even though it does not parse. Mode.parse below then
			// fails with a "did you mean" hint, instead of the word becoming a block.
			m = rest.get(i++);
		}
		if (m != null) {
			mode = BrushSettings.Mode.parse(m);
			if (mode == null) {
				throw new IllegalArgumentException("Unknown brush mode '" + m + "'"
						+ Issues.hint(m, BrushSettings.Mode.ids())
						+ ". Modes: " + String.join(", ", BrushSettings.Mode.ids()));
			}
			modeGiven = true;
		}

		// Without radius=, the next word is the radius only if it is all digits. For "paint 8 0.5
		// stone" it takes 8; "3.5" is not a radius and is tried as a strength instead.
		String r = kv.containsKey("radius") ? kv.get("radius")
				: (i < rest.size() && rest.get(i).matches("\\d+") ? rest.get(i++) : null);
		if (r != null) {
			try {
				radius = Integer.parseInt(r);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("'radius=" + r + "' needs a whole number");
			}
			if (radius < 1 || radius > maxRadius) {
				throw new IllegalArgumentException(
						"radius " + radius + " is out of range (1.." + maxRadius + ")");
			}
		}

		// A percentage followed by a block is a pattern weight, not a strength.
		boolean weight = i + 1 < rest.size() && rest.get(i).endsWith("%") && !isNumber(rest.get(i + 1));
		// "75%" becomes 0.75 and "0.5" stays 0.5. For "paint 8 50% stone", however, the weight
		// rule leaves "50%" for the block list, giving the pattern "50% stone".
		String st = kv.containsKey("strength") ? kv.get("strength")
				: (i < rest.size() && isNumber(rest.get(i)) && !weight ? rest.get(i++) : null);
		if (st != null) {
			try {
				strength = st.endsWith("%")
						? Double.parseDouble(st.substring(0, st.length() - 1)) / 100.0
						: Double.parseDouble(st);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(
						"'strength=" + st + "' needs a number from 0.1 to 1, or a percentage");
			}
			// Strength must end between 0.1 and 1, so "5%" or "2" is refused.
			if (!(strength >= 0.1 && strength <= 1)) {
				throw new IllegalArgumentException(
						"strength " + st + " is out of range (0.1..1, or 10%..100%)");
			}
		}

		// What remains is a block list, which only the paint mode takes.
		List<String> blocks = new ArrayList<>(rest.subList(i, rest.size()));
		// The pattern= option goes in front of any loose block words, and all of them are joined
		// with spaces.
		if (kv.containsKey("pattern")) blocks.add(0, kv.get("pattern"));
		if (!blocks.isEmpty()) {
			// Blocks without a named mode switch the brush to paint. Blocks with another named
			// mode are refused, and the message suggests the paint form.
			if (!modeGiven) mode = BrushSettings.Mode.PAINT;
			if (mode != BrushSettings.Mode.PAINT) {
				throw new IllegalArgumentException(
						"Only the paint mode takes blocks: /wc brush paint " + String.join(" ", blocks));
			}
			pattern = String.join(" ", blocks);
			style = null;
		}
		// style= is applied after the blocks and clears the pattern, so when both are given the
		// style wins.
		if (kv.containsKey("style")) {
			String sn = kv.get("style").toLowerCase(Locale.ROOT);
			if (!styles.contains(sn)) {
				throw new IllegalArgumentException("Unknown style '" + sn + "'"
						+ Issues.hint(sn, styles) + "; see /wc styles");
			}
			style = sn;
			pattern = null;
		}
		if (kv.containsKey("mask")) {
			// An empty mask or "*" removes the mask.
			mask = kv.get("mask").isBlank() || kv.get("mask").equals("*") ? null : kv.get("mask");
		}

		return new BrushSettings(mode, radius, strength, style, pattern, mask);
	}

	private static boolean isNumber(String s) {
		// Accepts "5", "0.5", "50%", "2.5%" and ".5", but not "-1", "5." or "1e3".
		return s.matches("\\d+(\\.\\d+)?%?") || s.matches("\\.\\d+");
	}

	private void schem(CommandSender s, String[] a) {
		String op = a.length < 2 ? "" : a[1].toLowerCase(Locale.ROOT);
		// --overwrite is accepted only for save and import. Positional words start after the
		// operation name.
		Args args = Args.parse(a, 2, op.equals("save") || op.equals("import")
				? Set.of("overwrite") : Set.of());
		if (args.problem != null) {
			s.sendMessage(msg().get("error", "message", args.problem));
			return;
		}
		Schematics sch = plugin.schematics();

		switch (op) {
			case "list" -> {
				int page = 1;
				String filter = null;
				for (String p : args.positional) {
					// A word of up to six digits is the page and any other word is the filter; if
					// several are given, the last of each kind wins.
					if (p.matches("\\d{1,6}")) page = Integer.parseInt(p);
					else filter = p;
				}
				sch.list(s, page, filter);
			}
			case "load", "save", "delete" -> {
				if (args.positional.size() != 1) {
					s.sendMessage(msg().get("usage", "usage",
							msg().raw("help.schem.usage")));
					return;
				}
				String name = args.positional.get(0);
				if (op.equals("load")) sch.load(s, name);
				else if (op.equals("save") && !s.hasPermission("worldcraft.schematic.save")) {
					s.sendMessage(msg().get("no-permission"));
				} else if (op.equals("save")) {
					sch.save(s, name, args.flags.contains("overwrite"));
				} else if (!s.hasPermission("worldcraft.schematic.delete")) {
					s.sendMessage(msg().get("no-permission"));
				} else sch.delete(s, name);
			}
			case "import" -> {
				if (!args.positional.isEmpty()) {
					s.sendMessage(msg().get("usage", "usage", msg().raw("help.schem.usage")));
					return;
				}
				boolean overwrite = args.flags.contains("overwrite");
				// Import needs the save permission, and with --overwrite the delete permission as
				// well.
				if (!s.hasPermission("worldcraft.schematic.save")
						|| (overwrite && !s.hasPermission("worldcraft.schematic.delete"))) {
					s.sendMessage(msg().get("no-permission"));
					return;
				}
				sch.importAll(s, overwrite);
			}
			// With no operation the plain usage is sent. An unknown operation is named, with a
			// hint from the five known operations.
			default -> s.sendMessage(msg().get(op.isEmpty() ? "usage" : "schem-unknown",
					"usage", msg().raw("help.schem.usage"), "input", op,
					"hint", hintText(Issues.closest(op, List.of("list", "load", "save", "delete", "import")))));
		}
	}

	private void styles(CommandSender s) {
		Map<String, Style> styles = plugin.config().terrain().styles();
		s.sendMessage(msg().get("styles-header", "count", String.valueOf(styles.size())));
		// Styles are listed in the order the configuration map gives them.
		for (Style st : styles.values()) {
			s.sendMessage(msg().get("styles-line",
					"name", st.name(), "description", st.description()));
		}
	}

	// --- tab completion ----------------------------------------------------

	/** Suggestions for {@code mountain} and {@code island}: the sizes and
	 *  styles, then every key they accept, ending in {@code =} so the cursor
	 *  lands ready for the value. {@code style=} lists the defined styles. */
	private List<String> terrainSuggestions(Options.Tool tool, String last) {
		Set<String> styles = plugin.config().terrain().styles().keySet();
		List<String> out = new ArrayList<>();
		// After "style=" only full style= entries are offered, filtered by what has been typed.
		if (last.toLowerCase(Locale.ROOT).startsWith("style=")) {
			for (String st : styles) out.add("style=" + st);
			return filter(out, last);
		}
		out.addAll(Options.SIZES);
		out.addAll(styles);
		for (String k : Options.names(tool)) out.add(k + "=");
		return filter(out, last);
	}

	/** Suggestions for the tool commands: the kinds before one is named, then
	 *  that kind's own options. */
	private List<String> toolSuggestions(String[] a, String last, boolean brush) {
		// Before a kind is named, list the kinds.
		if (a.length == 2) {
			// The second word is still the kind being typed. Brushes also offer the terrain modes,
			// since brushSettings accepts those there.
			List<String> out = new ArrayList<>(ToolKind.ids(brush));
			out.add("none");
			if (brush) out.addAll(BrushSettings.Mode.ids());
			return filter(out, last);
		}

		ToolKind kind = ToolKind.parse(a[1], brush);
		// An unknown kind gets no suggestions beyond this point.
		if (kind == null) return List.of();

		// A `mask=` value completes as a mask, keeping what precedes it.
		if (last.toLowerCase(Locale.ROOT).startsWith("mask=")) {
			List<String> out = new ArrayList<>();
			for (String b : blockSuggestions(last.substring(5), true)) {
				// The typed "mask=" prefix is kept exactly as written, in its original case, in
				// front of each mask suggestion.
				out.add(last.substring(0, 5) + b);
			}
			return out;
		}

		if (last.startsWith("-")) {
			return filter(ToolCommands.optionWords(kind), last);
		}

		// `set` reads its shape first.
		if (kind == ToolKind.SET && a.length == 3) {
			return filter(ToolParser.SET_SHAPES, last);
		}

		// A leading digit gets sizes; otherwise kinds that take blocks get
		// block names, and kinds that take none get sizes.
		boolean number = !last.isEmpty() && Character.isDigit(last.charAt(0));
		// Kinds listed here take block arguments. Every other kind gets radius sizes unless a
		// number is being typed.
		boolean blocks = switch (kind) {
			case SPHERE, CYL, SET, SPLATTER, SCATTER,
					ROCK, REPL, FLOODFILL, LRBUILD -> true;
			default -> false;
		};

		List<String> out = new ArrayList<>();
		if (number || !blocks) out.addAll(filter(RADII, last));
		if (blocks && !number) out.addAll(blockSuggestions(last, false));
		if (!number) out.addAll(filter(ToolCommands.optionWords(kind), last));
		return out;
	}

	/** Completion for {@code brush}. A brush of a tool kind completes like
	 *  any other tool, through {@link #toolSuggestions}. */
	private List<String> brushSuggestions(String[] a, String last) {
		// The first word of a brush is either a tool kind or a terrain mode. Tool kinds, and the
		// first word itself, go to toolSuggestions; for a mode, the third word suggests radii and
		// the fourth strengths.
		if (a.length != 2 && ToolKind.parse(a[1], true) == null) {
			String l = last.toLowerCase(Locale.ROOT);
			List<String> out = new ArrayList<>();
			if (l.startsWith("style=")) {
				for (String st : plugin.config().terrain().styles().keySet()) {
					out.add("style=" + st);
				}
				return filter(out, last);
			}
			if (l.startsWith("mask=")) {
				for (String b : blockSuggestions(last.substring(5), true)) {
					out.add(last.substring(0, 5) + b);
				}
				return out;
			}
			if (a.length == 2) return filter(BrushSettings.Mode.ids(), last);
			if (a.length == 3) return filter(List.of("3", "5", "8", "12"), last);
			if (a.length == 4) return filter(List.of("0.3", "0.5", "1"), last);

			// Past the numbers: the options, and blocks for `paint`.
			out.addAll(List.of("style=", "mask="));
			// Only the paint mode takes blocks, so only it is offered block names here.
			if (a[1].equalsIgnoreCase("paint")) out.addAll(blockSuggestions(last, false));
			return filter(out, last);
		}
		return toolSuggestions(a, last, true);
	}

	@Override
	public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] a) {
		// The first word completes from the subcommands the sender may use.
		if (a.length <= 1) {
			return filter(visible(s), a.length == 0 ? "" : a[0]);
		}
		String sub = a[0].toLowerCase(Locale.ROOT);
		// An unknown or forbidden subcommand gets no argument suggestions, so completion reveals
		// nothing the command would refuse.
		if (SUBS.get(sub) == null || !s.hasPermission(SUBS.get(sub))) return List.of();
		String last = a[a.length - 1];

		if (last.startsWith("--")) {
			// Flags are offered only once the word starts with "--". Both Set.of and HashSet give
			// no fixed order, so flag suggestions come in no particular order.
			Set<String> opts = switch (sub) {
				case "set", "replace", "walls", "faces" -> Set.of("--preview");
				case "cut" -> Set.of("--preview", "--mask", "--entities", "--biomes");
				case "copy" -> Set.of("--mask", "--entities", "--biomes");
				case "paste" -> Set.of("--preview", "--air", "--origin", "--select",
						"--only-select", "--no-entities", "--remove-entities", "--biomes");
				case "chunk" -> Set.of("--expand", "--chunk-coords");
				case "outset", "inset" -> Set.of("--horizontal", "--vertical");
				case "distr" -> Set.of("--states", "--clipboard");
				case "undo", "redo" -> Set.of("--player");
				case "pos1", "pos2" -> Set.of("--world");
				case "mountain", "island", "floating_island" -> Set.of("--now");
				case "biomeinfo" -> Set.of("--target", "--here");
				case "setbiome" -> Set.of("--here");
				case "forest", "forestgen", "flora", "pumpkins" -> Set.of("--preview");
				case "structure" -> Set.of("--palette");
				case "caves", "ore", "ores", "image", "img" -> {
					Set<String> f = new HashSet<>();
					for (String o : CreateCommands.flags(sub)) f.add("--" + o);
					yield f;
				}
				case "regen", "restore" -> {
					Set<String> f = new HashSet<>();
					for (String o : RestoreCommands.flags(sub)) f.add("--" + o);
					yield f;
				}
				case "generate", "gen", "generatebiome", "genbiome", "deform" -> {
					Set<String> f = new HashSet<>();
					for (String o : FormulaCommands.flags(sub)) f.add("--" + o);
					yield f;
				}
				case "brush", "tool" -> {
					ToolKind k = a.length > 2 ? ToolKind.parse(a[1], sub.equals("brush")) : null;
					Set<String> f = new HashSet<>();
					if (k != null) for (String o : ToolParser.flags(k)) f.add("--" + o);
					yield f;
				}
				// --overwrite is suggested only after save or import, and only to senders with the
				// delete permission.
				case "schem", "schematic" -> a.length > 1
						&& (a[1].equalsIgnoreCase("save") || a[1].equalsIgnoreCase("import"))
						&& s.hasPermission("worldcraft.schematic.delete") ? Set.of("--overwrite") : Set.of();
				default -> {
					Set<String> f = new HashSet<>();
					// Build flags are offered only for names that no other helper group owns,
					// which matches the dispatch order in onCommand.
					if (!NavigationCommands.SUBS.contains(sub) && !SelectionCommands.SUBS.contains(sub)
							&& !NatureCommands.SUBS.contains(sub) && !FormulaCommands.handles(sub)
							&& !CreateCommands.handles(sub) && !RestoreCommands.handles(sub)) {
						for (String o : BuildCommands.flags(sub)) f.add("--" + o);
					}
					yield f;
				}
			};
			return filter(new ArrayList<>(opts), last);
		}

		return switch (sub) {
			case "help" -> a.length == 2 ? filter(visible(s), last) : List.of();
			case "sel" -> a.length == 2 ? filter(SEL_WORDS, last) : List.of();
			case "expand", "contract", "shift" -> a.length == 2
					? filter(sub.equals("expand")
							? List.of("1", "5", "10", "vert") : List.of("1", "5", "10"), last)
					: a.length == 3 ? filter(Direction.NAMES, last) : List.of();
			case "flip" -> a.length == 2 ? filter(Direction.NAMES, last) : List.of();
			case "rotate" -> a.length == 2 ? filter(List.of("90", "180", "270", "-90"), last) : List.of();
			case "set", "walls", "faces" -> blockSuggestions(last, false);
			// Before a "with" word the text is a mask, after it a pattern. For "replace stone with
			// gr" the word "with" comes before the last one, so block names for a pattern are
			// suggested.
			case "replace" -> blockSuggestions(last, !hasWith(a));
			case "history" -> a.length == 2 && s.hasPermission(MODERATE)
					? filter(edits().history().names(), last) : List.of();
			case "jobs" -> a.length == 2 && s.hasPermission(MODERATE)
					? filter(List.of("cancel"), last) : List.of();
			case "mountain" -> terrainSuggestions(Options.Tool.MOUNTAIN, last);
			case "island", "floating_island" -> terrainSuggestions(Options.Tool.ISLAND, last);
			case "brush" -> brushSuggestions(a, last);
			case "tool" -> toolSuggestions(a, last, false);
			// Size suggestions follow only the superpickaxe modes other than single and off.
			case "superpickaxe", "sp" -> a.length == 2 ? filter(ToolCommands.SP_MODES, last)
					: a.length == 3 && !a[1].equalsIgnoreCase("single") && !a[1].equalsIgnoreCase("off")
							? filter(List.of("1", "2", "3", "5"), last) : List.of();
			case "schem", "schematic" -> schemSuggestions(s, a, last);
			case "count", "trim" -> blockSuggestions(last, true);
			case "copy", "cut" -> hasFlag(a, "--mask") ? blockSuggestions(last, true) : List.of();
			// At the first argument, "off" is offered before the mask suggestions.
			case "gmask" -> a.length == 2 ? merge(filter(List.of("off"), last), blockSuggestions(last, true))
					: blockSuggestions(last, true);
			case "outset", "inset" -> a.length == 2 ? filter(List.of("1", "5", "10"), last) : List.of();
			case "biomelist", "biomeinfo", "setbiome" -> nature.complete(sub, a, last);
			case "forest", "forestgen", "flora", "pumpkins", "structure" -> nature.complete(sub, a, last);
			case "generate", "gen", "generatebiome", "genbiome", "timeout" -> formulas.complete(sub, a, last);
			case "caves", "ore", "ores", "image", "img" -> create.complete(sub, a, last);
			case "regen", "snapshot", "snap", "restore" -> restore.complete(s, sub, a, last);
			default -> buildSuggestions(sub, a, last);
		};
	}

	/** Completion for the build commands. */
	private List<String> buildSuggestions(String sub, String[] a, String last) {
		// A word counts as a number when it is empty, starts with a digit, or starts with '-'. So
		// "sphere stone " with an empty last word suggests radii.
		boolean number = last.isEmpty() || Character.isDigit(last.charAt(0)) || last.startsWith("-");
		if (BuildCommands.SHAPES.contains(sub)) {
			return a.length > 2 && number ? filter(RADII, last) : blockSuggestions(last, false);
		}
		return switch (sub) {
			case "stack" -> a.length == 2 ? filter(List.of("1", "2", "5", "10"), last)
					: a.length == 3 ? filter(Direction.NAMES, last) : List.of();
			case "move" -> a.length == 2 ? filter(List.of("1", "5", "10"), last)
					: a.length == 3 ? filter(Direction.NAMES, last)
					: blockSuggestions(last, false);
			case "overlay", "center", "line" -> blockSuggestions(last, false);
			case "hollow" -> a.length == 2 ? filter(List.of("1", "2", "3"), last) : blockSuggestions(last, false);
			case "smooth" -> a.length == 2 ? filter(List.of("1", "2", "3", "5"), last) : List.of();
			case "fill" -> a.length > 2 && number ? filter(RADII, last) : blockSuggestions(last, false);
			case "removenear" -> a.length > 2 && number ? filter(RADII, last) : blockSuggestions(last, true);
			// replacenear reads a radius first, then a mask up to "with" and a pattern after it.
			case "replacenear" -> a.length == 2 ? filter(RADII, last) : blockSuggestions(last, !hasWith(a));
			case "removeabove", "removebelow" -> a.length <= 3 ? filter(List.of("1", "3", "5"), last) : List.of();
			case "drain", "fixwater", "fixlava", "extinguish", "snow", "thaw", "green", "butcher" ->
					a.length == 2 ? filter(RADII, last) : List.of();
			// The first argument is an entity word built from the known entity types, and the
			// second a radius.
			case "remove" -> a.length == 2 ? filter(RemoveType.words(edits().blocks().entityTypes()), last)
					: a.length == 3 ? filter(RADII, last) : List.of();
			case "ascend", "descend", "up", "ceil" -> a.length == 2 ? filter(List.of("1", "2", "5", "10"), last) : List.of();
			default -> List.of();
		};
	}

	/** Whether {@code flag} appears as a whole word before the last argument. */
	private static boolean hasFlag(String[] a, String flag) {
		// Skips the subcommand and the word being typed, so a flag still being written does not
		// count as present.
		for (int i = 1; i < a.length - 1; i++) {
			if (a[i].equalsIgnoreCase(flag)) return true;
		}
		return false;
	}

	private static List<String> merge(List<String> a, List<String> b) {
		List<String> out = new ArrayList<>(a);
		out.addAll(b);
		return out;
	}

	/** Completion for {@code schem}: the operations the sender may use, then
	 *  the schematic names. */
	private List<String> schemSuggestions(CommandSender s, String[] a, String last) {
		// The operations offered depend on the sender's save and delete permissions, matching the
		// checks in schem().
		if (a.length == 2) {
			List<String> ops = new ArrayList<>(List.of("list", "load"));
			if (s.hasPermission("worldcraft.schematic.save")) {
				ops.addAll(List.of("save", "import"));
			}
			if (s.hasPermission("worldcraft.schematic.delete")) ops.add("delete");
			return filter(ops, last);
		}
		if (a.length != 3) return List.of();
		// The third word completes schematic names for load, save and delete; save and delete also
		// require their permissions.
		return switch (a[1].toLowerCase(Locale.ROOT)) {
			case "load" -> filter(plugin.schematics().names(false), last);
			case "delete" -> s.hasPermission("worldcraft.schematic.delete")
					? filter(plugin.schematics().names(true), last) : List.of();
			case "save" -> s.hasPermission("worldcraft.schematic.save")
					? filter(plugin.schematics().names(true), last) : List.of();
			default -> List.of();
		};
	}

	private static boolean hasWith(String[] a) {
		// Like hasFlag, looks only at the words between the subcommand and the one being typed.
		for (int i = 1; i < a.length - 1; i++) if (a[i].equalsIgnoreCase("with")) return true;
		return false;
	}

	/** Block, tag, preset, and (for masks) keyword suggestions for the last
	 *  comma- or percent-separated term. */
	List<String> blockSuggestions(String last, boolean mask) {
		// Only the term after the last ',' or '%' is completed, and everything before it is kept
		// as head. For "stone,50%gra" the head is "stone,50%" and the part is "gra"; with no
		// separator the head is empty.
		int cut = Math.max(last.lastIndexOf(','), last.lastIndexOf('%'));
		String head = last.substring(0, cut + 1);
		String part = last.substring(cut + 1);
		// A leading '!' negates a mask term. It is kept in front of each suggestion and ignored
		// when matching.
		String neg = mask && part.startsWith("!") ? "!" : "";
		String q = part.substring(neg.length()).toLowerCase(Locale.ROOT);

		List<String> out = new ArrayList<>();
		// "$" completes preset names: mask presets for masks, pattern presets otherwise.
		if (q.startsWith("$")) {
			for (String p : (mask ? plugin.config().maskPresets() : plugin.config().patternPresets()).keySet()) {
				if (("$" + p).startsWith(q)) out.add(head + neg + "$" + p);
			}
			return out;
		}
		// For masks, "#" completes block tags without the namespace, capped at 60.
		if (mask && q.startsWith("#")) {
			for (String t : edits().blocks().tags()) {
				String n = "#" + t.replace("minecraft:", "");
				if (n.startsWith(q) && out.size() < 60) out.add(head + neg + n);
			}
			return out;
		}
		if (!mask && q.startsWith("#")) {
			for (String w : Parser.COLOR_WORDS) {
				// For patterns, "#" completes colour words. Every word except darken and lighten
				// is followed by "[", ready for its argument.
				String n = "#" + w + (w.equals("darken") || w.equals("lighten") ? "" : "[");
				if (n.startsWith(q)) out.add(head + n);
			}
			return out;
		}

		Set<String> seen = new HashSet<>();
		// Mask keywords are offered only once something has been typed, and they come before the
		// block names.
		if (mask && !q.isEmpty()) {
			for (String w : List.of("exposed", "surface", "solid", "above", "below")) {
				if (w.startsWith(q)) out.add(head + neg + w);
			}
		}
		for (String b : edits().blocks().blocks()) {
			String n = b.replace("minecraft:", "");
			// Block names lose their minecraft: namespace, and a name already seen is not added
			// twice. The 60-entry cap counts the keywords added above.
			if (n.startsWith(q) && seen.add(n) && out.size() < 60) out.add(head + neg + n);
		}
		// With nothing typed, the presets are added after the capped block list.
		if (q.isEmpty()) {
			for (String p : (mask ? plugin.config().maskPresets() : plugin.config().patternPresets()).keySet()) {
				out.add(head + "$" + p);
			}
		}
		return out;
	}

	static List<String> filter(List<String> options, String prefix) {
		String p = prefix.toLowerCase(Locale.ROOT);
		List<String> out = new ArrayList<>();
		// Matching is a case-insensitive prefix test, but the options keep their own case and
		// order.
		for (String o : options) if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
		return out;
	}
}
