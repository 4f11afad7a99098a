// Stand-in of the Paper API: block data backed by a small table of properties per kind of block.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;

public final class StandinBlockData implements BlockData {
    /** Makes the block state of a block data; set by the server, which owns the tile states. */
    public static Function<BlockData, BlockState> stateFactory;

    private static final String F4 = "facing=north|east|south|west", F6 = "facing=north|east|south|west|up|down";
    private static final String WL = "waterlogged=false|true", LIT = "lit=false|true";
    private static final String SIDES = "east=false|true;north=false|true;south=false|true;up=false|true;west=false|true";
    /**
     * The kinds of blocks that have properties: a name pattern, then each property with its values
     * (the default first, "a..b" a range), in the order they are printed. Other blocks have none.
     */
    private static final String[][] KINDS = {
            {"water|lava", "level=0..15"},
            {"grass_block|podzol|mycelium", "snowy=false|true"},
            {".*_stairs", F4, "half=bottom|top", "shape=straight|inner_left|inner_right|outer_left|outer_right", WL},
            {".*_slab", "type=bottom|top|double", WL},
            {".*_mushroom_block|mushroom_stem", "down=true|false", SIDES.replace("false|true", "true|false")},
            {"chorus_plant", "down=false|true", SIDES},
            {"vine", SIDES},
            {".*_log|.*_stem|basalt|deepslate|hay_block", "axis=y|x|z"},
            {"chain", "axis=y|x|z", WL},
            {"nether_portal", "axis=x|z"},
            {".*_leaves", "distance=7|1..6", "persistent=false|true", WL},
            {".*_sapling", "stage=0|1"},
            {"wheat", "age=0..7"},
            {"fire|cactus|sugar_cane", "age=0..15"},
            {"chorus_flower", "age=0..5"},
            {"cocoa", "age=0..2", F4},
            {"snow", "layers=1..8"},
            {"farmland", "moisture=0..7"},
            {"tall_grass|large_fern|sunflower|rose_bush", "half=lower|upper"},
            {"mangrove_roots", WL},
            {"bee_nest", F4, "honey_level=0..5"},
            {"chest", F4, "type=single|left|right", WL},
            {"barrel", F6, "open=false|true"},
            {"furnace", F4, LIT},
            {".*redstone_ore", LIT},
            {"tnt", "unstable=false|true"},
            {".*_wall_sign", F4, WL},
            {".*_sign", "rotation=0..15", WL},
            {"shulker_box", "facing=up|down|north|east|south|west"},
            {".*command_block", "conditional=false|true", F6},
            {"structure_block", "mode=load|save|corner|data"},
            {"jigsaw", "orientation=north_up|east_up|south_up|west_up|up_north|up_east|up_south|up_west"
                    + "|down_north|down_east|down_south|down_west"},
            {"end_portal_frame", "eye=false|true", F4},
            {"rail", "shape=north_south|east_west|ascending_east|ascending_west|ascending_north|ascending_south"
                    + "|south_east|south_west|north_west|north_east", WL},
    };
    /** Blocks whose faces do not give full support, besides those of #replaceable, #flowers and #saplings. */
    private static final String PARTIAL = ".*_(stairs|slab|sign|mushroom|fungus)|chest|cactus|cocoa|sugar_cane|wheat"
            + "|lily_pad|rail|torch|.*portal|end_gateway|chain|chorus_.*|farmland|dirt_path|mangrove_roots";
    /** Per material: each property as {name, default, other values...}. */
    private static final Map<Material, String[][]> TABLE = new ConcurrentHashMap<>();

    private final Material material;
    private final String[][] props;
    private final String[] values;

    /** The default state of a material. */
    public StandinBlockData(Material material) {
        this.material = material;
        props = TABLE.computeIfAbsent(material, StandinBlockData::properties);
        values = new String[props.length];
        for (int i = 0; i < props.length; i++) values[i] = props[i][1];
    }

    private StandinBlockData(StandinBlockData d) {
        material = d.material;
        props = d.props;
        values = d.values.clone();
    }

    private static String[][] properties(Material m) {
        for (String[] kind : KINDS) {
            if (!m.getKey().getKey().matches(kind[0])) continue;
            List<String[]> out = new ArrayList<>();
            for (String spec : String.join(";", Arrays.asList(kind).subList(1, kind.length)).split(";")) {
                String[] kv = spec.split("=");
                List<String> p = new ArrayList<>(List.of(kv[0]));
                for (String v : kv[1].split("\\|")) {
                    int dots = v.indexOf("..");
                    if (dots < 0) p.add(v);
                    else for (int n = Integer.parseInt(v.substring(0, dots)); n <= Integer.parseInt(v.substring(dots + 2)); n++)
                        p.add(String.valueOf(n));
                }
                out.add(p.toArray(String[]::new));
            }
            return out.toArray(String[][]::new);
        }
        return new String[0][];
    }

