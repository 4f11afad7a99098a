/*
 * Moves a player on the /wc navigation subcommands. run reads the player's block position, wraps
 * the world as a Spots.World and asks Spots for a target height or position. It then teleports
 * through go or teleport, or through hover for a spot that may be over air. go and the null checks
 * in run turn a missing result from Spots into a message keyed per subcommand. hover places one
 * glass block as an edit through Edits when the player cannot fly, and teleports only after that
 * edit has run.
 */
package dev.leo.worldcraft.command;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.edit.RegionSource;
import dev.leo.worldcraft.paper.Edits;
import dev.leo.worldcraft.paper.PaperBlocks;
import dev.leo.worldcraft.pattern.Pattern;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Direction;
import dev.leo.worldcraft.region.Shape;
import dev.leo.worldcraft.region.Spots;

import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/**
 * The position and movement commands of {@code /wc}.
 *
 * <p>The column search lives in {@link Spots}; this class reads the player's
 * position and, when needed, places one glass block to stand on.
 */
final class NavigationCommands {

    static final String PERM = "worldcraft.navigate";

    /** Subcommands this class serves. */
    static final List<String> SUBS = List.of("unstuck", "ascend", "descend", "ceil", "thru", "jumpto", "up");

    private final Worldcraft plugin;

    NavigationCommands(Worldcraft plugin) {
        this.plugin = plugin;
    }

    private Messages msg() {
        return plugin.messages();
    }

    /**
     * The world as {@link Spots} sees it: which blocks are passable, and the
     * height bounds.
     */
    private static Spots.World of(World w) {
        // Each call reads the live block, so Spots sees the world as it is while it searches.
        return new Spots.World() {
            @Override
            public boolean passable(int x, int y, int z) {
                return w.getBlockAt(x, y, z).isPassable();
            }

            @Override
            public int minY() {
                return w.getMinHeight();
            }

            @Override
            public int maxY() {
                // getMaxHeight is exclusive, so the top usable y is one below it.
                return w.getMaxHeight() - 1;
            }
        };
    }

    /** The argument at {@code i} as a number from 0 to 4096, or {@code def} when absent. */
    private static int number(String[] parts, int i, int def) {
        // An absent argument gives def. A value that is not a number, or is outside 0 to 4096, is
        // a usage error.
        if (parts.length <= i) {
            return def;
        }
        try {
            int n = Integer.parseInt(parts[i]);
            if (n < 0 || n > 4096) {
                throw new WorldcraftCommand.Usage();
            }
            return n;
        } catch (NumberFormatException e) {
            throw new WorldcraftCommand.Usage();
        }
    }

