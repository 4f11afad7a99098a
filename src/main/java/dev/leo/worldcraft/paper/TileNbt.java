/*
 * Moves block tile state (container contents and sign text) between live Paper block states and
 * TileData blobs, each tagged with the data version it was written under. standard turns any input
 * into a blob for the running server's version, whether that input is a TileData blob or an older
 * byte form marked 'C' or 'S'. It reads the data through items and lines and rebuilds it through
 * container and sign. restore applies a blob to a placed block. Items are re-made by handing their
 * compound, with its DataVersion, to Bukkit's ItemStack deserializer, and sign lines go through
 * Adventure's Gson serializer, so both the JSON-string and component-tag line forms are
 * understood.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.schem.Nbt;
import dev.leo.worldcraft.schem.TextNbt;
import dev.leo.worldcraft.schem.TileData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.ItemStack;

/**
 * Tile data in one exact, versioned format.
 *
 * <p>Container items and sign lines are stored as a complete
 * {@code <DataVersion> <id> {...}} blob ({@code TileData}).</p>
 *
 * <p>The blob holds the tile compound in the save format of the server it was
 * made on. Reading converts it to what the running server needs: by re-making
 * each {@code ItemStack} for a container, through a JSON round-trip for
 * component values on a sign.</p>
 */
public final class TileNbt {
    /**
     * Only static members; the class is never instantiated.
     */
    private TileNbt() { }

    /** The version of the running server, in which new blobs are made. */
    public static int serverDataVersion() { return Bukkit.getUnsafe().getDataVersion(); }

    /**
     * The tile entity id for a block type: all sign and hanging sign variants and
     * all shulker box colours share one id each.
     *
     * @param material block type name, e.g. minecraft:oak_sign
     * @return the id of the matching tile entity
     */
    public static String entityId(String material) {
        // The order matters: hanging sign names also end in _sign, so they are checked first. For
        // example, minecraft:oak_hanging_sign gives minecraft:hanging_sign, minecraft:oak_sign
        // gives minecraft:sign, minecraft:red_shulker_box gives minecraft:shulker_box, and
        // minecraft:chest comes back unchanged.
        if (material.endsWith("_hanging_sign")) return "minecraft:hanging_sign";
        if (material.endsWith("_sign")) return "minecraft:sign";
        if (material.endsWith("shulker_box")) return "minecraft:shulker_box";
        return material;
    }

    /**
     * Writes a blob back to the live tile entity.
     *
     * @param state placed block with its tile entity
     * @param tileData old blob
     * @throws IOException if the blob cannot be read
     */
    public static void restore(BlockState state, TileData tileData) throws IOException {
        // Other kinds, and blocks whose state is not of the matching type, are left as they are
        // without an error.
        switch (tileData.kind()) {
            case CONTAINER -> {
                if (!(state instanceof Container holder)) return;
                // Items are sized to the real inventory, so blob entries with a slot beyond it are
                // dropped inside items.
                int size = holder.getSnapshotInventory().getSize();
                ItemStack[] fit = items(tileData, size);
                holder.getSnapshotInventory().setContents(fit);
                // update(true, false) forces the write even if the block type changed and applies
                // no physics; snapshot and sign edits reach the world only through this call.
                state.update(true, false);
            }
            case SIGN -> {
                if (!(state instanceof Sign signState)) return;
                Lines lines = lines(tileData);
                // Side 0 is the front and side 1 the back, the same indices that lines fills.
                for (int side = 0; side < 2; side++) {
                    SignSide signSide = signState.getSide(side == 0 ? Side.FRONT : Side.BACK);
                    for (int i = 0; i < 4; i++) signSide.line(i, lines.text[side][i]);
                    signSide.setGlowingText(lines.glow[side]);
                }
                signState.setWaxed(lines.waxed);
                state.update(true, false);
            }
            default -> { }
        }
    }

