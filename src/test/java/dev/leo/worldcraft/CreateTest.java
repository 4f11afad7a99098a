/*
 * Formulas, caves, ores and images: generate, generatebiome, deform and its brush, calc, timeout,
 * caves, ore, ores, image list and images from a file or a link.
 */
package dev.leo.worldcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the formula, cave, ore and image commands as typed lines on one flat world, then checks
 * both the reply text and the blocks or biomes left behind. Each test first fixes a selection with
 * pos1 and pos2, or a position with tp, because these commands read one of them. The helpers count
 * blocks in a 32 by 32 column, build a small PNG in memory, and rewrite config.yml before a reload
 * that must report no errors. Commands later in the same test then see the new settings.
 */
class CreateTest extends PluginTest {

    /** How many blocks of the state lie in x and z 0..31, y0..y1. */
    private int count(String state, int y0, int y1) {
        // Compares the full block data text, so a state with properties only matches when it is
        // written with them, as in the lava check below.
        int n = 0;
        for (int x = 0; x < 32; x++) for (int y = y0; y <= y1; y++) for (int z = 0; z < 32; z++) {
            if (block(x, y, z).equals(state)) n++;
        }
        return n;
    }

    /** A 2×2 PNG: near white and near red on top, clear and near black below. */
    private static byte[] png() throws Exception {
        // Pixel (0, 1) is never set, so it keeps the zero ARGB value of a new image and stays
        // fully transparent; the image tests expect air there.
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xFFEAEBEB);
        img.setRGB(1, 0, 0xFFA12823);
        img.setRGB(1, 1, 0xFF15161A);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private void config(String yml) throws Exception {
        // Overwrites the whole file, so each call replaces every earlier setting instead of adding
        // to them.
        Files.writeString(folder.resolve("plugins/Worldcraft/config.yml"), yml);
        // Stops the test here if any setting failed to load, rather than letting a later check
        // fail for an unclear reason.
        assertTrue(run("/wc reload").contains("0 errors"));
    }

    @Test
    void generateSphere() {
        run("/wc pos1 0 -58 0", "/wc pos2 8 -50 8");
        assertTrue(run("/wc gen glass x^2+y^2+z^2<1 -h").contains("generate changed 134 blocks"));
        // The checks expect glass one block in from the z face but stone both on that face and at
        // the centre (4, -54, 4), so with -h only a shell changes.
        assertEquals("minecraft:glass", block(4, -54, 1));
        assertEquals("minecraft:stone", block(4, -54, 4));
        assertEquals("minecraft:stone", block(4, -54, 0));
        // A block with no formula is a usage error; the next lines check the exclusive placement
        // flags, a formula cut off after an operator, and a formula true on no block.
        assertTrue(run("/wc gen stone").contains("Usage: /wc generate"));
        assertTrue(run("/wc gen stone y<0 --raw -c").contains("Choose one of --raw, --offset and --center"));
        assertTrue(run("/wc gen stone x^2+ -o").contains("The formula ends too soon"));
        assertTrue(run("/wc gen stone x>1000").contains("The formula is true nowhere in the selection"));
    }

    @Test
    void generateBiome() {
        run("/wc pos1 0 60 0", "/wc pos2 15 70 15");
        assertTrue(run("/wc genbiome cherry_grove y>0").contains("cells become cherry_grove"));
        // The selection's world y runs from 60 to 70 and is positive throughout, yet only the
        // upper end changes, so the y in the formula is not world y.
        assertEquals("cherry_grove", host.world().getBiome(8, 70, 8).getKey().getKey());
        assertEquals("plains", host.world().getBiome(8, 60, 8).getKey().getKey());
        assertTrue(run("/wc genbiome plainz y>0").contains("Unknown biome 'plainz' (did you mean 'plains'?)"));
        assertTrue(run("/wc genbiome plains y>0 --preview").contains("Unknown option '--preview'"));
    }

