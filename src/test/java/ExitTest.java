/*
 * Walks the exit path. Back at the main menu asks "Exit the game?" with Yes/No, and a second Back
 * (No) returns to the menu. Back then Select (Yes) opens the exit screen with Buy/Exit, and its
 * Back ends the MIDlet within 2 s without printing any platformRequest for the buy URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

// Job: exit (the question, the exit screen, the MIDlet ends)
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game.start(true);
        Game.key(Game.SELECT);
        Game.await("the main menu", Game::atMainMenu);
        Game.key(Game.BACK);
        Game.await("the question", () -> Game.menu() == 14);
        assertEquals(Arrays.asList("Exit the game?"), Game.lines());
        assertEquals("Yes/No", Game.labels());
        Game.key(Game.BACK);
        Game.await("the main menu", Game::atMainMenu);
        Game.key(Game.BACK);
        Game.key(Game.SELECT);
        Game.await("the exit screen", () -> Game.screen() == 1);
        assertEquals("Buy/Exit", Game.labels());
        Game.key(Game.BACK); // before the screen's 4 s are up
        Game.await("the end", 2000, Game::ended);
        assertFalse("no web page", Game.out.toString().contains(Game.URL));
    }
}