    /** {@code /wc <ascend|descend|unstuck|ceil|up|thru|jumpto>}. */
    void run(CommandSender sender, String sub, String[] parts) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg().get("players-only"));
            return;
        }
        World w = p.getWorld();
        Location l = p.getLocation();
        int x = l.getBlockX();
        int y = l.getBlockY();
        int z = l.getBlockZ();
        Spots.World sw = of(w);
        switch (sub) {
            case "ascend", "descend" -> {
                // At least 1, so "ascend 0" acts like "ascend 1"; the failure message depends on
                // the direction.
                int n = Math.max(1, number(parts, 1, 1));
                Integer to = sub.equals("ascend")
                        ? Spots.ascend(sw, x, y, z, n)
                        : Spots.descend(sw, x, y, z, n);
                go(p, x, to, z, sub.equals("ascend") ? "nav-no-floor-above" : "nav-no-floor-below");
            }
            case "unstuck" -> go(p, x, Spots.unstuck(sw, x, y, z), z, "nav-no-spot");
            case "ceil" -> {
                // The optional number, 0 by default, is passed to Spots.ceil; the result goes
                // through hover, since that spot may have air below.
                Integer to = Spots.ceil(sw, x, y, z, number(parts, 1, 0));
                if (to == null) {
                    p.sendMessage(msg().get("nav-no-ceiling"));
                    return;
                }
                hover(p, x, to, z, "ceil");
            }
            case "up" -> {
                // up needs an explicit number, unlike ascend and descend.
                if (parts.length < 2) {
                    throw new WorldcraftCommand.Usage();
                }
                Integer to = Spots.up(sw, x, y, z, number(parts, 1, 1));
                if (to == null) {
                    p.sendMessage(msg().get("nav-blocked"));
                    return;
                }
                hover(p, x, to, z, "up");
            }
            case "thru" -> {
                // The search follows the axis the player faces and stops after 32 blocks; the
                // result is teleported to directly, without glass.
                Direction d = Direction.facing(l.getYaw(), l.getPitch());
                int[] to = Spots.thru(sw, x, y, z, d.dx, d.dy, d.dz, 32);
                if (to == null) {
                    p.sendMessage(msg().get("nav-no-wall"));
                    return;
                }
                teleport(p, to[0], to[1], to[2]);
            }
            case "jumpto" -> {
                int reach = plugin.config().terrain().reach();
                // The ray ignores fluids and passable blocks, so it stops only on a solid block
                // within the configured reach; Spots.onTop then finds where to stand on that
                // column.
                RayTraceResult hit = w.rayTraceBlocks(p.getEyeLocation(),
                        p.getEyeLocation().getDirection(), reach, FluidCollisionMode.NEVER, true);
                if (hit == null || hit.getHitBlock() == null) {
                    p.sendMessage(msg().get("nav-no-target", "reach", String.valueOf(reach)));
                    return;
                }
                int hx = hit.getHitBlock().getX();
                int hz = hit.getHitBlock().getZ();
                go(p, hx, Spots.onTop(sw, hx, hit.getHitBlock().getY(), hz), hz, "nav-no-spot");
            }
            default -> throw new WorldcraftCommand.Usage();
        }
    }

    /** Teleports, or complains about nowhere to stand. */
    private void go(Player p, int x, Integer y, int z, String failKey) {
        if (y == null) {
            p.sendMessage(msg().get(failKey));
            return;
        }
        teleport(p, x, y, z);
    }

    /** Centers the player on the block and keeps the look direction. */
    private void teleport(Player p, int x, int y, int z) {
        Location l = p.getLocation();
        // Adding 0.5 centers the player on the block's x and z; the feet go to the block's y and
        // the view direction is kept.
        p.teleport(new Location(p.getWorld(), x + 0.5, y, z + 0.5, l.getYaw(), l.getPitch()));
        p.sendMessage(msg().get("nav-moved", "pos", x + " " + y + " " + z));
    }

    /**
     * Moves the player to a spot that may be over air.
     *
     * <p>A player allowed to fly is set flying and teleported. Anybody else
     * gets a glass block under the feet, placed as an undoable edit, and is
     * teleported once it is done.
     */
    private void hover(Player p, int x, int y, int z, String kind) {
        World w = p.getWorld();
        // A player who may fly is set flying, so no block is needed and the player does not fall.
        if (p.getAllowFlight()) {
            p.setFlying(true);
            teleport(p, x, y, z);
            return;
        }
        Box glass = new Box(x, y - 1, z, x, y - 1, z);
        // When the block below is already solid, the player is teleported at once and nothing is
        // placed.
        if (!w.getBlockAt(x, y - 1, z).isPassable()) {
            teleport(p, x, y, z);
            return;
        }
        PaperBlocks blocks = plugin.edits().blocks();
        int state = blocks.id(Material.GLASS.createBlockData());
        Pattern.Compiled pc = Pattern.of("minecraft:glass").compile(blocks.table());
        // A one-block FILL of glass sent as an edit request; the teleport runs in the op's then
        // callback, after the glass has been placed.
        plugin.edits().request(p,
                new Edits.Op(kind, "glass under your feet", w, glass, 1,
                        () -> new RegionSource(glass, Shape.FILL, null, pc, 0), List.of(state), null)
                        .then(() -> {
                            // The player may have left before the edit finished.
                            if (p.isOnline()) {
                                teleport(p, x, y, z);
                            }
                        }),
                false);
    }
}
