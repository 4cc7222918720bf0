import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs BoxAL in MicroEmulator's headless mode, as the phone runs it, and drives it by its keys. The game keeps its
// state in statics: each test class (a JVM of its own) starts it once.
final class Game {
    /**
     * Key codes as the canvas gets them; -6 and -7 are the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;
    static final String URL = "http://localhost/boxal-full";
    // all the game printed: its "sound: ..." lines, the emulator's note of a platformRequest
    static final StringBuffer out = new StringBuffer();
    static MIDlet midlet;
    static GameCanvas canvas;

    // Starts the MIDlet (buy: the JAD asks for the full-version offer in the menu and on the exit screen) and
    // returns at its first question, "Enable sound?"
    static void start(boolean buy) throws Exception {
        PrintStream console = System.out;
        // Copies each byte to the console and to out, one char per byte.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                out.append((char) b);
            }
        }, true));
        // A new JAD for each start, deleted when the JVM ends; buy adds the C2M-BuySetup line.
        Path jad = Files.createTempFile("boxal", ".jad");
        jad.toFile().deleteOnExit();
        Files.write(jad, ("MIDlet-1: BoxAL,,BoxALMidlet\nMIDlet-Name: BoxAL\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-Vendor: BoxAL\nMIDlet-Jar-URL: boxal.jar\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nC2M-URL-EN: " + URL + "\nC2M-Label-EN: Full game\n"
                + (buy ? "C2M-BuySetup: menu,exit\n" : "")).getBytes(StandardCharsets.ISO_8859_1));
        // The system class loader loads the game, so the test's classes and statics are the game's
        // own.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.toString(), "BoxALMidlet"});
        boot();
        await("Enable sound?", () -> menu() == 15);
    }

    // Once the MIDlet has ended, starts it again in the same emulator, whose record store stays
    static void restart() throws Exception {
        await("the end", Game::ended);
        sleep(300); // the old game loop ends
        // Starts the MIDlet again through the emulator's existing instance.
        Common.class.getMethod("initMIDlet", boolean.class).invoke(field(Common.class, "instance"), true);
        boot();
    }

    private static void boot() {
        // Sets midlet while checking, once the new MIDlet shows its canvas.
        await("the game's canvas", () -> (midlet = MIDletBridge.getCurrentMIDlet()) instanceof BoxALMidlet
                && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        await("the logo", () -> GameCanvas.view == 1);
        key(FIRE); // skips the logo
    }

    // The emulator's device alone, no MIDlet: what Image and Graphics need
    static void device() {
        Headless.main(new String[0]);
    }

    static boolean ended() {
        // Both must hold: the emulator has a different MIDlet, and the game loop's flag is down.
        return MIDletBridge.getCurrentMIDlet() != midlet && !ResourceLoader.running;
    }

    // A quick tap. Returns once the game has taken it and can take the same key again: the soft keys set a flag
    // that the next frame clears; the others stay buffered for at least 100 ms, then need one frame without them
    static void key(int code) {
        // Press and release come at once; the game still counts the key because keys are buffered.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        await("key " + code + " taken", () -> (Integer) field(GameCanvas.class, "keyBufferedState") == 0
                && !(Boolean) field(GameCanvas.class, "leftPressed") && !(Boolean) field(GameCanvas.class, "rightPressed"));
        // Lets the frame after the one that cleared the key end.
        sleep(70);
    }

    // Moves to a menu item and selects it
    static void open(String item) {
        // Horizontal menus step with RIGHT, others with DOWN; at most 8 steps.
        int next = (Boolean) field(MenuScreen.class, "scrollsHorizontally") ? RIGHT : DOWN;
        for (int i = 0; i < 8 && !item.equals(selected()); i++) key(next);
        assertEquals(item, selected());
        key(FIRE);
    }

    // Back to the main menu from wherever a failed test left the game
    static void home() {
        // With no right label (-1), Select leaves the screen; otherwise Back does.
        for (int i = 0; i < 5 && !atMainMenu(); i++) key(GameCanvas.rightLabelId == -1 ? SELECT : BACK);
        assertTrue("at the main menu", atMainMenu());
    }

    // The menu's state once its script has run (-1 before: the state is set first, then the menu built)
    static int menu() {
        return (Integer) field(MenuScreen.class, "itemCount") > 0 ? (Integer) field(MenuScreen.class, "state") : -1;
    }

    // The board's own state: 3 once it takes keys
    static int board() {
        return (Integer) field(BoardScreen.class, "state");
    }

    static int screen() {
        return (Integer) field(GameCanvas.class, "state");
    }

    // The main menu's script runs as state 0, or 44/45 after the first question
    static boolean atMainMenu() {
        int state = menu();
        return screen() == 2 && (state == 0 || state == 44 || state == 45);
    }

    // The menu's lines as shown: its items, or its text wrapped to the screen
    static List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (Object line : ((ItemCache) field(MenuScreen.class, "items")).items.toArray()) lines.add(text((byte[]) line));
        return lines;
    }

    static String title() {
        return text((byte[]) field(MenuScreen.class, "textBytes"));
    }

    static String selected() {
        return lines().get((Integer) field(MenuScreen.class, "selectedIndex"));
    }

    // The soft-key labels, "left/right", "-" for none
    static String labels() {
        return label(GameCanvas.leftLabelId) + "/" + label(GameCanvas.rightLabelId);
    }

    private static String label(int id) {
        return id == -1 ? "-" : ResourceLoader.getString(id);
    }

    // Font.encodeText's bytes: 4 header bytes, then the characters
    static String text(byte[] encoded) {
        // One byte per character, as ISO-8859-1.
        return new String(encoded, 4, encoded.length - 4, StandardCharsets.ISO_8859_1);
    }

    // The saved record as ints: settings[0..18], then levelBest[i] and levelStars[i] pairs
    static int[] record() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                RecordStore.openRecordStore("BoxAL", false).getRecord(1)));
        // 19 settings, then 100 pairs: 219 ints, read big-endian as DataInputStream does.
        int[] ints = new int[219];
        for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
        return ints;
    }

    // From here on the test runs the game's frames itself, each drawn into an image: the loop thread ends
    private static Graphics graphics;

    static void byHand() throws InterruptedException {
        // Clearing running ends the loop; joining its thread keeps two threads from running frames
        // at once.
        ResourceLoader.running = false;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            for (StackTraceElement call : thread.getStackTrace())
                if (call.getClassName().equals("ResourceLoader") && call.getMethodName().equals("run")) thread.join();
        // Frames are painted into an image the size of the canvas.
        graphics = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
    }

    static void tick(String what, int frames, BooleanSupplier until) {
        // Fails on reaching frames without the condition, so at most that many frames run.
        for (int i = 0; !until.getAsBoolean(); i++) {
            if (i == frames) fail("no " + what + " within " + frames + " frames; screen " + screen());
            frame();
        }
    }

    private static void frame() {
        canvas.update();
        canvas.paint(graphics);
    }

    // By hand: holds a key down until a condition is met (a tap: for one frame), lets it go, and runs a frame
    // without it. The frames run once the 100 ms key buffer is over: they see the key just as long as it is down
    static void hold(int code, BooleanSupplier until) {
        canvas.keyPressed(code);
        // Longer than the 100 ms buffer, so the frames see the key as held.
        sleep(110);
        tick("key " + code + " done", 400, until);
        canvas.keyReleased(code);
        frame();
        frame();
    }

    static void await(String what, BooleanSupplier condition) {
        await(what, 5000, condition);
    }

    static void await(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms until millis have passed, then fails naming the screen and menu.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no " + what + " within " + millis + " ms; screen " + screen() + ", menu " + menu());
            sleep(20);
        }
        sleep(30); // the frame that met it ends
    }

    static Object field(Class<?> owner, String name) {
        try {
            // Static fields only: get(null).
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