    /**
     * Items of a container blob on a container with {@code size} slots.
     *
     * @param tileData container blob
     * @param size number of container slots, e.g. 27 or 54
     * @return one entry per slot, empty slots as {@code null}
     * @throws IOException if the blob cannot be read
     */
    static ItemStack[] items(TileData tileData, int size) throws IOException {
        // Unfilled slots stay null, so the array is always exactly size entries long.
        var out = new ItemStack[size];
        for (Object o : Nbt.list(tileData.data(), "Items").items()) {
            if (!(o instanceof Map<?, ?>)) continue;
            // The entry is copied so that removing Slot leaves the blob's own map untouched.
            Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) o);
            var slot = Nbt.integer(item, "Slot");
            // Slot belongs to the container, not the item, so it is stripped before the item is
            // deserialized.
            item.remove("Slot");
            // Entries without a slot or out of range are skipped, e.g. slot 30 in a 27-slot chest;
            // a duplicate slot overwrites the earlier entry.
            if (slot == null || slot < 0 || slot >= size) continue;
            // item returns null for an unreadable compound, so a broken entry simply becomes an
            // empty slot.
            out[slot.intValue()] = item(item, tileData.dataVersion());
        }
        return out;
    }

    /** One item from its compound, converted from its DataVersion; {@code null} if it cannot be read. */
    private static ItemStack item(Map<String, Object> nbt, int dataVersion) {
        Map<String, Object> map = new LinkedHashMap<>(nbt);
        // The deserializer reads DataVersion to upgrade the item; a version of 0 or below falls
        // back to the running server's version, which means no conversion happens.
        map.put("DataVersion", dataVersion > 0 ? dataVersion : serverDataVersion());
        try {
            return ItemStack.deserializeBytes(Nbt.gzip(Nbt.write("", map)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** One slot as an item compound in save format. */
    private static Map<String, Object> nbt(ItemStack item, int slot) throws IOException {
        // This is the inverse of item: serializeAsBytes gives gzipped NBT, and 64L << 20
        // (67,108,864) is passed to gunzip as its second argument. DataVersion is dropped because
        // the blob stores one version for all items, and Slot is added back as a byte.
        Map<String, Object> map = new LinkedHashMap<>(Nbt.read(Nbt.gunzip(item.serializeAsBytes(), 64L << 20)).tag());
        map.remove("DataVersion");
        map.put("Slot", (byte) slot);
        return map;
    }

    /**
     * The four lines of both sides of a sign.
     *
     * @param text lines as components, as[side][line]
     * @param glow whether the side is glowing, as[side]
     * @param waxed whether the sign is waxed
     */
    private record Lines(Component[][] text, boolean[] glow, boolean waxed) { }

    /**
     * Sign lines and front/back glow from a blob — both sign forms, old and new.
     *
     * @param tileData sign blob
     * @return lines of both sides
     */
    private static Lines lines(TileData tileData) {
        // Handles both layouts: front_text/back_text compounds with a messages list, and the flat
        // Text1..Text4 and GlowingText keys on the root, which describe only a front side.
        Component[][] text = new Component[2][4];
        boolean[] glow = new boolean[2];
        Map<String, Object> data = tileData.data();
        for (int side = 0; side < 2; side++) {
            Map<String, Object> sideTag = Nbt.compound(data, side == 0 ? "front_text" : "back_text");
            Nbt.TagList msgs = sideTag == null ? null : Nbt.list(sideTag, "messages");
            for (int i = 0; i < 4; i++) {
                // Missing messages entries become empty lines. The flat TextN keys are read only
                // for the front and only when front_text is absent, so the back of a flat-layout
                // sign comes out empty.
                Object value = msgs != null && i < msgs.items().size() ? msgs.items().get(i)
                        : (side == 0 && sideTag == null ? data.get("Text" + (i + 1)) : null);
                text[side][i] = component(value, tileData.dataVersion());
            }
            Long glowing = sideTag != null ? Nbt.integer(sideTag, "has_glowing_text")
                    : (side == 0 ? Nbt.integer(data, "GlowingText") : null);
            // Any non-zero value counts as glowing, and a missing key counts as not glowing.
            glow[side] = glowing != null && glowing != 0L;
        }
        Long waxed = Nbt.integer(data, "is_waxed");
        return new Lines(text, glow, waxed != null && waxed != 0L);
    }

    /** A line — an old JSON string or a component tag, whichever form it has. */
    private static Component component(Object value, int dataVersion) {
        // A missing line becomes an empty component rather than an error.
        if (value == null) return Component.empty();
        try {
            if (value instanceof String s) {
                // From data version 4325 on, a string entry is taken as literal text; below that
                // it is component JSON, and an empty string stands for an empty line.
                if (dataVersion >= TextNbt.NBT_TEXT_SINCE) return Component.text(s);
                return s.isEmpty() ? Component.empty() : GsonComponentSerializer.gson().deserialize(s);
            }
            // Non-string values are component tags; TextNbt turns them into a JSON tree that the
            // Gson serializer can read.
            return GsonComponentSerializer.gson().deserializeFromTree(TextNbt.toJson(value, null));
        } catch (RuntimeException e) {
            // Anything that fails to parse is shown as its raw string, so no line is lost.
            return Component.text(String.valueOf(value));
        }
    }

    /** A line in the save form of the given version. */
    private static Object line(Component component, int dataVersion) {
        // Mirror of component: versions 4325 and up get a component tag built from the JSON tree,
        // older versions get the JSON string.
        if (dataVersion >= TextNbt.NBT_TEXT_SINCE) return TextNbt.toNbt(GsonComponentSerializer.gson().serializeToTree(component));
        return GsonComponentSerializer.gson().serialize(component);
    }

    /**
     * Converts tile data to a blob for the running server's version. Blobs of another version are
     * converted, legacy container ({@code 'C'}) and sign ({@code 'S'}) data is rewritten as a blob.
     *
     * @param tile blob, {@code null} or empty
     * @param material block id for tiles in the old, id-less form
     * @return blob in the current format, or {@code null}
     * @throws IOException if the blob cannot be read
     */
    public static byte[] standard(byte[] tile, String material) throws IOException {
        // The target version is always the running server's.
        int dataVersion = serverDataVersion();
        if (tile == null || tile.length == 0) return null;
        if (TileData.is(tile)) {
            TileData tileData = TileData.decode(tile);
            // A blob already at the running version, or of a kind this class does not convert, is
            // returned as the very same array.
            if (tileData.dataVersion() == dataVersion || tileData.kind() == TileData.Kind.OTHER) return tile;
            return switch (tileData.kind()) {
                // The real container size is unknown here, so 256 slots are used; items keeps
                // slots 0..255, and container later drops the empty ones.
                case CONTAINER -> container(tileData.id(), items(tileData, 256), dataVersion);
                case SIGN -> sign(tileData.id(), lines(tileData), dataVersion, tileData.data());
                default -> tile;
            };
        }
        // The legacy forms carry no id, so the tile entity id is derived from the block material.
        String id = entityId(material);
        // 'C' form: one marker byte followed by Bukkit's serialized item array; the copy strips
        // the marker.
        if (tile[0] == 'C') {
            byte[] raw = new byte[tile.length - 1];
            System.arraycopy(tile, 1, raw, 0, raw.length);
            return container(id, ItemStack.deserializeItemsFromBytes(raw), dataVersion);
        }
        if (tile[0] == 'S') {
            // 'S' form, after the marker: for each side, four modified-UTF strings of component
            // JSON and a glow boolean, then one waxed boolean. A short input throws EOFException,
            // which is an IOException.
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(tile, 1, tile.length - 1));
            Component[][] text = new Component[2][4];
            boolean[] glow = new boolean[2];
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < 4; i++) text[side][i] = GsonComponentSerializer.gson().deserialize(input.readUTF());
                glow[side] = input.readBoolean();
            }
            return sign(id, new Lines(text, glow, input.readBoolean()), dataVersion);
        }
        // Any other leading byte yields null, meaning no tile data.
        return null;
    }

    /**
     * Empty or null slots are skipped, and each remaining item keeps its array index as Slot, so
     * sparse contents round-trip; e.g. items at indices 0 and 5 give an Items list of two
     * compounds with Slot 0 and Slot 5.
     */
    private static byte[] container(String id, ItemStack[] items, int dataVersion) throws IOException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null || items[i].isEmpty()) continue;
            list.add(nbt(items[i], i));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("Items", new Nbt.TagList(Nbt.COMPOUND, list));
        return new TileData(dataVersion, id, data).encode();
    }

    /** Writes sign lines in the front_text/back_text form. */
    private static byte[] sign(String id, Lines lines, int dataVersion) {
        return sign(id, lines, dataVersion, null);
    }

    /** Writes sign lines in the front_text/back_text form, keeping the dye colour of {@code source} if given. */
    private static byte[] sign(String id, Lines lines, int dataVersion, Map<String, Object> source) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (int side = 0; side < 2; side++) {
            Map<String, Object> sideTag = new LinkedHashMap<>();
            List<Object> msgs = new ArrayList<>();
            // Null lines are written as empty components, so messages always holds exactly four
            // entries.
            for (int i = 0; i < 4; i++) msgs.add(line(lines.text[side][i] == null ? Component.empty() : lines.text[side][i], dataVersion));
            // a list needs uniformly typed elements: if the lines mix types, every non-compound line
            // is wrapped as a text compound
            int type = Nbt.typeOf(msgs.get(0));
            if (!msgs.stream().allMatch(element -> Nbt.typeOf(element) == type)) {
                List<Object> fixed = new ArrayList<>();
                for (Object msg : msgs) {
                    if (msg instanceof Map<?, ?>) fixed.add(msg);
                    else {
                        Map<String, Object> wrapped = new LinkedHashMap<>();
                        wrapped.put("text", String.valueOf(msg));
                        fixed.add(wrapped);
                    }
                }
                msgs = fixed;
            }
            sideTag.put("messages", new Nbt.TagList(Nbt.typeOf(msgs.get(0)), msgs));
            // colour is taken from the source sign if present, else black, the vanilla default
            Map<String, Object> srcSide = source == null ? null : Nbt.compound(source, side == 0 ? "front_text" : "back_text");
            Object color = srcSide != null ? srcSide.get("color") : (source != null && side == 0 ? source.get("Color") : null);
            sideTag.put("color", color != null ? color : "black");
            // Glow and waxed are stored as bytes 1 or 0, which lines reads back through
            // Nbt.integer as non-zero or zero.
            sideTag.put("has_glowing_text", (byte) (lines.glow[side] ? 1 : 0));
            data.put(side == 0 ? "front_text" : "back_text", sideTag);
        }
        data.put("is_waxed", (byte) (lines.waxed ? 1 : 0));
        return new TileData(dataVersion, id, data).encode();
    }
}
