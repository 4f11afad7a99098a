// Stand-in of the Paper API: one block position of a stand-in world.
package standin;

import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public record StandinBlock(StandinWorld world, int x, int y, int z) implements Block {
    /** Blocks a player walks through: air, fluids, plants and small fittings. */
    private static final Pattern PASSABLE = Pattern.compile(
            "^(WATER|LAVA|SHORT_GRASS|TALL_GRASS|FERN|LARGE_FERN|DEAD_BUSH|VINE|SEAGRASS|TALL_SEAGRASS|KELP|KELP_PLANT|SNOW|FIRE|"
            + "COBWEB|LEVER|REDSTONE_WIRE|TRIPWIRE|STRUCTURE_VOID|LIGHT|SUGAR_CANE|WHEAT|CARROTS|POTATOES|BEETROOTS|"
            + "DANDELION|POPPY|BLUE_ORCHID|ALLIUM|AZURE_BLUET|OXEYE_DAISY|CORNFLOWER|LILY_OF_THE_VALLEY|SUNFLOWER|LILAC|"
            + "ROSE_BUSH|PEONY|RED_MUSHROOM|BROWN_MUSHROOM)$|_(SAPLING|TORCH|SIGN|BANNER|BUTTON|PRESSURE_PLATE|RAIL|TULIP|CARPET)$");
    /** Blocks that placing another block overwrites. */
    private static final Pattern REPLACEABLE = Pattern.compile(
            "^(WATER|LAVA|SHORT_GRASS|TALL_GRASS|FERN|LARGE_FERN|DEAD_BUSH|VINE|SEAGRASS|TALL_SEAGRASS|SNOW|FIRE|"
            + "STRUCTURE_VOID|LIGHT)$");

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Biome getBiome() { return world.getBiome(x, y, z); }
    @Override public BlockData getBlockData() { return world.getBlockData(x, y, z); }
    /**
     * applyPhysics is ignored here and in setType; Paper updates neighbouring blocks when it is
     * true.
     */
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.set(x, y, z, data); }
    @Override public void setType(Material type, boolean applyPhysics) { world.set(x, y, z, type.createBlockData()); }

    /** The stand-in has no light sources. */
    @Override public byte getLightFromBlocks() { return 0; }

    /** Full daylight when nothing but passable blocks stands above, else none. */
    @Override
    public byte getLightFromSky() {
        // Passable blocks such as water let all sky light through and any other block stops it; in
        // Paper sky light fades through water and leaves and spreads sideways.
        for (int above = y + 1; above < world.getMaxHeight(); above++) if (!passable(world.block(x, above, z).getMaterial())) return 0;
        return 15;
    }

    @Override public BlockState getState() { return world.state(x, y, z); }
    @Override public BlockState getState(boolean useSnapshot) { return world.state(x, y, z); }
    @Override public boolean isEmpty() { return world.block(x, y, z).getMaterial().isAir(); }
    @Override public boolean isPassable() { return passable(world.block(x, y, z).getMaterial()); }

    @Override
    public boolean isReplaceable() {
        Material m = world.block(x, y, z).getMaterial();
        return m.isAir() || REPLACEABLE.matcher(m.name()).find();
    }

    static boolean passable(Material m) { return m.isAir() || PASSABLE.matcher(m.name()).find(); }
}
