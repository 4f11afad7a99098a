/*
 * Holds one player's editing state between commands: a Selector for the region and the world it
 * belongs to, the clipboard with its source world, the outline toggle, and public fields that
 * other classes set directly. Entering a different world clears the selection, so the selector
 * always holds a region from `world`. The clipboard and its world are always replaced together
 * through one setter.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.edit.Clipboard;
import dev.leo.worldcraft.pattern.Mask;
import dev.leo.worldcraft.region.Box;
import dev.leo.worldcraft.region.Region;
import dev.leo.worldcraft.region.Selector;

import java.util.function.LongConsumer;

/**
 * One player's live editing state: selection, clipboard, and pending (confirm-required) operations.
 */
public final class Session {

    /**
     * The world of the current selection; null until the first click, selection or enter.
     */
    private String world;
    private final Selector selector = new Selector();

    /** The sender's clipboard; null until one is copied or loaded. */
    private Clipboard clipboard;

    /** The world the clipboard was copied from. */
    private String clipboardWorld;

    private boolean show = true;

    Edits.Pending pending;

    public LongConsumer terrain;

    public boolean terrainBusy;

    /**
     * {@code /gmask} - null when off.
     */
    public Mask gmask;

    /**
     * Formula time limit for this session's operations; a negative value uses the default.
     */
    public int formulaTimeout = -1;

    public String snapshot;

    /**
     * @return the box selection, or null when the current region is not a box
     */
    public Box box() {
        // Null both when there is no selection and when the selection has another shape.
        return selector.region() instanceof Box b ? b : null;
    }

    /** @return the current selection, any shape, or null; cuboid-only ops go through {@link #box()} */
    public Region region() {
        return selector.region();
    }

    /**
     * @return the underlying selector, for per-shape operations the session has no method for
     */
    public Selector selector() {
        return selector;
    }

    /** @return the world the selection belongs to */
    public String world() {
        return world;
    }

    /** Selects {@code b} in {@code worldName}. */
    public void selectBox(String worldName, Box b) {
        // Replaces the selection without clearing, so any world change is taken straight from the
        // argument.
        world = worldName;
        selector.select(b);
    }

    /** Drops every corner and shape. */
    public void clearSelection() {
        selector.clear();
    }

    // ── corners ───────────────────────────────────────────────

    /** The chosen corner, or null. See {@link Selector#corner1()}. */
    public int[] corner1() {
        return selector.corner1();
    }

    /** The chosen corner, or null. See {@link Selector#corner2()}. */
    public int[] corner2() {
        return selector.corner2();
    }

    /**
     * Routes a wand click into the selector.
     *
     * @return a status message for the player
     */
    public String click(int which, String worldName, int x, int y, int z, int maxPoints) {
        // enter runs first, so a click in another world starts a fresh selection. which equal to 1
        // sets the primary point; any other value adds a secondary one, limited by maxPoints.
        enter(worldName);
        return which == 1 ? selector.primary(x, y, z) : selector.secondary(x, y, z, maxPoints);
    }

    /**
     * Moves into {@code worldName}, dropping the selection if it belonged to another world.
     */
    public void enter(String worldName) {
        // A null world (first use) or the same world keeps the selection.
        if(world != null && !world.equals(worldName)) {
            selector.clear();
        }
        world = worldName;
    }

    /** Whether the selection outline is shown. */
    public boolean show() {
        return show;
    }

    /** Sets whether the selection outline is shown. */
    public void show(boolean v) {
        show = v;
    }

    // ── clipboard ────────────────────────────────────────────────────────────

    /** @return the clipboard, or null */
    public Clipboard clipboard() {
        return clipboard;
    }

    /** @return the world the clipboard was copied from */
    public String clipboardWorld() {
        return clipboardWorld;
    }

    /**
     * Replaces the clipboard.
     *
     * @param c the new clipboard
     * @param worldName the world it was copied from, or null
     */
    public void clipboard(Clipboard c, String worldName) {
        // A null world is allowed, as load passes for non-player senders.
        clipboard = c;
        clipboardWorld = worldName;
    }
}
