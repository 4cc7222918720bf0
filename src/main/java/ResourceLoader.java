/*
 * Supplies the game's phone-side services around an abstract canvas: a subclass supplies update,
 * paintFrame and the key and suspend hooks, and run calls update, repaints and sleeps out the rest
 * of each 50 ms frame. The soft keys -6 and -7 go to markKeyPressed, and every other key goes to
 * the subclass's handlers. Strings come from one text file per language and are cached until the
 * language or base path changes. Until setSoundNames runs, the player table is empty and every
 * play call returns at once.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// The phone side of the game: the loop, keys, record store, strings, data files and sound
public abstract class ResourceLoader extends Canvas implements Runnable {
    /**
     * The frame length: 50 ms aims at 20 frames a second, and a frame that overruns it gets no
     * sleep.
     */
    static final int FRAME_MILLIS = 50;
    static ResourceLoader canvas;
    static boolean running;
    /**
     * While busy is set, run never sleeps between frames.
     */
    static boolean busy;
    private static long frameStart;
    int canvasWidth;
    int canvasHeight;

    static String[] languageCodes = { "EN" };
    static int[] languageAvailable = { 1 };
    static int languageIndex;
    private static String basePath = "/language";
    private static String[] strings;
    /**
     * -1 means no strings are loaded yet; getString reloads whenever this differs from
     * languageIndex.
     */
    private static int stringsLanguage = -1;
    static int resourceOffset;
    static int resourceLength;

    private static String[] soundNames = new String[0];
    private static Player[] players = new Player[0];
    private static boolean soundOn = true;
    private static Player pausedMusic;
    private static final String STORE_NAME = "BoxAL";
    private static RecordStore store;

    /**
     * Stores this in the static canvas so the static helpers (repaintAll) can reach it; the sizes
     * are read after full-screen mode is set, so they are those of the full-screen canvas.
     */
    ResourceLoader() {
        canvas = this;
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    public abstract void update();

    abstract void paintFrame(Graphics g);

    protected abstract void handleKeyPressed(int keyCode);

    protected abstract void handleKeyReleased(int keyCode);

    abstract void markKeyPressed(boolean isRight);

    abstract void suspendGame();

    abstract void resumeGame();

    /**
     * Worked example: a frame whose update and paint took 30 ms sleeps 20 ms. serviceRepaints
     * makes the paint finish before the wait is measured, and frameStart is taken again after the
     * sleep, so each frame is timed from its own start.
     */
    public void run() {
        running = true;
        frameStart = time();
        while (running) {
            update();
            repaint();
            serviceRepaints();
            long wait = frameStart + FRAME_MILLIS - time();
            if (!busy && wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
            frameStart = time();
        }
    }

    protected void paint(Graphics g) {
        paintFrame(g);
    }

    protected void keyPressed(int keyCode) {
        // GameCanvas gives the left label (select) bit 512 for markKeyPressed(false), the right one (back) 1024
        if (keyCode == -6) markKeyPressed(false);
        else if (keyCode == -7) markKeyPressed(true);
        else handleKeyPressed(keyCode);
    }

    /**
     * Soft-key releases are dropped: only their press is reported, through markKeyPressed.
     */
    protected void keyReleased(int keyCode) {
        if (keyCode != -6 && keyCode != -7) handleKeyReleased(keyCode);
    }

    protected void hideNotify() {
        suspendGame();
    }

    protected void showNotify() {
        resumeGame();
    }

    static long time() {
        return System.currentTimeMillis();
    }

    // A load loop has ended: the frame clock starts again and the whole screen is drawn
    static void endBatch() {
        frameStart = time();
        repaintAll();
    }

    final int mapKey(int keyCode) {
        return getGameAction(keyCode);
    }

    static void repaintAll() {
        if (canvas != null) canvas.repaint();
    }

    /**
     * Clearing running ends run's loop after its current frame.
     */
    static void shutdown() {
        running = false;
        BoxALMidlet.instance.notifyDestroyed();
    }

    static void openUrl(String url) {
        try {
            BoxALMidlet.instance.platformRequest(url);
        } catch (Exception e) {
            System.out.println("platformRequest: " + e);
        }
    }

    static void vibrate() {
        Display.getDisplay(BoxALMidlet.instance).vibrate(200);
    }

    /**
     * A store that can't be opened leaves store null; readRecord then returns null and writeRecord
     * throws, so the game runs without saved data.
     */
    static void initStorage() {
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
        } catch (Exception e) {
            store = null;
        }
    }

    /**
     * Only record 1 is used: the first addRecord on an empty store makes record 1, and later saves
     * overwrite it with setRecord.
     */
    static byte[] readRecord() {
        try {
            if (store != null && store.getNumRecords() > 0) return store.getRecord(1);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Throws when store is null or the write fails; the caller must catch it.
     */
    static void writeRecord(byte[] data) throws Exception {
        if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
        else store.addRecord(data, 0, data.length);
    }

    static void setBasePath(String path) {
        basePath = path;
        // Resetting the cached language forces the next getString to read from the new path.
        stringsLanguage = -1;
    }

    // One string per line of <basePath>/<language code>.txt, line n being string n
    static String getString(int id) {
        // Example: the text "A\r\nB" gives the strings "A" and "B"; a last line without '\n' is
        // kept, and a final '\n' adds no empty string. A file that can't be read leaves an empty
        // table, so every id then gives "".
        if (stringsLanguage != languageIndex) {
            Vector lines = new Vector();
            try {
                String text = new String(readAll(openStream(basePath + "/" + languageCodes[languageIndex] + ".txt")), "UTF-8");
                int start = 0;
                int end;
                while ((end = text.indexOf('\n', start)) >= 0) {
                    // Drops one '\r' before each '\n', so files with CRLF line ends give the same
                    // strings.
                    lines.addElement(text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end));
                    start = end + 1;
                }
                if (start < text.length()) lines.addElement(text.substring(start));
            } catch (Exception e) {
            }
            strings = new String[lines.size()];
            lines.copyInto(strings);
            stringsLanguage = languageIndex;
        }
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    // The data of resource id (the fonts): the whole of /font<id>.dat
    static byte[] loadResource(int id) throws Exception {
        byte[] data = readAll(openStream("/font" + id + ".dat"));
        resourceOffset = 0;
        resourceLength = data.length;
        return data;
    }

    static InputStream openStream(String name) {
        return ResourceLoader.class.getResourceAsStream(name);
    }

    /**
     * Reads to the end in 1 KB chunks and closes the stream; a resource that isn't found gives a
     * null stream, and the read then throws, which callers treat as missing data.
     */
    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) data.write(buffer, 0, n);
        in.close();
        return data.toByteArray();
    }

    /**
     * Closes every old player first, since players are indexed by position in the name table.
     */
    static void setSoundNames(String[] names) {
        stopSounds();
        soundNames = names;
        players = new Player[names.length];
    }

    static void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) stopAllSounds();
    }

    // Plays sound index once; a sound the phone can't play is skipped
    static void playOnce(int index) {
        play(index, 1);
    }

    static void startMusic(int index) {
        play(index, 1);
    }

    static void loopMusic() {
        // Slot 0 is the music; a loop count of -1 makes the player repeat without end.
        play(0, -1);
    }

    /**
     * Each call stops the player and rewinds it to time 0, so a sound that is already playing
     * starts over instead of overlapping. The content type comes from the name: ".mid" is MIDI and
     * anything else is WAV.
     */
    private static void play(int index, int loops) {
        if (!soundOn || index < 0 || index >= players.length) return;
        try {
            if (players[index] == null) {
                String name = soundNames[index];
                players[index] = Manager.createPlayer(openStream("/" + name), name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
                players[index].realize();
                players[index].prefetch();
            }
            players[index].stop();
            players[index].setMediaTime(0);
            players[index].setLoopCount(loops);
            players[index].start();
            System.out.println("sound: play " + soundNames[index]);
        } catch (Throwable e) {
            // A failed player is closed and cleared, so the next call for this index tries to
            // create it again.
            if (players[index] != null) players[index].close();
            players[index] = null;
            System.out.println("sound: can't play " + soundNames[index] + ": " + e);
        }
    }

    /**
     * Does nothing when the player or its volume control is missing: the resulting exception is
     * swallowed.
     */
    static void setVolume(int index, int volume) {
        try {
            ((VolumeControl) players[index].getControl("VolumeControl")).setLevel(volume);
        } catch (Throwable e) {
        }
    }

    static void stopAllSounds() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) players[i].stop();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Unlike stopAllSounds, which keeps the players for reuse, this also closes them and frees
     * their slots.
     */
    static void stopSounds() {
        stopAllSounds();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) players[i].close();
            players[i] = null;
        }
    }

    /**
     * Remembers only player 0, the music, and only if it is playing, so resumeAudio restarts the
     * music but no sound effects.
     */
    static void pauseAudio() {
        pausedMusic = null;
        if (players.length > 0 && players[0] != null && players[0].getState() == Player.STARTED) {
            pausedMusic = players[0];
            System.out.println("sound: pause " + soundNames[0]);
        }
        stopAllSounds();
    }

    static void resumeAudio() {
        try {
            // If sound was switched off during the pause, the music stays stopped; start continues
            // from where stop left it.
            if (pausedMusic != null && soundOn) {
                pausedMusic.start();
                System.out.println("sound: resume " + soundNames[0]);
            }
        } catch (Throwable e) {
        }
        pausedMusic = null;
    }
}
