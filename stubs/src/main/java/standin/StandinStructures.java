// Stand-in of the Paper API: structure templates read from .nbt files in the worlds' generated and datapacks folders (loose or zipped) or the classpath.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.loot.Lootable;
import org.bukkit.structure.Palette;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.bukkit.util.BlockVector;

public final class StandinStructures implements StructureManager {
    private final StandinServer server;
    private final Map<NamespacedKey, Structure> registered = new LinkedHashMap<>();

    /** As on a server, the game's templates (the classpath's data/minecraft/structure) are held from the start. */
    StandinStructures(StandinServer server) {
        this.server = server;
        try {
            Path game = Path.of(getClass().getClassLoader().getResource("data/minecraft/structure").toURI());
            try (Stream<Path> s = Files.walk(game)) {
                for (Path p : s.filter(f -> f.toString().endsWith(".nbt")).toList()) {
                    String name = game.relativize(p).toString().replace('\\', '/');
                    loadStructure(NamespacedKey.minecraft(name.substring(0, name.length() - 4)), true);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    record Template(BlockVector size, List<Palette> palettes, int entities) implements Structure {
        @Override public BlockVector getSize() { return size; }
        @Override public List<Palette> getPalettes() { return palettes; }
        @Override public int getPaletteCount() { return palettes.size(); }
        @Override public int getEntityCount() { return entities; }
    }

    @Override public Map<NamespacedKey, Structure> getStructures() { return Collections.unmodifiableMap(registered); }

    /** Null when no file holds the template. */
    @Override
    public Structure loadStructure(NamespacedKey key, boolean register) {
        Structure s = registered.get(key);
        if (s != null) return s;
        byte[] bytes = find(key);
        if (bytes == null) return null;
        s = read(Nbt.read(bytes));
        if (register) registered.put(key, s);
        return s;
    }

    private byte[] find(NamespacedKey key) {
        String[] k = key.toString().split(":", 2);
        String file = k[0] + "/structure/" + k[1] + ".nbt";
        try {
            for (World w : server.getWorlds()) {
                Path generated = w.getWorldFolder().toPath().resolve("generated").resolve(file);
                if (Files.isRegularFile(generated)) return Files.readAllBytes(generated);
                Path packs = w.getWorldFolder().toPath().resolve("datapacks");
                if (!Files.isDirectory(packs)) continue;
                try (Stream<Path> s = Files.list(packs)) {
                    for (Path p : s.toList()) {
                        if (Files.isRegularFile(p.resolve("data").resolve(file))) return Files.readAllBytes(p.resolve("data").resolve(file));
                        if (!p.toString().endsWith(".zip")) continue;
                        try (ZipFile z = new ZipFile(p.toFile())) {
                            ZipEntry e = z.getEntry("data/" + file);
                            if (e != null) return z.getInputStream(e).readAllBytes();
                        }
                    }
                }
            }
            try (InputStream in = StandinStructures.class.getClassLoader().getResourceAsStream("data/" + file)) {
                return in == null ? null : in.readAllBytes();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** size, palette or palettes, blocks (pos, state, nbt with a LootTable) and entities of a template file. */
    private static Structure read(Map<String, Object> root) {
        List<?> palettes = root.containsKey("palettes") ? (List<?>) root.get("palettes") : List.of(root.get("palette"));
        List<Palette> out = new ArrayList<>();
        for (Object palette : palettes) {
            List<BlockState> states = new ArrayList<>();
            for (Object o : (List<?>) root.getOrDefault("blocks", List.of())) {
                Map<?, ?> b = (Map<?, ?>) o;
                List<?> pos = (List<?>) b.get("pos");
                Map<?, ?> state = (Map<?, ?>) ((List<?>) palette).get(((Number) b.get("state")).intValue());
                StandinState st = StandinState.of(StandinEntity.blockData(state), null, i(pos, 0), i(pos, 1), i(pos, 2));
                // Of a block's nbt this stub keeps only the LootTable; the game's palette states
                // carry the block's whole block entity data.
                if (b.get("nbt") instanceof Map<?, ?> nbt && nbt.get("LootTable") instanceof String table && st instanceof Lootable l)
                    l.setLootTable(new Loot(NamespacedKey.fromString(table)));
                states.add(st);
            }
            List<BlockState> blocks = List.copyOf(states);
            out.add(() -> blocks);
        }
        List<?> size = (List<?>) root.get("size");
        int entities = root.get("entities") instanceof List<?> l ? l.size() : 0;
        return new Template(new BlockVector(i(size, 0), i(size, 1), i(size, 2)), List.copyOf(out), entities);
    }

    private static int i(List<?> list, int index) { return ((Number) list.get(index)).intValue(); }
}
