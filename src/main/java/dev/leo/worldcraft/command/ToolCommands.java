/*
 * Handles the brush, tool and super pickaxe commands for a player. Arguments are split by Tokens
 * and turned into a ToolSpec by ToolParser. check then parses every pattern and mask in the spec
 * so errors appear at once. The spec is then bound to the held item, or written over the spec
 * already on a held brush. The player gets a message for every outcome, and parse errors come back
 * as an error message instead of an exception. Super pickaxe state is kept per player by Tools,
 * keyed by UUID, and read and replaced as a whole value.
 */
package dev.leo.worldcraft.command;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.config.Issues;
import dev.leo.worldcraft.config.Messages;
import dev.leo.worldcraft.paper.ToolActions;
import dev.leo.worldcraft.paper.Tools;
import dev.leo.worldcraft.pattern.ParseException;
import dev.leo.worldcraft.pattern.Parser;
import dev.leo.worldcraft.terrain.BrushSettings;
import dev.leo.worldcraft.tool.ToolKind;
import dev.leo.worldcraft.tool.ToolParser;
import dev.leo.worldcraft.tool.ToolSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The commands that bind and change tools. */
final class ToolCommands {

    /** The modes the super pickaxe takes. */
    static final List<String> SP_MODES = List.of("single", "area", "recursive", "off");

    /**
     * Gives access to messages, tools, config and edits; the class keeps no other state, so every
     * call reads the current config.
     */
    private final Worldcraft plugin;

    ToolCommands(Worldcraft plugin) {
        this.plugin = plugin;
    }

    private Messages msg() {
        return plugin.messages();
    }

    private Tools tools() {
        return plugin.tools();
    }

    /**
     * The arguments after the kind, sorted into plain words, flags and
     * key=value settings.
     */
    record Tokens(List<String> words, Set<String> flags, Map<String, String> kv) {
        /**
         * Flags are lowercased and kept in a set, so repeats collapse. Settings keep their typed
         * order, their keys are lowercased and a repeated key keeps its last value. Under DEFORM,
         * "x=x-1" stays a word but "radius=3" becomes the setting radius→3.
         */
        static Tokens of(String[] a, int from, ToolKind kind) {
            List<String> words = new ArrayList<>();
            Set<String> flags = new HashSet<>();
            Map<String, String> kv = new LinkedHashMap<>();
            for (int i = from; i < a.length; i++) {
                String t = a[i];
                // A bare "--" is only two characters long, so it falls through and is kept as a
                // word.
                if (t.startsWith("--") && t.length() > 2) {
                    flags.add(t.substring(2).toLowerCase(Locale.ROOT));
                } else if (t.equals("-h") && kind != null) {
                    flags.add(kind == ToolKind.GRAVITY ? "height" : "hollow");
                } else if (kind == ToolKind.DEFORM && (t.equals("-r") || t.equals("-o"))) {
                    // Single-letter deform flags.
                    flags.add(t.equals("-r") ? "raw" : "offset");
                } else if (kind == ToolKind.DEFORM && t.matches("[A-Za-z_]+=.*")
                        && !t.matches("(?i)(radius|mask)=.*")) {
                    // A deform expression like x=x-1 is a value, not a setting.
                    words.add(t);
                } else if (t.matches("[A-Za-z_]+=.*")) {
                    // Splits at the first '=', so "pattern=a=b" gives the key pattern and the
                    // value "a=b"; the value keeps its case.
                    int eq = t.indexOf('=');
                    kv.put(t.substring(0, eq).toLowerCase(Locale.ROOT), t.substring(eq + 1));
                } else {
                    words.add(t);
                }
            }
            return new Tokens(words, flags, kv);
        }
    }

