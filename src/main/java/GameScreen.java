import javax.microedition.lcdui.Graphics;

// The sprite loader (a queue of sprite ids loaded one per step), the fonts, the menu backdrop and
// loading bar, and the game's tables
public final class GameScreen {
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static Graphics graphics;
    static int anchorY;
    static int ticks;
    static int[][] levelData = { CodeTables.pairTable };

    private static short[] queue = new short[64];
    private static int queueLength;
    private static boolean[] kept = new boolean[206];

    static int[][] spriteBucket;
    static int[] sineTable;
    static int[] bgColors;
    static String[] sfxNames;
    static boolean[] sfxIsMidi;
    static int[] musicDurations;

    static void init() {
        int[] fontColors = { 0x000000, 0x000000, 0x000000, 0x902010, 0x102060 };
        for (int i = 0; i < 5; i++) {
            GameCanvas.spriteSets[i] = new Font(i);
            GameCanvas.spriteSets[i].setColor(fontColors[i]);
        }
        sineTable = new int[] { 3, 9, 16, 22, 28, 34, 41, 47, 53, 59, 65, 71, 77, 83, 89, 95, 101, 107, 112, 118, 123, 129,
                134, 140, 145, 150, 155, 160, 165, 170, 174, 179, 183, 188, 192, 196, 200, 204, 207, 211, 215, 218, 221, 224,
                227, 230, 233, 235, 238, 240, 242, 244, 246, 248, 249, 250, 252, 253, 254, 254, 255, 256, 256, 256 };
        bgColors = new int[] { 0xC8E8FF, 0xD8F0C8, 0xFFE8C8, 0xF0D8F0, 0xE8E8E8, 0xC8F0F0, 0xFFF0B0, 0xD0D0FF };
        sfxNames = new String[25];
        sfxIsMidi = new boolean[25];
        sfxNames[0] = "m0";
        sfxIsMidi[0] = true;
        for (int i = 1; i < 25; i++) sfxNames[i] = "s" + i;
        musicDurations = new int[] { -1 };
        // BEGIN object types and animations
        spriteBucket = new int[39][7];
        GameLevel.animations = new short[1][];
        // END object types and animations
    }

    // Queue the sprite sets that a type's animations draw
    static void loadType(int type) {
        int base = spriteBucket[type][5];
        if (base < 0) return;
        for (int a = base; a < GameLevel.animations.length && a < base + 24; a++) {
            short[] anim = GameLevel.animations[a];
            for (int pos = 0; anim != null && pos < anim.length; ) {
                if (anim[pos] >= 0) {
                    loadImage(anim[pos]);
                    pos += 5;
                } else pos += anim[pos] <= -4 ? 2 : 1;
            }
        }
    }

    static void loadType(short[] ids) {
        for (int i = 0; i < ids.length; i++) loadImage(ids[i]);
    }

    static void loadImage(int id) {
        for (int i = 0; i < queueLength; i++) {
            if (queue[i] == id) return;
        }
        if (queueLength == queue.length) {
            short[] grown = new short[queueLength * 2];
            System.arraycopy(queue, 0, grown, 0, queueLength);
            queue = grown;
        }
        queue[queueLength++] = (short) id;
    }

    // The level's tile sprites: one art variant each here
    static void setRegion(int slot, int variant) {
        loadImage(slot);
    }

    // Drop the queued sprites that are loaded already
    static void prepare() {
        int n = 0;
        for (int i = 0; i < queueLength; i++) {
            if (GameCanvas.screens[queue[i]] == null) queue[n++] = queue[i];
            else kept[queue[i]] = true;
        }
        queueLength = n;
    }

    static int getStepCount() {
        return queueLength;
    }

    // Load the next queued sprite
    static void step() {
        if (queueLength == 0) return;
        int id = queue[0];
        System.arraycopy(queue, 1, queue, 0, --queueLength);
        if (GameCanvas.screens[id] == null) {
            Sprite sprite = Sprite.create(id, 0);
            sprite.finalizeFrames();
            GameCanvas.screens[id] = sprite;
        }
        kept[id] = true;
    }

    static boolean isLoading() {
        step();
        return queueLength > 0;
    }

    static void clearLoadQueue() {
        queueLength = 0;
        for (int i = 0; i < kept.length; i++) kept[i] = false;
    }

    // Free the sprites that no load since the last clearLoadQueue asked for
    static void releaseImages() {
        for (int i = 0; i < kept.length; i++) {
            if (!kept[i]) GameCanvas.screens[i] = null;
        }
    }

    static void reset() {
        ticks = 0;
    }

    // The backdrop: sky down to the horizon at anchorY, water below
    static void draw() {
        MathUtil.drawGradient(graphics, 0, anchorY, 0x88C4F8, 0xE0F4FF);
        MathUtil.drawGradient(graphics, anchorY, screenHeight - anchorY, 0x60A8E0, 0x3878B8);
        graphics.setColor(0xFFFFFF);
        for (int x = -(ticks & 15); x < screenWidth; x += 16) graphics.drawLine(x, anchorY + 2, x + 8, anchorY + 2);
    }

    // The loading screen; progress from 0 to 256
    static void drawProgress(int progress) {
        draw();
        int width = screenWidth * 3 / 4;
        int x = centerX - width / 2;
        graphics.setColor(0x102060);
        graphics.drawRect(x - 2, centerY - 5, width + 3, 9);
        graphics.fillRect(x, centerY - 3, width * Math.min(progress, 256) >> 8, 6);
    }
}
