import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

// Job: the full-version offer, hidden when the JAD has no C2M-BuySetup; the exit screen then ends by itself
public class NoOfferTest {
    @Test
    public void offerHiddenWithoutBuySetup() throws Exception {
        Game.start(false);
        Game.key(Game.SELECT);
        Game.await("the main menu", Game::atMainMenu);
        assertEquals(Arrays.asList("Play", "Options", "Help", "About"), Game.lines());
        // BACK asks to exit and SELECT answers Yes.
        Game.key(Game.BACK);
        Game.key(Game.SELECT);
        Game.await("the exit screen", () -> Game.screen() == 1);
        assertEquals("-/-", Game.labels());
        // With no offer, SELECT on the exit screen does nothing and the game keeps running.
        Game.key(Game.SELECT); // no link
        assertFalse(Game.ended());
        // The 10 s limit covers the 8 s the exit screen takes on its own.
        Game.await("the end", 10000, Game::ended); // its text, then the logo: 8 s
        assertFalse("no web page", Game.out.toString().contains(Game.URL));
    }
}
