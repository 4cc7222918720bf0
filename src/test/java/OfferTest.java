/*
 * Checks both routes to the full-version web page: the main menu's Full game item with its Buy
 * key, and Buy on the exit screen reached by BACK then SELECT. Each route ends the game, so the
 * game is restarted between them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job: the full-version offer (JAD with C2M-BuySetup menu,exit): the menu's item and the exit screen's link
public class OfferTest {
    @Test
    public void offerOpensTheWebPage() throws Exception {
        Game.start(true);
        Game.key(Game.SELECT);
        Game.await("the main menu", Game::atMainMenu);
        Game.open("Full game"); // the JAD's C2M-Label-EN
        assertEquals("Full game", Game.title());
        assertEquals(ResourceLoader.getString(41), String.join(" ", Game.lines()));
        assertEquals("Buy/Back", Game.labels());
        Game.key(Game.SELECT);
        Game.await("the web page", () -> Game.out.indexOf(Game.URL) >= 0);
        Game.await("the end", Game::ended);

        Game.restart();
        Game.await("the main menu", Game::atMainMenu);
        // Output before this point already holds the first page request, so the second search
        // starts here.
        int mark = Game.out.length();
        Game.key(Game.BACK);
        Game.key(Game.SELECT);
        Game.await("the exit screen", () -> Game.screen() == 1);
        Game.key(Game.SELECT); // Buy
        Game.await("the web page", () -> Game.out.indexOf(Game.URL, mark) >= 0);
        Game.await("the end", Game::ended);
    }
}
