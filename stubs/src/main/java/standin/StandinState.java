// Stand-in of the Paper API: block states; containers (an inventory, a loot table) and signs (two sides) are tile states.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.Lootable;
import org.bukkit.persistence.PersistentDataContainer;

public class StandinState implements BlockState, Cloneable {
    final StandinWorld world; // null for a state of no world, such as a template's
    final int x, y, z;
    BlockData data;

    StandinState(BlockData data, StandinWorld world, int x, int y, int z) {
        this.data = data.clone();
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A fresh state of the right kind for the data: a container, a sign or a plain block. */
    public static StandinState of(BlockData data, StandinWorld world, int x, int y, int z) {
        String name = data.getMaterial().getKey().getKey();
        if (name.endsWith("_sign")) return new SignState(data, world, x, y, z);
        // Block kinds not listed, such as brewing stands, get a plain state here, though Paper
        // gives them container states.
        int size = name.endsWith("chest") && !name.equals("ender_chest") || name.equals("barrel") || name.endsWith("shulker_box") ? 27
                : name.equals("dispenser") || name.equals("dropper") ? 9
                : name.equals("hopper") ? 5
                : name.endsWith("furnace") || name.equals("smoker") ? 3 : 0;
        if (size > 0 && name.endsWith("chest")) return new ChestState(data, world, x, y, z);
        return size > 0 ? new ContainerState(data, world, x, y, z, size) : new StandinState(data, world, x, y, z);
    }

    /** A detached state for BlockData.createBlockState. */
    public static StandinState of(BlockData data) { return of(data, null, 0, 0, 0); }

    @Override public BlockData getBlockData() { return data.clone(); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }

    /** Writes the block and its contents back; without force only onto a block of the same material. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        // A state of no world gives false here, where Paper throws because the state is not
        // placed; applyPhysics is ignored, though Paper runs physics updates when it is true.
        if (world == null) return false;
        if (!force && world.block(x, y, z).getMaterial() != data.getMaterial()) return false;
        world.set(x, y, z, data);
        if (this instanceof ContainerState || this instanceof SignState) world.tiles.put(StandinWorld.pack(x, y, z), copy());
        return true;
    }

    /** The block entity as the game saves it: id and position, and the contents the kinds below add. */
    Map<String, Object> toNbt() {
        String name = data.getMaterial().getKey().toString();
        Map<String, Object> tag = new LinkedHashMap<>();
        tag.put("id", name.endsWith("_hanging_sign") ? "minecraft:hanging_sign" : name.endsWith("_sign") ? "minecraft:sign"
                : name.endsWith("shulker_box") ? "minecraft:shulker_box" : name);
        tag.put("x", x);
        tag.put("y", y);
        tag.put("z", z);
        return tag;
    }

    StandinState copy() {
        try {
            StandinState c = (StandinState) super.clone();
            c.data = data.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static class ContainerState extends StandinState implements Container, Lootable {
        private StandinInventory inventory;
        private LootTable lootTable;
        private DataContainer pdc = new DataContainer();

        ContainerState(BlockData data, StandinWorld world, int x, int y, int z, int size) {
            super(data, world, x, y, z);
            inventory = new StandinInventory(size);
        }

        /**
         * Both return the state's own inventory here, which reaches the world only through
         * update(); in Paper, getInventory of a placed state is the live block's inventory and
         * only the snapshot waits for update.
         */
        @Override public Inventory getInventory() { return inventory; }
        @Override public Inventory getSnapshotInventory() { return inventory; }
        @Override public LootTable getLootTable() { return lootTable; }
        @Override public void setLootTable(LootTable table) { lootTable = table; }
        @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

        @Override
        Map<String, Object> toNbt() {
            Map<String, Object> tag = super.toNbt();
            List<Object> items = new ArrayList<>();
            ItemStack[] slots = inventory.getContents();
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null || slots[i].isEmpty()) continue;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("Slot", (byte) i);
                item.putAll(Items.toNbt(slots[i]));
                items.add(item);
            }
            tag.put("Items", items);
            if (lootTable != null) tag.put("LootTable", lootTable.getKey().toString());
            return tag;
        }

        @Override
        ContainerState copy() {
            ContainerState c = (ContainerState) super.copy();
            c.inventory = inventory.copy();
            c.pdc = pdc.copy();
            return c;
        }
    }

    /** A chest; as in the game, the inventory of a half of a double chest holds both halves, the right one first. */
    public static class ChestState extends ContainerState implements Chest {
        private static final List<String> FACES = List.of("north", "east", "south", "west");

        ChestState(BlockData data, StandinWorld world, int x, int y, int z) {
            super(data, world, x, y, z, 27);
        }

        @Override public Inventory getBlockInventory() { return super.getInventory(); }

        /** For a double chest, a copy of both halves: the stand-in's callers only read it. */
        @Override
        public Inventory getInventory() {
            String s = data.getAsString();
            boolean left = s.contains("type=left");
            if (world == null || !left && !s.contains("type=right")) return getBlockInventory();
            // The other half lies clockwise of the facing for a left half, counter-clockwise for a right one.
            int f = FACES.indexOf(s.replaceAll(".*facing=(\\w+).*", "$1")), d = (f + (left ? 1 : 3)) % 4;
            StandinState other = world.state(x + (d == 1 ? 1 : d == 3 ? -1 : 0), y, z + (d == 2 ? 1 : d == 0 ? -1 : 0));
            if (!(other instanceof ChestState o)) return getBlockInventory();
            ItemStack[] first = (left ? o : this).getBlockInventory().getContents(), second = (left ? this : o).getBlockInventory().getContents();
            // Writes to this combined copy reach neither half here, whereas Paper's double-chest
            // inventory of a placed chest writes through to both blocks.
            StandinInventory both = new StandinInventory(first.length + second.length);
            ItemStack[] all = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            both.setContents(all);
            return both;
        }
    }

    public static class SignState extends StandinState implements Sign {
        private Map<Side, Lines> sides = new EnumMap<>(Side.class);
        private boolean waxed;
        private DataContainer pdc = new DataContainer();

        SignState(BlockData data, StandinWorld world, int x, int y, int z) {
            super(data, world, x, y, z);
            for (Side s : Side.values()) sides.put(s, new Lines());
        }

        @Override public SignSide getSide(Side side) { return sides.get(side); }
        @Override public boolean isWaxed() { return waxed; }
        @Override public void setWaxed(boolean waxed) { this.waxed = waxed; }
        @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

        @Override
        Map<String, Object> toNbt() {
            Map<String, Object> tag = super.toNbt();
            sides.forEach((side, l) -> {
                Map<String, Object> text = new LinkedHashMap<>();
                List<Object> messages = new ArrayList<>();
                for (Component c : l.lines) messages.add(GsonComponentSerializer.gson().serialize(c));
                text.put("messages", messages);
                text.put("color", "black");
                text.put("has_glowing_text", (byte) (l.glowing ? 1 : 0));
                tag.put(side == Side.FRONT ? "front_text" : "back_text", text);
            });
            tag.put("is_waxed", (byte) (waxed ? 1 : 0));
            return tag;
        }

        @Override
        SignState copy() {
            SignState c = (SignState) super.copy();
            c.sides = new EnumMap<>(Side.class);
            sides.forEach((s, l) -> c.sides.put(s, l.copy()));
            c.pdc = pdc.copy();
            return c;
        }
    }

    static final class Lines implements SignSide {
        private Component[] lines = new Component[4];
        private boolean glowing;

        Lines() { Arrays.fill(lines, Component.empty()); }

        @Override public Component line(int index) { return lines[index]; }
        @Override public void line(int index, Component line) { lines[index] = line; }
        @Override public boolean isGlowingText() { return glowing; }
        @Override public void setGlowingText(boolean glowing) { this.glowing = glowing; }

        Lines copy() {
            Lines c = new Lines();
            c.lines = lines.clone();
            c.glowing = glowing;
            return c;
        }
    }
}
