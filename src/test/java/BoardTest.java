/*
 * Checks the level board in the running game. With medals saved on the first four levels, Play
 * opens a board where RIGHT steps through all five levels, each one open and named, and the first
 * four show a medal cell. Once the last level also has a medal, the next Play first shows the
 * completion message, which is stored in settings[3] and in the saved record. After that message
 * the board shows all five medals, and a later Play no longer shows it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// Job: the board: its five levels, their medals, and the message once every level has one
public class BoardTest {
    /**
     * Level codes in board order: levelBest is indexed by these codes, and the board's pair table
     * holds them at the odd positions.
     */
    private static final int[] CODES = {56, 77, 50, 53, 8};
    private static final List<String> NAMES = Arrays.asList("Over the Wall", "Up the Ladder", "Two Workers", "The Climber", "The Pit");

    @Test
    public void boardShowsLevelsMedalsAndTheMessage() throws Exception {
        Game.start(true);
        Game.key(Game.SELECT);
        Game.await("the main menu", Game::atMainMenu);
        // A best of 4 shows on the board as cell state 7.
        for (int i = 0; i < 4; i++) GameCanvas.levelBest[CODES[i]] = 4; // medals, saved as finished levels save them
        GameCanvas.saveSettings();
        play();
        assertEquals("Select/Back", Game.labels());
        for (int i = 0; i < 5; i++) { // RIGHT steps through the levels: all open, the first four with their medal
            assertEquals(i, Game.field(BoardScreen.class, "selectedIndex"));
            assertEquals(NAMES.get(i), name());
            assertEquals(CODES[i], GameScreen.levelData[0][2 * i + 1]);
            assertFalse("open", ((boolean[]) Game.field(BoardScreen.class, "fixedItems"))[i]);
            assertEquals(i < 4 ? 7 : 0, cells()[i]);
            Game.await("the board's keys", () -> (Integer) Game.field(BoardScreen.class, "frame") >= 12);
            Game.key(Game.RIGHT);
        }
        assertEquals(4, Game.field(BoardScreen.class, "selectedIndex"));
        assertEquals("no message with a level to go", 0, GameCanvas.settings[3]);
        Game.key(Game.BACK);
        Game.await("the main menu", Game::atMainMenu);

        // Code 8 is the fifth level, so now every level has a medal.
        GameCanvas.levelBest[8] = 4;
        GameCanvas.saveSettings();
        play();
        assertEquals(ResourceLoader.getString(101), String.join(" ", lines("titleLines", MenuScreen.class)));
        assertEquals("Continue/-", Game.labels());
        assertEquals(4, GameCanvas.settings[3]);
        assertEquals("saved", 4, Game.record()[3]);
        Game.key(Game.FIRE);
        // Board state 3 is the board taking keys after the message.
        Game.await("the board's keys", () -> Game.board() == 3);
        assertFalse(message());
        assertEquals(7, cells()[4]);
        Game.key(Game.BACK);
        Game.await("the main menu", Game::atMainMenu);
        play();
        assertFalse("shown once", message());
    }

    // Play: the board, once it takes keys (Back shows) or shows the message
    private static void play() {
        Game.open("Play");
        // rightLabelId 3 is the Back label, which the board shows once it takes keys.
        Game.await("the board", () -> Game.screen() == 3 && (GameCanvas.rightLabelId == 3 || message()));
    }

    private static boolean message() {
        return (Boolean) Game.field(BoardScreen.class, "messageShown");
    }

    private static int[] cells() {
        return (int[]) Game.field(BoardScreen.class, "cellStates");
    }

    private static String name() {
        return String.join(" ", lines("subLabels", BoardScreen.class));
    }

    /**
     * Each item is Font-encoded bytes, which Game.text turns back into characters.
     */
    private static List<String> lines(String name, Class<?> owner) {
        List<String> lines = new ArrayList<>();
        for (Object line : ((ItemCache) Game.field(owner, name)).items.toArray()) lines.add(Game.text((byte[]) line));
        return lines;
    }
}
