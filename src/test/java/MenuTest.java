/*
 * Drives one running game through the main menu and its Options, Help and About screens with
 * simulated keys. It checks titles, lines, soft-key labels, and what each choice stores in
 * GameCanvas and in the record store. The game starts once for the class, and each test is brought
 * back to the main menu before it runs. Because the tests share that game's state, each one should
 * end at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs: main menu navigation; sound and vibration options; reset progress; help texts; about.
// Each test starts and ends at the main menu.
public class MenuTest {
    /**
     * Runs once for the class: it starts the game, answers the opening question with SELECT and
     * waits for the main menu.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.start(true);
        Game.key(Game.SELECT);
        Game.await("the main menu", Game::atMainMenu);
    }

    @Before
    public void atMainMenu() {
        Game.home();
    }

    @Test
    public void mainMenuNavigation() {
        List<String> items = Arrays.asList("Play", "Options", "Help", "About", "Full game");
        // The checks start from whichever item is selected, so they hold whatever selection an
        // earlier test left behind.
        int first = items.indexOf(Game.selected());
        // Five RIGHT presses from index first reach first + 1 to first + 5 modulo 5, so the last
        // press lands back on the starting item; from Help (2) they go About, Full game, Play,
        // Options, Help.
        for (int i = 1; i <= items.size(); i++) { // RIGHT goes through the items and round
            Game.key(Game.RIGHT);
            assertEquals(items.get((first + i) % 5), Game.selected());
        }
        // The loop ended on first, so one LEFT selects (first + 4) % 5, the item before it; from
        // Play (0) that is Full game.
        Game.key(Game.LEFT);
        assertEquals(items.get((first + 4) % 5), Game.selected());
        Game.open("Options");
        assertEquals("Options", Game.title());
        List<String> options = Arrays.asList("Sound", "Vibration", "Reset");
        assertEquals(options, Game.lines());
        assertEquals("Select/Back", Game.labels());
        // The option after the selected one, wrapping from Reset back to Sound, which DOWN should
        // select.
        String next = options.get((options.indexOf(Game.selected()) + 1) % 3);
        Game.key(Game.DOWN);
        assertEquals(next, Game.selected());
        Game.key(Game.BACK);
        Game.await("the main menu", Game::atMainMenu);
        // Reopening checks that the submenu's selection outlived BACK; the last check shows the
        // main menu kept Options too.
        Game.open("Options"); // both menus keep their selection
        assertEquals(next, Game.selected());
        Game.key(Game.BACK);
        Game.await("the main menu", Game::atMainMenu);
        assertEquals("Options", Game.selected());
    }

    @Test
    public void soundAndVibrationOptions() throws Exception {
        Game.open("Options");
        Game.open("Sound");
        assertEquals("Enable sound?", Game.title());
        assertEquals(Arrays.asList("No", "Yes"), Game.lines());
        Game.open("No");
        assertEquals(Arrays.asList("Sound is off."), Game.lines());
        // settings[0] holds the sound choice and record()[0] its saved byte, so both must read 0
        // once No is chosen.
        assertEquals(0, GameCanvas.settings[0]);
        assertEquals("saved", 0, Game.record()[0]);
        // The output length before Continue, so the next check sees only output written after this
        // point.
        int mark = Game.out.length();
        Game.key(Game.FIRE); // Continue, without the menu's click
        Game.await("the options", () -> Game.menu() == 2);
        assertFalse(Game.out.substring(mark).contains("s24.wav"));
        Game.open("Sound");
        Game.open("Yes");
        assertEquals(Arrays.asList("Sound is on."), Game.lines());
        assertEquals(1, GameCanvas.settings[0]);
        assertEquals("saved", 1, Game.record()[0]);
        Game.key(Game.FIRE);
        // With sound back on, Continue must log the s24.wav click at or after mark.
        Game.await("the menu's click", () -> Game.out.indexOf("s24.wav", mark) >= 0);

        Game.open("Vibration");
        assertEquals("Enable vibration?", Game.title());
        Game.open("No");
        assertEquals(Arrays.asList("Vibration is off."), Game.lines());
        assertEquals(0, GameCanvas.settings[2]);
        assertEquals("saved", 0, Game.record()[2]);
        Game.key(Game.FIRE);
        Game.open("Vibration");
        Game.open("Yes");
        assertEquals(Arrays.asList("Vibration is on."), Game.lines());
        assertEquals(1, GameCanvas.settings[2]);
        assertEquals("saved", 1, Game.record()[2]);
        Game.key(Game.FIRE);
        Game.key(Game.BACK);
    }

    @Test
    public void resetProgress() throws Exception {
        GameCanvas.levelBest[0] = 3; // a medal, saved as a finished level saves it
        // Saving puts the medal into the record as well, so the later check of record()[19] shows
        // reset cleared the stored copy; level n's medal is record byte 19 + 2 * n.
        GameCanvas.saveSettings();
        Game.open("Options");
        Game.open("Reset");
        assertEquals("Reset", Game.title());
        assertEquals(ResourceLoader.getString(36), String.join(" ", Game.lines()));
        assertEquals("Yes/No", Game.labels());
        Game.key(Game.FIRE); // a question takes the soft keys only
        assertEquals(8, Game.menu());
        Game.key(Game.BACK);
        Game.await("the options", () -> Game.menu() == 2);
        assertEquals(3, GameCanvas.levelBest[0]);
        Game.open("Reset");
        // SELECT is Yes; afterwards the array entry and its saved byte must both be 0.
        Game.key(Game.SELECT);
        Game.await("the reset", () -> Game.menu() == 36);
        assertEquals(Arrays.asList("Progress has been reset."), Game.lines());
        assertEquals(0, GameCanvas.levelBest[0]);
        assertEquals("saved", 0, Game.record()[19]);
        Game.key(Game.SELECT);
        Game.key(Game.BACK);
    }

    @Test
    public void helpTexts() {
        Game.open("Help");
        assertEquals("Help", Game.title());
        List<String> topics = Arrays.asList("Goal", "Controls", "Menu", "Tips", "Full game");
        assertEquals(topics, Game.lines());
        // EN.txt line n is string n - 1; '|' ends a line; "Full game" is the JAD's C2M-Label-EN
        String[] texts = {ResourceLoader.getString(57), ResourceLoader.getString(58).replace('|', ' '),
                ResourceLoader.getString(59) + " Full game" + ResourceLoader.getString(61) + " " + ResourceLoader.getString(62),
                ResourceLoader.getString(63), ResourceLoader.getString(64)};
        // Each topic's lines, joined by spaces, must rebuild its text, and BACK must return to the
        // list with that topic still selected.
        for (int i = 0; i < topics.size(); i++) {
            Game.open(topics.get(i));
            assertEquals(topics.get(i), Game.title());
            assertEquals(texts[i], String.join(" ", Game.lines()));
            assertEquals("-/Back", Game.labels());
            Game.key(Game.BACK);
            Game.await("the topics", () -> Game.menu() == 4);
            assertEquals(topics.get(i), Game.selected());
        }
        Game.open("Controls");
        // The largest first line the view can show: with 12 lines and 8 visible it is 4.
        int end = Game.lines().size() - (Integer) Game.field(MenuScreen.class, "visibleCount");
        assertTrue("the controls scroll", end > 0);
        Game.canvas.keyPressed(Game.DOWN); // held: the text scrolls to its end and stops there
        Game.await("the end of the text", () -> firstVisible() == end);
        // Holding DOWN 300 ms past the end checks that the scroll stops there instead of running
        // on.
        Game.sleep(300);
        Game.canvas.keyReleased(Game.DOWN);
        assertEquals(end, firstVisible());
        Game.key(Game.UP);
        assertEquals(end - 1, firstVisible());
        Game.key(Game.BACK);
        Game.key(Game.BACK);
    }

    private static int firstVisible() {
        return (Integer) Game.field(MenuScreen.class, "firstVisible");
    }

    @Test
    public void about() {
        Game.open("About");
        assertEquals("About", Game.title());
        List<String> lines = Game.lines();
        assertEquals(Arrays.asList("BoxAL", "Demo v1.0.0", ""), lines.subList(0, 3)); // MIDlet-Name, MIDlet-Version
        // After the name, version and blank line, the remaining lines must join to the two
        // resource strings.
        assertEquals(ResourceLoader.getString(43) + " " + ResourceLoader.getString(44), String.join(" ", lines.subList(3, lines.size())));
        assertEquals("-/Back", Game.labels());
        Game.key(Game.BACK);
    }
}
