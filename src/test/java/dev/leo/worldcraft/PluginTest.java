/*
 * Base of the tests that drive the plug-in as the runner does: a stand-in host with one world and
 * one op player, the plug-in loaded through plugin.yml and enabled, typed lines in, told text out.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

public abstract class PluginTest {

    @TempDir
    protected Path folder;
    protected Host host;

    @BeforeEach
    void start() {
        host = Host.start(folder);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** Runs each line as the player and returns everything printed, one line a row. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            for (String s : host.run(line)) {
                out.append(s).append('\n');
            }
        }
        return out.toString();
    }

    /** Fails, showing the output, unless it holds every part. */
    protected static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), out);
    }

    /** The biome at x, y, z, without its namespace. */
    protected String biome(int x, int y, int z) {
        return host.world().getBiome(x, y, z).getKey().getKey();
    }

    /** The block data at x, y, z as text. */
    protected String block(int x, int y, int z) {
        return host.world().getBlockData(x, y, z).getAsString();
    }
}
