import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The sprite archive /res.dat: DataFile reads it, Sprite decodes and draws its entries
public class ArchiveTest {
    @Test
    public void dataFileReadsTheArchive() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get(ArchiveTest.class.getResource("/res.dat").toURI()));
        DataFile.open("/res.dat");
        assertEquals(file.length, DataFile.length);
        assertEquals("the sprite ids 0..205", 206, DataFile.entryCount);
        DataFile.seek(0);
        // The archive's shorts are little endian.
        assertEquals("little endian", (file[0] & 255) | (file[1] & 255) << 8, DataFile.readShort());
        // Ids outside 0..205 select -2.
        assertEquals(-2, DataFile.select(-1));
        assertEquals(-2, DataFile.select(206));
        assertEquals(205, DataFile.select(205)); // the last entry runs to the end of the file
        byte[] buffer = new byte[8];
        DataFile.seek(file.length - 3);
        // read returns what it got, 0 at the end; readByte gives 0 past the end.
        assertEquals("only what there is", 3, DataFile.read(buffer));
        assertEquals(file[file.length - 1], buffer[2]);
        assertEquals(0, DataFile.read(buffer));
        assertEquals(0, DataFile.readByte());
        DataFile.open("/missing.dat"); // no archive: no entries, every sprite missing
        assertEquals(0, DataFile.entryCount);
        assertEquals(-2, DataFile.select(0));
    }

    @Test
    public void spriteDecodesAndDrawsItsFrames() throws Exception {
        // Image and Graphics need the emulator's device.
        Game.device();
        Sprite.loadIndex("/res.dat");
        Sprite arrows = Sprite.create(8, 0);
        arrows.finalizeFrames();
        assertEquals(4, arrows.getFrameCount());
        assertEquals(9, arrows.getMaxWidth());
        assertEquals(9, arrows.getMaxHeight());
        // drawn centred on (10, 10), so on 6..14: frame 0 points up, frame 1 down; the rest of the frame is transparent
        int[] up = draw(arrows, 0), down = draw(arrows, 1);
        assertEquals("the arrows' yellow", 0xFBEB1B, up[12 * 20 + 10]);
        assertEquals(BACKGROUND, up[6 * 20 + 6]);
        assertNotEquals(BACKGROUND, up[14 * 20 + 6]);
        assertNotEquals(BACKGROUND, down[6 * 20 + 6]);
        assertEquals(BACKGROUND, down[14 * 20 + 6]);
        // 206 is past the archive's last id.
        assertEquals("a missing sprite has no frames", 0, Sprite.create(206, 0).getFrameCount());

        // an archive of one masked sprite: two 2x2 frames of one size, red then blue, each with its mask
        Files.write(Paths.get(ArchiveTest.class.getResource("/res.dat").toURI()).resolveSibling("masked.dat"), new byte[] {
            1, 0, 1, 0, 0, 0, 15, 0, 0, 0, 3, 0x1F, 0, 0, 0x7C, // header, entry 0 at 15, palette: red, blue
            (byte) 0x88, 0, 2, 0, 2, 2, 0, 1, 1, 1, 1, 2, 2, 2, 2, 4, -1, 4, -1}); // 0x80 masked, 2 frames, pixels, masks
        Sprite.loadIndex("/masked.dat");
        Sprite masked = Sprite.create(0, 0);
        masked.finalizeFrames();
        assertEquals(0xFB0303, draw(masked, 0)[10 * 20 + 10]);
        assertEquals("the second frame, past the first one's mask", 0x0303FB, draw(masked, 1)[10 * 20 + 10]);
    }

    /**
     * Pixels the sprite leaves transparent keep this colour.
     */
    private static final int BACKGROUND = 0x123456;

    /**
     * A 20x20 image filled with BACKGROUND, with the frame drawn centred on (10, 10); alpha is
     * masked off so pixels compare as RGB. Pixel (x, y) is at y * 20 + x.
     */
    private static int[] draw(Sprite sprite, int frame) {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, 20, 20);
        sprite.draw(g, 10, 10, frame, 0);
        int[] rgb = new int[400];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }
}
