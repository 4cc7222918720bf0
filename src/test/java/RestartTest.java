import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// Job: the settings kept in the record store across a restart
public class RestartTest {
    @Test
    public void settingsKeptAcrossARestart() throws Exception {
        Game.start(true);
        Game.key(Game.BACK); // "Enable sound?" No
        Game.await("the main menu", Game::atMainMenu);
        // Set in memory only; the Vibration answer below saves it with the rest.
        GameCanvas.levelBest[2] = 4; // a medal
        Game.open("Options");
        Game.open("Vibration");
        Game.open("No"); // saves all
        Game.key(Game.SELECT); // Continue
        Game.key(Game.BACK); // to the main menu
        Game.key(Game.BACK); // Exit
        Game.key(Game.SELECT); // Yes
        Game.await("the exit screen", () -> Game.screen() == 1);
        // Exit on the exit screen ends the game without the offer.
        Game.key(Game.BACK); // Exit
        Game.restart();
        Game.await("the main menu", Game::atMainMenu);
        assertEquals("sound", 0, GameCanvas.settings[0]);
        assertEquals("vibration", 0, GameCanvas.settings[2]);
        assertEquals("medal", 4, GameCanvas.levelBest[2]);
        // Sound answered No before the restart stays off, so no menu music plays.
        assertFalse("no music with the sound off", Game.out.toString().contains("m0.mid"));
    }
}
