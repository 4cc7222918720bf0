/*
 * Suspends and resumes the MIDlet at the main menu through MicroEmulator's MIDletAccess. It checks
 * that the soft labels go blank, the menu music pauses and resumes, and the selected item
 * survives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// Job: suspend and resume
public class SuspendTest {
    @Test
    public void suspendAndResume() throws Exception {
        Game.start(true);
        Game.key(Game.SELECT);
        Game.await("the main menu", Game::atMainMenu);
        assertTrue(Game.out.indexOf("sound: play m0.mid") >= 0);
        String item = Game.selected();
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Game.midlet);
        phone.pauseApp(); // a call comes in
        assertEquals("-/-", Game.labels());
        Game.await("the music paused", () -> Game.out.indexOf("sound: pause m0.mid") >= 0);
        phone.startApp();
        Game.key(Game.RIGHT); // the first key only wakes the game
        assertEquals("Select/Exit", Game.labels());
        // RIGHT only woke the game, so the selection must be the one read before the pause.
        assertEquals(item, Game.selected());
        Game.await("the music again", () -> Game.out.indexOf("sound: resume m0.mid") >= 0);
    }
}
