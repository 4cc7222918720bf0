/*
 * Checks the bitmap font made by new Font(0) and MenuScreen.wrapText directly, with only the
 * device set up and no game started. The drawing checks render black text on a white off-screen
 * image made by paper. They then probe rectangles with ink for any non-white pixel, so they test
 * where text lands rather than its shape.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Text: Font (small text, /font0.dat) encodes, measures and wraps; MenuScreen.wrapText splits menu texts into lines
public class TextTest {
    private static Font font;

    @BeforeClass
    public static void load() {
        Game.device();
        font = new Font(0);
        GameCanvas.fonts[0] = font; // the font wrapText measures with
    }

    private static int width(String text) {
        // Pixel width of text, as the font measures its encoded bytes.
        return font.measureWidth(font.encodeText(text));
    }

    @Test
    public void fontEncodesAndMeasures() {
        assertArrayEquals("4 header bytes; no glyph for é", new byte[] {0, 0, 0, 0, 'A', 'b', ' ', 0}, font.encodeText("Ab é"));
        assertEquals(5, width("A"));
        assertEquals("5-pixel glyphs, 1 pixel apart", 11, width("Ab"));
        assertEquals("a newline ends the measure", 11, width("Ab\nxyz"));
        assertEquals(0, width(""));
    }

    @Test
    public void drawWrappedBreaksAtSpaces() {
        Graphics g = paper();
        int line = font.getLineHeight();
        int drawn = font.drawWrapped(g, "one two three four five six seven eight nine ten", 0, 0, 60, 20);
        // drawWrapped packs its result: the low 10 bits hold the height drawn and the bits above
        // hold the widest line, so with a 10-pixel line five lines read 50 after & 0x3FF.
        assertEquals("five lines high", 5 * line, drawn & 0x3FF);
        assertTrue("no line wider than 60", drawn >> 10 <= 60);
        assertTrue("the fifth line drawn", ink(0, 4 * line, 60, line));
        // Pixels 61 to 175 must stay white, which shows every wrapped line kept within the
        // 60-pixel width.
        assertFalse("nothing right of 60", ink(61, 0, 115, 60));
        assertEquals("a short text keeps one line", line, font.drawWrapped(g, "short", 0, 0, 60, 20) & 0x3FF);
        assertEquals("a newline breaks", 2 * line, font.drawWrapped(g, "a\nb", 0, 0, 60, 20) & 0x3FF);
    }

    @Test
    public void drawWavedBreaksLinesAndSkipsMissingGlyphs() {
        Graphics g = paper();
        int line = font.getLineHeight();
        // Anchored at the top and centred horizontally at x 88, the middle of the 176-pixel image.
        font.drawWaved(g, font.encodeText("Ab\nB \u00e9"), 88, 0, Graphics.TOP | Graphics.HCENTER, null, 0, 0);
        int left = 88 - (width("B \u00e9") >> 1); // centred as the first line
        // A one-pixel column at left must hold ink, while everything left of it on the second line
        // stays white.
        assertTrue("the second line, one line down", ink(left, line, 1, line));
        assertFalse(ink(0, line, left, line));
        assertFalse("two lines", ink(0, 2 * line, 176, 60 - 2 * line));
    }

    private static Image image;

    // Black text on a white 176x60 image
    private static Graphics paper() {
        image = Image.createImage(176, 60);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 60);
        font.setColor(0);
        return g;
    }

    private static boolean ink(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        // The alpha byte is masked off, so only the colour decides whether a pixel counts as ink.
        for (int pixel : rgb) if ((pixel & 0xFFFFFF) != 0xFFFFFF) return true;
        return false;
    }

    @Test
    public void wrapTextSplitsLines() {
        assertEquals(Arrays.asList("Walk: LEFT.", "Climb: UP."), wrap("Walk: LEFT.|Climb: UP.", 154));
        assertEquals("control characters end lines", Arrays.asList("Demo v1.0.0", ""), wrap("Demo v1.0.0\n\n", 154));
        // Leading spaces are dropped rather than kept as an empty line.
        assertEquals(Arrays.asList("lead"), wrap("  lead", 60));
        assertEquals("a word wider than the width keeps a line of its own",
                Arrays.asList("abcdefghijklmnopqrstuvwxyz", "more"), wrap("abcdefghijklmnopqrstuvwxyz more", 30));
        String text = "one two three four five six seven eight nine ten";
        List<String> lines = wrap(text, 60);
        // Joining the lines with single spaces must rebuild the text, so no word is lost or split.
        // Each line must fit in 60 and be greedy, since the next line's first word would push it
        // past 60.
        assertEquals(text, String.join(" ", lines));
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(lines.get(i), width(lines.get(i)) <= 60);
            if (i + 1 < lines.size()) assertTrue("the next word would not fit", width(lines.get(i) + " " + lines.get(i + 1).split(" ")[0]) > 60);
        }
    }

    private static List<String> wrap(String text, int width) {
        // wrapText appends each line to the cache's items as encoded bytes, which Game.text turns
        // back into strings.
        ItemCache lines = new ItemCache();
        MenuScreen.wrapText(text, width, lines);
        List<String> result = new ArrayList<>();
        for (Object line : lines.items) result.add(Game.text((byte[]) line));
        return result;
    }
}
