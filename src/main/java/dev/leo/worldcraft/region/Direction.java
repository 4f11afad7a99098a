/*
 * The six axis directions as unit vectors, named in lower case for commands, messages and tab
 * completion. parse reads a typed name and returns null for anything else, and facing turns a
 * player's yaw and pitch into the direction looked at: a steep pitch gives up or down, otherwise
 * the yaw is rounded to a quarter turn as ImageBlocks.facing does.
 */
package dev.leo.worldcraft.region;

import dev.leo.worldcraft.create.ImageBlocks;

import java.util.List;
import java.util.Locale;

/**
 * A direction along one axis; dx, dy and dz form its unit vector.
 */
public enum Direction {
    UP(0, 1, 0), DOWN(0, -1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), EAST(1, 0, 0), WEST(-1, 0, 0);

    /** The typed names, in the order of the constants. */
    public static final List<String> NAMES = List.of("up", "down", "north", "south", "east", "west");

    public final int dx, dy, dz;

    Direction(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The direction named by {@code text}, in any case; null when it names none. */
    public static Direction parse(String text) {
        int i = NAMES.indexOf(text.toLowerCase(Locale.ROOT));
        return i < 0 ? null : values()[i];
    }

    /** The direction a player with this yaw and pitch looks in. */
    public static Direction facing(float yaw, float pitch) {
        // Past 45° up or down, as for the image floor in CreateCommands, the vertical wins;
        // a negative pitch looks up.
        if (pitch < -45f) return UP;
        if (pitch > 45f) return DOWN;
        int[] d = ImageBlocks.facing(yaw);
        return d[0] > 0 ? EAST : d[0] < 0 ? WEST : d[1] > 0 ? SOUTH : NORTH;
    }
}
