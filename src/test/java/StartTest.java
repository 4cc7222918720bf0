/*
 * Checks that start-up finishes well inside the 4 s logo and reaches the sound question. SELECT
 * then answers Yes, turning sound on, and the main menu appears and logs its music m0.mid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// Job: start to the main menu
public class StartTest {
    @Test
    public void startsAtTheMainMenu() throws Exception {
        long started = System.currentTimeMillis();
        Game.start(true);
        assertTrue("a key skips the 4 s logo", System.currentTimeMillis() - started < 4000);
        assertEquals(Arrays.asList("Enable sound?"), Game.lines());
        assertEquals("Yes/No", Game.labels());
        Game.key(Game.SELECT);
        Game.await("the main menu", Game::atMainMenu);
        assertEquals(Arrays.asList("Play", "Options", "Help", "About", "Full game"), Game.lines());
        assertEquals("Select/Exit", Game.labels());
        assertEquals("sound on", 1, GameCanvas.settings[0]);
        Game.await("the menu music", () -> Game.out.indexOf("m0.mid") >= 0);
    }
}
