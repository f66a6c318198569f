/*
 * Reads the game's data files through the methods that use them. It checks that each image in
 * r.bin is a whole PNG that loads, that every SoundPlayer sound has data, and that each map in
 * l.bin is at least as large as the course it serves. It also checks that each player's sprites
 * carry that player's colour, read from c.bin.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The data files as their readers take them: r.bin and s.bin, l.bin's maps, and
 * the sprites whose palette loadSprite swaps for a player's colours.
 */
public class ResourcesTest {

    private static Object canvas() {
        return Emu.canvas();
    }

    @Test
    public void everyImageAndSoundIsWhole() {
        // A whole PNG starts with the signature byte 0x89 and ends with the IEND chunk, whose type
        // sits 8 bytes from the end, just before its 4-byte CRC.
        for (int p = 0; p < 18; ++p) {
            byte[] png = (byte[]) Emu.call(canvas(), "readSpriteBytes", Integer.valueOf(p), "r.bin");
            assertEquals((byte) 0x89, png[0]);
            assertEquals("IEND", new String(png, png.length - 8, 4));
            assertNotNull(Emu.call(canvas(), "loadImage", Integer.valueOf(p), "r.bin"));
        }
        Object[] sounds = (Object[]) Emu.get(Emu.gameClass("SoundPlayer"), "sounds");
        assertEquals(16, sounds.length);
        for (int i = 0; i < sounds.length; ++i) {
            assertNotNull(Emu.get(sounds[i], "data"));
        }
    }

    @Test
    public void mapsFitTheCoursesThatScrollOverThem() {
        Class c = Emu.gameClass("SurvivorCanvas");
        // Minimum width and height for each of the 5 maps; larger maps pass.
        int[][] least = { { 15, 33 }, { 197, 17 }, { 15, 17 }, { 92, 16 }, { 15, 15 } };
        for (int n = 0; n < 5; ++n) {
            Emu.call(c, "loadMap", Integer.valueOf(n));
            int w = Emu.getInt(c, "mapWidth");
            int h = Emu.getInt(c, "mapHeight");
            assertTrue("map " + n + " is " + w + "x" + h, w >= least[n][0] && h >= least[n][1]);
            // One byte per map cell, so a 15 by 33 map must hold exactly 495 bytes.
            assertEquals(w * h, ((byte[]) Emu.get(c, "mapData")).length);
        }
    }

    @Test(timeout = 20000)
    public void spritesTakeEachPlayersColours() throws Exception {
        Class c = Emu.gameClass("SurvivorCanvas");
        // 150 bytes for 5 players gives 30 per player; the first three of each block are taken as
        // red, green and blue, so player 1 reads bytes 30 to 32.
        byte[] colours = new byte[150];
        new java.io.DataInputStream(Emu.midlet().getClass().getResourceAsStream("/c.bin")).readFully(colours);
        int[] frames = { 0, 1, 2, 4 };
        for (int player = 0; player < 5; ++player) {
            int rgb = (colours[player * 30] & 0xFF) << 16 | (colours[player * 30 + 1] & 0xFF) << 8 | colours[player * 30 + 2] & 0xFF;
            for (int f = 0; f < frames.length; ++f) {
                Image sprite = (Image) Emu.call(c, "loadSprite", Integer.valueOf(player), Integer.valueOf(frames[f]));
                int[] pixel = new int[1];
                // Only the top-left pixel is compared, with the alpha byte masked off.
                sprite.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                assertEquals("player " + player + ", frames " + frames[f], rgb, pixel[0] & 0xFFFFFF);
            }
        }
    }
}