    /**
     * Returns false when the arguments are not a brush binding, so the caller can try another
     * reading of them. Returns true once it has bound, updated or removed a brush.
     */
    boolean brush(Player p, String[] a) {
        if (a.length < 2) {
            return false;
        }
        String first = a[1].toLowerCase(Locale.ROOT);
        if (first.equals("none") || first.equals("off")) {
            none(p);
            return true;
        }
        // The held spec is read before any branching, because only the update path below uses it.
        ToolSpec held = tools().spec(p.getInventory().getItemInMainHand());
        if (ToolKind.parse(first, true) != null) {
            bind(p, true, a);
            return true;
        }
        // Tokenising starts at index 1, so a[1] itself can be a setting. For example, "/brush
        // size=5" while holding a brush gives only the settings {size:5}.
        Tokens t = Tokens.of(a, 1, null);
        // The update path comes before the terrain test, so a held brush takes "size=5" even
        // though that word also looks like a terrain setting.
        if (held != null && held.kind().brush
                && t.words().isEmpty() && t.flags().isEmpty() && !t.kv().isEmpty()) {
            update(p, held, t.kv());
            return true;
        }
        // Not a brush kind: terrain settings, blocks and words nothing like a brush are left to the caller.
        boolean terrain = BrushSettings.Mode.parse(first) != null || first.contains("=")
                || first.matches("[\\d.%]+");
        // The bare word is matched with the "minecraft:" namespace added, so "stone" is found as
        // "minecraft:stone".
        boolean block = plugin.edits().blocks().blocks().contains("minecraft:" + first);
        // A word that Issues.closest finds near a brush kind still goes to bind. There
        // ToolKind.parse returns null and ToolParser deals with the unknown name.
        if (terrain || block || Issues.closest(first, ToolKind.ids(true)) == null) {
            return false;
        }
        bind(p, true, a);
        return true;
    }

    /**
     * Unlike brush, every argument shape ends in a binding or an error here; fewer than two
     * arguments throws Usage.
     */
    void tool(CommandSender s, String[] a) {
        Player p = player(s);
        if (p == null) {
            return;
        }
        if (a.length < 2) {
            throw new WorldcraftCommand.Usage();
        }
        String first = a[1].toLowerCase(Locale.ROOT);
        if (first.equals("none") || first.equals("off")) {
            none(p);
            return;
        }
        bind(p, false, a);
    }

    private void bind(Player p, boolean brush, String[] a) {
        // kind may be null for an unrecognised name; Tokens.of then reads "-h" and the deform
        // flags as plain words.
        ToolKind kind = ToolKind.parse(a[1], brush);
        Tokens t = Tokens.of(a, 2, kind);
        try {
            // ToolParser gets the raw a[1], not the lowercased word, along with the configured
            // caps.
            ToolSpec spec = ToolParser.parse(brush, a[1], t.words(), t.flags(), t.kv(),
                    plugin.config().tools().caps());
            // A tool that needs a permission gets refused unless they may use it.
            if ((spec.kind() == ToolKind.BUTCHER && !p.hasPermission("worldcraft.butcher"))
                    || (spec.kind() == ToolKind.NAVWAND && !p.hasPermission("worldcraft.navigate"))) {
                // The permission test runs before check and before the item is touched, so a
                // refused tool changes nothing.
                p.sendMessage(msg().get("no-permission"));
                return;
            }
            // check runs before binding, so a bad pattern or mask leaves the item as it was.
            check(spec);
            var b = tools().bind(p, spec);
            String what = brush ? "brush" : "tool";
            // Every bind result not listed falls to default and sends no message.
            switch (b) {
                case WAND -> p.sendMessage(msg().get("tool-not-on-wand", "what", what));
                case GIVEN -> p.sendMessage(msg().get("tool-given", "what", what, "tool", spec.describe()));
                case UPDATED -> p.sendMessage(msg().get("tool-updated", "what", what, "tool", spec.describe()));
                case BOUND -> p.sendMessage(msg().get("tool-bound", "what", what,
                        "tool", spec.describe(),
                        "item", p.getInventory().getItemInMainHand().getType().getKey().getKey()));
                default -> {
                }
            }
        } catch (IllegalArgumentException | ParseException e) {
            // Both parse failures and invalid-argument failures reach the player as the "error"
            // message with the exception's text.
            p.sendMessage(msg().get("error", "message", e.getMessage()));
        }
    }

    /** Parse the patterns a tool will use, so typos surface at bind time. */
    private void check(ToolSpec s) throws ParseException {
        // The parsed results are thrown away; each call is made only for the ParseException it may
        // throw.
        Parser parser = plugin.config().parser();
        for (String k : List.of("pattern", "left", "right")) {
            if (s.text(k) != null) {
                parser.pattern(s.text(k));
            }
        }
        if (s.mask() != null) {
            parser.mask(s.mask());
        }
    }

