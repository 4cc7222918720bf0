import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// GameLevel reads a level from /m.dat (map), /s.dat (spawns) and /tiledata.dat (tile flags): each file an offset
// table, then run-length coded entries (a count c >= 128: the next byte c - 125 times; c < 128: c + 1 bytes as they
// are), 16-bit words little-endian
public class LevelFileTest {
    // level 77 as /work/gen/make_levels.py wrote it: W worker, C creature, E exit stand on the floor below them
    private static final String[] MAP = {
            "#..................#",
            "#..................#",
            "#..................#",
            "#.C.............E..#",
            "######T...##########",
            "#.....H............#",
            "#.....H............#",
            "#.W...H............#",
            "####################",
            "####################"};

    @Test
    public void levelReadFromTheDataFiles() {
        // The device and screen come up first; mode 77 selects the level drawn in MAP.
        Game.device();
        GameScreen.init();
        GameLevel.setGameMode(77);
        GameLevel.loadLevel();
        GameLevel.resetLevel();
        assertEquals(20, Game.field(GameLevel.class, "mapCols"));
        assertEquals(10, Game.field(GameLevel.class, "mapRows"));
        byte[][] types = (byte[][]) Game.field(GameLevel.class, "tileTypes"), decor = (byte[][]) Game.field(GameLevel.class, "tileDecor");
        short[][] flags = (short[][]) Game.field(GameLevel.class, "tileFlags");
        for (int row = 0; row < MAP.length; row++) {
            byte[] expected = new byte[20];
            for (int col = 0; col < 20; col++) {
                // indexOf is -1 for any char outside "#HT", so '.', W, C and E all count as floor.
                int tile = "#HT".indexOf(MAP[row].charAt(col));
                // Shifting by one indexes the table: '.' -1 gives 0, '#' 0 gives 1, 'H' 1 gives
                // 22, 'T' 2 gives 23.
                expected[col] = (byte) new int[] {0, 1, 22, 23}[tile + 1];
                // tile flags: 1 solid, 0x10 ladder; a ladder's top is both
                assertEquals(row + "," + col, new int[] {0, 1, 0x10, 0x11}[tile + 1], flags[col][row]);
            }
            // tileTypes is indexed row first, while tileFlags above is indexed column first.
            assertArrayEquals("row " + row, expected, types[row]);
            assertArrayEquals("no decor", new byte[20], decor[row]);
        }
        // the spawns (type, x, y in pixels), the first worker the player
        int[][] sprites = (int[][]) Game.field(GameLevel.class, "spriteData");
        List<String> spawns = new ArrayList<>();
        // The spawns form a list through field 3, from spriteHead to -1; type 1 entries are
        // skipped.
        for (int i = (Integer) Game.field(GameLevel.class, "spriteHead"); i != -1; i = sprites[i][3])
            if (sprites[i][0] != 1) spawns.add(sprites[i][0] + " " + (sprites[i][4] >> 9) + "," + (sprites[i][5] >> 9));
        // The order checked is the list's order from spriteHead.
        assertEquals(Arrays.asList("29 132,31", "11 20,31", "10 20,63"), spawns);
        assertEquals(10, sprites[(Integer) Game.field(GameLevel.class, "playerIndex")][0]);
    }
}