    @Test
    void deformAndBrush() {
        run("/wc pos1 0 60 0", "/wc pos2 8 70 8");
        // Grass lies at y 64 on this flat world, and the check expects it one block higher
        // afterwards.
        run("/wc deform y-=1 -r");
        assertEquals("minecraft:grass_block[snowy=false]", block(4, 65, 4));
        assertTrue(run("/wc deform").contains("Usage: /wc deform"));
        assertTrue(run("/wc deform y+=0").contains("The formula moves no block"));
        assertTrue(run("/wc deform x*=100 -r").contains("The deform reads 69,399 blocks, more than your 50,000"));
        // The brush applies the same deform where the player looks, here straight down from (100,
        // 66, 100), so that ground also rises to y 65.
        run("/wc brush deform 3 y-=1 -r", "tp 100 66 100 0 90", "right");
        assertEquals("minecraft:grass_block[snowy=false]", block(100, 65, 100));
    }

    @Test
    void calcAndTimeout() {
        // 2^10 is 1024 and sqrt(16) is 4, which gives 1028.
        assertTrue(run("/wc calc 2^10 + sqrt(16)").contains("2^10 + sqrt(16) = 1028"));
        assertTrue(run("/wc calc").contains("Usage: /wc calc"));
        assertTrue(run("/wc calc while (1) { a++ }").contains("ran more than 100,000 steps"));
        assertTrue(run("/wc timeout 5000", "/wc timeout").contains("Formula time limit: 5000 ms (default 2000, at most 10000)"));
        assertTrue(run("/wc timeout 999999").contains("The timeout must be 1 to 10000 ms"));
        assertTrue(run("/wc timeout abc").contains("Usage: /wc timeout"));
        // 1ms is accepted with its unit; the 36 × 36 × 36 selection holds 46,656 blocks, enough
        // that both the formula and the caves exceed 1 ms.
        run("/wc timeout 1ms", "/wc pos1 0 0 0", "/wc pos2 35 35 35");
        assertTrue(run("/wc gen glass sin(x)*cos(y)>2").contains("The formula took more than 1 ms"));
        assertTrue(run("/wc caves").contains("The caves took more than 1 ms"));
    }

    @Test
    void cavesInStone() {
        run("/wc pos1 0 -62 0", "/wc pos2 31 -30 31");
        assertTrue(run("/wc caves 10 100 --rooms").contains("Caves planned"));
        // Air may appear only from y -54 up; the eight layers from -62 to -55 must keep no air,
        // and no still lava may appear in the cave band.
        assertTrue(count("minecraft:air", -54, -30) > 0);
        assertEquals(0, count("minecraft:air", -62, -55));
        assertEquals(0, count("minecraft:lava[level=0]", -54, -30));
        assertTrue(run("/wc caves 11").contains("The size goes from 1 to 10 (you wrote 11)"));
        assertTrue(run("/wc caves 3 40 x").contains("Usage: /wc caves"));
    }

    @Test
    void oreInMaskOnly() {
        run("/wc pos1 0 55 0", "/wc pos2 31 70 31");
        // With dirt as the mask, veins may land only in the layers from y 60 to 63 and never in
        // the layers around them.
        assertTrue(run("/wc ore dirt diamond_ore 17 100").contains("veins planned"));
        assertTrue(count("minecraft:diamond_ore", 60, 63) > 0);
        assertEquals(0, count("minecraft:diamond_ore", 55, 59) + count("minecraft:diamond_ore", 64, 70));
        assertTrue(run("/wc ore stone").contains("Usage: /wc ore"));
        // The two trailing numbers give a min y of 50 and a max y of 10, and the command checks
        // their order.
        assertTrue(run("/wc ore stone gold_ore 6 5 100 50 10").contains("The min y (50) is above the max y (10)"));
        assertTrue(run("/wc ore stone gold_ore 6 5 0").contains("No vein placed between y 55 and 70 (rarity 0)"));
    }

