import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it makes the game canvas, shows it and runs its loop
public final class BoxALMidlet extends MIDlet {
    static BoxALMidlet instance;
    static String options;
    static int keyRepeatDelay = -999;
    static boolean memoryMode, eagerLoad;
    // menus: no Vibration item; a choice sounds sfx 0 instead of sfx 24; a choice makes no sound
    static boolean hideVibration, firstSoundOnSelect, silentSelect;
    // a key pressed and released within one frame still counts
    static boolean bufferKeys = true;
    // sprites are drawn as images: the host's drawRGB ignores the alpha of their transparent pixels
    static boolean imageMode = true;
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pauseApp: only the first call makes the canvas and
        // starts its loop thread, later calls show it again.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        canvas.suspendGame();
    }

    /**
     * Stops the sounds and clears running, so the game loop ends after its current frame.
     */
    public void destroyApp(boolean unconditional) {
        ResourceLoader.stopSounds();
        ResourceLoader.running = false;
    }
}