    /**
     * Parses "minecraft:name", "name" or "name[key=value,...]"; properties left out keep their
     * defaults. Throws IllegalArgumentException for an unknown block, property or value.
     */
    public static BlockData parse(String state) {
        int b = state.indexOf('[');
        String name = b < 0 ? state : state.substring(0, b);
        Material m = Material.matchMaterial(name);
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Unknown block '" + name + "'");
        StandinBlockData d = new StandinBlockData(m);
        if (b < 0) return d;
        if (!state.endsWith("]")) throw new IllegalArgumentException("Missing ']' in '" + state + "'");
        String inner = state.substring(b + 1, state.length() - 1);
        for (String kv : inner.isEmpty() ? new String[0] : inner.split(",", -1)) {
            int eq = kv.indexOf('=');
            int i = d.index(eq < 0 ? kv : kv.substring(0, eq));
            if (i < 0) throw new IllegalArgumentException("'" + m.getKey() + "' has no property '" + kv + "'");
            if (!d.allowed(i, kv.substring(eq + 1)))
                throw new IllegalArgumentException("'" + kv.substring(eq + 1) + "' is not a value of '" + d.props[i][0] + "'");
            d.values[i] = kv.substring(eq + 1);
        }
        return d;
    }

    private int index(String property) {
        for (int i = 0; i < props.length; i++) if (props[i][0].equals(property)) return i;
        return -1;
    }

    private boolean allowed(int i, String value) {
        return Arrays.asList(props[i]).subList(1, props[i].length).contains(value);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        StringBuilder sb = new StringBuilder(material.getKey().toString());
        for (int i = 0; i < props.length; i++) sb.append(i == 0 ? '[' : ',').append(props[i][0]).append('=').append(values[i]);
        return props.length == 0 ? sb.toString() : sb.append(']').toString();
    }

    @Override
    public StandinBlockData clone() {
        return new StandinBlockData(this);
    }

    @Override
    public BlockState createBlockState() {
        return stateFactory == null ? null : stateFactory.apply(this);
    }

    /** Full solid blocks support on every face; plants, liquids, stairs, slabs and the like on none. */
    @Override
    public boolean isFaceSturdy(BlockFace face, BlockSupport support) {
        for (String tag : new String[]{"replaceable", "flowers", "saplings"})
            if (StandinTags.get(NamespacedKey.minecraft(tag)).getValues().contains(material)) return false;
        return !material.getKey().getKey().matches(PARTIAL);
    }

    /** A quarter turn clockwise seen from above: north becomes east, axis x becomes z. */
    @Override
    public void rotate(StructureRotation rotation) {
        turn(Map.of("north", "east", "east", "south", "south", "west", "west", "north", "x", "z", "z", "x"),
                r -> (r + 4) % 16);
    }

    /** LEFT_RIGHT swaps north and south, FRONT_BACK east and west; both swap left and right. */
    @Override
    public void mirror(Mirror mirror) {
        if (mirror == Mirror.LEFT_RIGHT)
            turn(Map.of("north", "south", "south", "north", "left", "right", "right", "left"), r -> (24 - r) % 16);
        else turn(Map.of("east", "west", "west", "east", "left", "right", "right", "left"), r -> (16 - r) % 16);
    }

    /**
     * Maps the direction words in each value (and the values of properties named after a
     * direction) through the given words; the 16 sign rotations go through the given function.
     * A two-word value that comes out in the other order ("east_north") is read back to front.
     */
    private void turn(Map<String, String> words, IntUnaryOperator rotation) {
        String[] old = values.clone();
        for (int i = 0; i < props.length; i++) {
            String v = old[i];
            if (props[i][0].equals("rotation")) v = String.valueOf(rotation.applyAsInt(Integer.parseInt(v)));
            else {
                String[] w = v.split("_");
                for (int j = 0; j < w.length; j++) w[j] = words.getOrDefault(w[j], w[j]);
                String t = String.join("_", w);
                if (!allowed(i, t) && w.length == 2) t = w[1] + "_" + w[0];
                if (allowed(i, t)) v = t;
            }
            int to = index(words.getOrDefault(props[i][0], props[i][0]));
            values[to < 0 ? i : to] = v;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlockData d && d.material == material && Arrays.equals(d.values, values);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
