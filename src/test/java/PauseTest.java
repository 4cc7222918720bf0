/*
 * Plays into the first level and goes through each pause-menu choice with keys. It reads the
 * worker's x and the level's frame counter from GameLevel to tell whether the level was kept,
 * frozen or reset. The helpers level and pause wait until the expected screen, menu and labels are
 * showing, so each following key lands on the screen it is meant for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// Job: the pause menu in a level: continue, restart, level select, main menu
public class PauseTest {
    @Test
    public void pauseMenu() throws Exception {
        Game.start(true);
        Game.key(Game.SELECT);
        Game.await("the main menu", Game::atMainMenu);
        Game.open("Play");
        level();
        int start = workerX();
        Game.canvas.keyPressed(Game.RIGHT); // the worker walks; only the keys move it
        // Holding RIGHT for 400 ms and then waiting 200 ms lets the worker move and stop before
        // its x is read.
        Game.sleep(400);
        Game.canvas.keyReleased(Game.RIGHT);
        Game.sleep(200);
        int walked = workerX();
        assertTrue(walked > start);

        pause();
        assertEquals("Pause", Game.title());
        assertEquals(Arrays.asList("Continue", "Restart", "Level select", "Help", "Options", "Main menu"), Game.lines());
        assertEquals("Select/Continue", Game.labels());
        // The frame counter read while paused must stay the same over 300 ms.
        int frame = frameCount();
        Game.sleep(300);
        assertEquals("the level waits", frame, frameCount());
        Game.open("Continue");
        Game.await("the level", () -> Game.screen() == 5);
        assertEquals("the level as it was", walked, workerX());
        assertTrue(frameCount() >= frame);

        pause();
        Game.key(Game.BACK); // the right soft key continues too
        Game.await("the level", () -> Game.screen() == 5);
        pause();
        Game.open("Restart");
        Game.await("the level", () -> Game.screen() == 5);
        // Restart must put the worker back at the x read before it walked.
        assertEquals("the worker back at its start", start, workerX());

        pause();
        Game.open("Level select");
        assertEquals("Level select", Game.title());
        assertEquals(Arrays.asList("Are you sure?"), Game.lines());
        assertEquals("Yes/No", Game.labels());
        // BACK answers No and returns to the pause menu; SELECT then answers Yes and goes to the
        // board.
        Game.key(Game.BACK);
        Game.await("the pause menu", () -> Game.menu() == 1);
        Game.open("Level select");
        Game.key(Game.SELECT);
        level();
        pause();
        Game.open("Main menu");
        assertEquals("Main menu", Game.title());
        Game.key(Game.SELECT);
        Game.await("the main menu", Game::atMainMenu);
    }

    // FIRE on the board's first cell: the level, once it runs
    private static void level() {
        Game.await("the board", () -> Game.screen() == 3 && GameCanvas.rightLabelId == 3);
        Game.key(Game.FIRE);
        Game.await("the level", () -> Game.screen() == 5 && "-/Pause".equals(Game.labels()));
    }

    private static void pause() {
        Game.key(Game.BACK);
        Game.await("the pause menu", () -> Game.screen() == 6 && Game.menu() == 1);
    }

    private static int workerX() {
        // Column 4 of the player's row in spriteData holds x in 1/512 pixel, so >> 9 gives pixels;
        // for example 10240 >> 9 is 20.
        return ((int[][]) Game.field(GameLevel.class, "spriteData"))[(Integer) Game.field(GameLevel.class, "playerIndex")][4] >> 9;
    }

    private static int frameCount() {
        return (Integer) Game.field(GameLevel.class, "frameCount");
    }
}