    @Test
    void oreSet() throws Exception {
        // Deepslate fills y -64 to -40; pos2 then lifts the selection to y 0, so the ores run
        // covers the deepslate band and the ground above it.
        run("/wc pos1 0 -64 0", "/wc pos2 23 -40 23", "/wc set deepslate", "/wc pos2 23 0 23");
        assertTrue(run("/wc ores -d --preview").contains("veins of coal, iron, copper, gold, redstone"));
        // Drops the pending preview so that no later line can confirm it.
        run("/wc cancel");
        config("ores:\n  list:\n    gem: {block: emerald_block, deepslate: gold_block, size: 8, per_chunk: 30, min_y: -64, max_y: 0}\n");
        assertTrue(run("/wc ores stone, deepslate").contains("veins of gem planned"));
        // The deepslate variant must land only up to y -40, and the normal block only above it.
        assertTrue(count("minecraft:gold_block", -64, -40) > 0 && count("minecraft:emerald_block", -39, 0) > 0);
        assertEquals(0, count("minecraft:gold_block", -39, 0) + count("minecraft:emerald_block", -64, -40));
        assertTrue(run("/wc ores --rooms").contains("Unknown option '--rooms'"));
        run("/wc pos1 0 10 0", "/wc pos2 5 20 5");
        // y 10 to 20 lies above gem's max y of 0.
        assertTrue(run("/wc ores").contains("No ore grows between y 10 and 20"));
    }

    @Test
    void imageFromFile() throws Exception {
        Path images = folder.resolve("plugins/Worldcraft/images");
        assertTrue(run("/wc img list").contains("No images in Worldcraft/images yet"));
        Files.write(images.resolve("logo.png"), png());
        assertTrue(run("/wc img list").contains("Images in Worldcraft/images: logo.png"));
        // Facing yaw 0 from (0.5, 65, 0.5), the wall stands at z 2 with the top row at y 66; pixel
        // column 1 lands at x -1, so the columns run toward negative x.
        run("tp 0.5 65 0.5 0 0", "/wc img logo.png --wall");
        assertEquals("minecraft:white_wool", block(0, 66, 2));
        assertEquals("minecraft:red_wool", block(-1, 66, 2));
        assertEquals("minecraft:air", block(0, 65, 2));
        assertEquals("minecraft:black_wool", block(-1, 65, 2));
        // Without --wall the image lies flat at y 65; at yaw 90, pixel (0, 0) goes to (10, 65, 2)
        // and pixel (1, 1) to (9, 65, 1).
        run("tp 10.5 65 0.5 0 90", "/wc img logo.png");
        assertEquals("minecraft:white_wool", block(10, 65, 2));
        assertEquals("minecraft:black_wool", block(9, 65, 1));
        assertTrue(run("/wc img").contains("Usage: /wc image"));
        assertTrue(run("/wc img photo.bmp").contains("'photo.bmp' is not an image name"));
        assertTrue(run("/wc img logo.pgn.png").contains("No image 'logo.pgn.png' in Worldcraft/images (did you mean 'logo.png'?)"));
        assertTrue(run("/wc img logo.png 5000").contains("5000 blocks is too big: at most 256"));
        assertTrue(run("/wc img logo.png --floor --wall").contains("Choose one of --floor and --wall"));
    }

    @Test
    void imageFromLink() throws Exception {
        byte[] png = png();
        // Port 0 lets the system pick a free port, which the link reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cat.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/cat.png";
            run("tp 0.5 65 0.5 0 0");
            // Links are off until the config change that follows.
            assertTrue(run("/wc img " + link).contains("Links are off on this server"));
            config("images:\n  links: true\n  allowed_hosts: [127.0.0.1]\n");
            assertTrue(run("/wc img " + link).contains("127.0.0.1/cat.png (2×2) becomes 2×2 blocks"));
            assertEquals("minecraft:red_wool", block(-1, 66, 2));
            // localhost reaches the same server but is refused, because the allowed host is
            // matched as written.
            assertTrue(run("/wc img " + link.replace("127.0.0.1", "localhost"))
                    .contains("Links to localhost are not allowed; allowed sites: 127.0.0.1"));
        } finally {
            // Runs in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