    private void update(Player p, ToolSpec held, Map<String, String> kv) {
        try {
            // Only the given settings change; the rest of the held spec carries over. The result
            // is checked again before it is stored.
            ToolSpec spec = ToolParser.update(held, kv, plugin.config().tools().caps());
            check(spec);
            // Writes onto the held item directly instead of going through bind, so no new item is
            // given and the BOUND/GIVEN messages never appear here.
            tools().write(p.getInventory().getItemInMainHand(), spec);
            p.sendMessage(msg().get("tool-updated", "what", "brush", "tool", spec.describe()));
        } catch (IllegalArgumentException | ParseException e) {
            p.sendMessage(msg().get("error", "message", e.getMessage()));
        }
    }

    private void none(Player p) {
        // unbind reports whether the held item had a tool, which picks between the two messages.
        boolean had = tools().unbind(p.getInventory().getItemInMainHand());
        p.sendMessage(msg().get(had ? "tool-removed" : "tool-nothing-to-remove"));
    }

    void superpickaxe(CommandSender s, String[] a) {
        Player p = player(s);
        if (p == null) {
            return;
        }
        // cur is null when this player has no stored super pickaxe state yet.
        ToolActions.SuperPick cur = tools().superpick(p.getUniqueId());
        ToolActions.SuperPick next;
        String mode = a.length < 2 ? null : a[1].toLowerCase(Locale.ROOT);
        if (mode == null) {
            // A bare toggle: on or off, keeping the mode and radius it last used.
            next = cur == null ? new ToolActions.SuperPick("single", 0, true)
                    : new ToolActions.SuperPick(cur.mode(), cur.radius(), !cur.on());
        } else if (mode.equals("off")) {
            // Turning off keeps the stored mode and radius, so a later bare toggle brings them
            // back.
            next = cur == null ? new ToolActions.SuperPick("single", 0, false)
                    : new ToolActions.SuperPick(cur.mode(), cur.radius(), false);
        } else if (mode.equals("single")) {
            next = new ToolActions.SuperPick("single", 0, true);
        } else if (mode.equals("area") || mode.equals("recursive")) {
            // Area and recursive default to radius 2. With a maximum of 5, "area 7" is refused,
            // and so is "area 0", with the same too-big message.
            int max = plugin.config().tools().superpickaxeMaxRadius();
            int r = 2;
            if (a.length > 2) {
                try {
                    r = Integer.parseInt(a[2]);
                } catch (NumberFormatException e) {
                    throw new WorldcraftCommand.Usage();
                }
            }
            if (r < 1 || r > max) {
                p.sendMessage(
                        msg().get("radius-too-big", "radius", String.valueOf(r), "max", String.valueOf(max)));
                return;
            }
            // Any arguments after the radius are ignored.
            next = new ToolActions.SuperPick(mode, r, true);
        } else {
            p.sendMessage(msg().get("error", "message",
                    "'" + a[1] + "' is not a super pickaxe mode"
                            + Issues.hint(mode, SP_MODES)
                            + ": single, area <radius>, recursive <radius> or off"));
            return;
        }
        tools().superpick(p.getUniqueId(), next);
        // The radius is shown only for area and recursive, for example "area 3"; single shows just
        // "single".
        p.sendMessage(next.on()
                ? msg().get("superpickaxe-on", "mode",
                        next.mode() + (next.mode().equals("single") ? "" : " " + next.radius()))
                : msg().get("superpickaxe-off"));
    }

    /**
     * Returns null after telling a non-player sender that the command is for players only, so
     * callers just return.
     */
    private Player player(CommandSender s) {
        if (s instanceof Player p) {
            return p;
        }
        s.sendMessage(msg().get("players-only"));
        return null;
    }

    /** The options a kind takes, written as they are typed. */
    static List<String> optionWords(ToolKind k) {
        // Each flag from ToolParser.flags gets a "--" prefix. "mask=" is added only for kinds that
        // place blocks, matching the key=value form Tokens reads.
        List<String> out = new ArrayList<>();
        for (String f : ToolParser.flags(k)) {
            out.add("--" + f);
        }
        if (k.placesBlocks()) {
            out.add("mask=");
        }
        return out;
    }
}
