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
    /**
     * levelData[0] is the pair table; BoardTest reads its odd entries as the board's level codes.
     */
    static int[][] levelData = { CodeTables.pairTable };

    /**
     * Starts with room for 64 ids; loadImage doubles it when it is full.
     */
    private static short[] queue = new short[64];
    private static int queueLength;
    /**
     * One mark per sprite id 0..205; step marks kept[id], so ids must stay below 206.
     */
    private static boolean[] kept = new boolean[206];

    static int[][] objectTypes;
    static int[] sineTable;
    static int[] bgColors;
    static String[] sfxNames;
    static boolean[] sfxIsMidi;
    static int[] musicDurations;

    static void init() {
        int[] fontColors = { 0x000000, 0x000000, 0x000000, 0x902010, 0x102060 };
        for (int i = 0; i < 5; i++) {
            GameCanvas.fonts[i] = new Font(i);
            GameCanvas.fonts[i].setColor(fontColors[i]);
        }
        sineTable = new int[] { 3, 9, 16, 22, 28, 34, 41, 47, 53, 59, 65, 71, 77, 83, 89, 95, 101, 107, 112, 118, 123, 129,
                134, 140, 145, 150, 155, 160, 165, 170, 174, 179, 183, 188, 192, 196, 200, 204, 207, 211, 215, 218, 221, 224,
                227, 230, 233, 235, 238, 240, 242, 244, 246, 248, 249, 250, 252, 253, 254, 254, 255, 256, 256, 256 };
        bgColors = new int[] { 0xC8E8FF, 0xD8F0C8, 0xFFE8C8, 0xF0D8F0, 0xE8E8E8, 0xC8F0F0, 0xFFF0B0, 0xD0D0FF };
        sfxNames = new String[25];
        sfxIsMidi = new boolean[25];
        sfxNames[0] = "m0";
        sfxIsMidi[0] = true;
        // Sound 0 is the music "m0"; sounds 1..24 are "s1" to "s24".
        for (int i = 1; i < 25; i++) sfxNames[i] = "s" + i;
        musicDurations = new int[] { 2 }; // seconds: m0.mid lasts 1.25 s, then it starts again
        // objectTypes[type]: half-width, height (in 256 units), render layer, -, -, animation base (-1 none),
        // initial flags (0x100 animated, 0x200 to rescue, 0x400 no collisions, 0x800 can be carried,
        // 0x4000 snap to floor, 0x20000 slot reusable, 0x10000000 hit by explosions, 0x20000000 falls with the floor)
        objectTypes = new int[39][];
        // Every type left unset shares this one array, as types 33 to 35 share theirs: change a
        // type by giving it a new array, never by writing into a shared one.
        int[] none = { 0, 0, 0, 0, 0, -1, 0 };
        for (int i = 0; i < 39; i++) objectTypes[i] = none;
        objectTypes[1] = new int[] { 2, 2, 20, 0, 0, -1, 0x400 };             // throw cursor
        objectTypes[10] = new int[] { 8, 32, 10, 0, 0, 1, 0x30004100 };     // worker
        objectTypes[11] = new int[] { 6, 24, 8, 0, 0, 25, 0x30004B00 };     // creature, walks
        objectTypes[13] = new int[] { 6, 24, 8, 0, 0, 45, 0x30004B00 };     // creature, climbs ladders
        objectTypes[29] = new int[] { 8, 40, 4, 0, 0, 65, 0x4100 };         // exit
        objectTypes[33] = objectTypes[34] = objectTypes[35] = new int[] { 0, 0, 21, 0, 0, -1, 0x20400 }; // texts
        // animations[a]: frames of 5 words (sprite set, frame, w, h, shown duration+1 ticks; drawn from x - w/2,
        // y + h/2: w 0 keeps the frame where it is whichever way the sprite faces, h -2*height stands it on its
        // feet) and opcodes: -1 end, -2 hold, -3 loop, -4 n go to animation n, -10 m set flags m (16: death done).
        // Sets: 14 worker 12x16, 15 and 16 creatures 12x12, 17 exit 16x20.
        short[][] a = GameLevel.animations = new short[67][];
        // worker, base 1 (offsets): frames 0 stand, 1/2 walk, 3/4 carry, 5 throw, 6 asleep, 7 dead
        short[] idle = { 14, 0, 0, -32, 0, -2 };
        short[] walk = { 14, 1, 0, -32, 2, 14, 2, 0, -32, 2, -3 };
        short[] dead = { 14, 7, 0, -32, 6, -10, 16, 14, 7, 0, -32, 0, -2 };
        // Aliased animations share one array: writing into it changes every entry that points to
        // it.
        a[1] = a[3] = a[6] = a[15] = a[18] = idle;                        // 0 idle; 2, 5, 14, 17 unused
        a[2] = new short[] { 14, 5, 0, -32, 3, 14, 0, 0, -32, 3, -3 };    // 1 won
        a[4] = new short[] { 14, 6, 0, -32, 0, -2 };                      // 3 inactive
        a[5] = new short[] { 14, 6, 0, -32, 2, 14, 0, 0, -32, 2, -4, 1 }; // 4 appear
        a[7] = new short[] { 14, 5, 0, -32, 3, -4, 1 };                   // 6 after throw
        a[8] = new short[] { 14, 5, 0, -32, 0, -2 };                      // 7 aim
        a[9] = new short[] { -4, 22 };                                     // 8 carry idle: as 21
        a[10] = new short[] { -4, 23 };                                    // 9 carry walk: as 22
        a[11] = new short[] { 14, 5, 0, -32, 2, -4, 22 };                 // 10 aim cancelled
        a[12] = new short[] { 14, 2, 0, -32, 0, -2 };                     // 11 hop, fall
        a[13] = a[20] = walk;                                              // 12 walk, 19 ladder
        a[14] = new short[] { 14, 0, 0, -32, 1, -4, 1 };                  // 13 turn
        a[16] = a[17] = a[19] = dead;                                      // 15, 16, 18 die
        a[21] = new short[] { 14, 3, 0, -32, 3, -4, 22 };                 // 20 pick up
        a[22] = new short[] { 14, 3, 0, -32, 0, -2 };                     // 21 carry idle
        a[23] = new short[] { 14, 3, 0, -32, 2, 14, 4, 0, -32, 2, -3 };   // 22 carry walk
        a[24] = new short[] { 14, 0, 0, -32, 3, -4, 1 };                  // 23 put down
        // creatures, base 25 (type 11, set 15) and 45 (type 13, set 16): frames 0/1 walk, 2 carried,
        // 3 in the air, 4 happy, 5 dead, 6 turning
        for (int b = 25, set = 15; b <= 45; b += 20, set++) {
            short[] held = { (short) set, 2, 0, -24, 0, -2 };
            short[] fly = { (short) set, 3, 0, -24, 0, -2 };
            short[] turn = { (short) set, 6, 0, -24, 2, -4, (short) (b + 12) };
            short[] die = { (short) set, 5, 0, -24, 6, -10, 16, (short) set, 5, 0, -24, 0, -2 };
            a[b] = a[b + 2] = a[b + 12] = a[b + 17] = a[b + 19] = new short[] { (short) set, 0, 0, -24, 3, (short) set, 1, 0, -24, 3, -3 }; // 0, 12 walk, 19 climb; 2, 17 unused
            a[b + 1] = new short[] { (short) set, 4, 0, -24, 4, (short) set, 3, 0, -24, 4, (short) set, 4, 0, -24, 4, (short) set, 3, 0, -24, 4, -1 }; // 1 rescued: ends
            a[b + 3] = a[b + 4] = a[b + 5] = a[b + 7] = a[b + 8] = a[b + 9] = a[b + 10] = held; // 3 picked up, 4/5 carried, 7 aimed, 8-10
            a[b + 6] = a[b + 11] = fly;                                    // 6 dropped, 11 thrown
            a[b + 13] = a[b + 14] = turn;                                  // 13, 14 turn
            a[b + 15] = a[b + 16] = a[b + 18] = die;                       // 15, 16, 18 die
        }
        // exit, base 65: 0 idle, 1 a creature comes in (ends back at 0)
        a[65] = new short[] { 17, 0, 0, -40, 9, 17, 1, 0, -40, 9, -3 };
        a[66] = new short[] { 17, 2, 0, -40, 3, 17, 3, 0, -40, 3, 17, 2, 0, -40, 3, 17, 3, 0, -40, 3, -4, 65 };
    }

    // Queue the sprite sets that a type's animations draw
    static void loadType(int type) {
        // Base -1: the type has no animations and queues nothing.
        int base = objectTypes[type][5];
        if (base < 0) return;
        // Scans at most 24 animations from the base. For base 25 that reaches 45..48, the climbing
        // creature's, so set 16 is queued along with set 15.
        for (int a = base; a < GameLevel.animations.length && a < base + 24; a++) {
            short[] anim = GameLevel.animations[a];
            for (int pos = 0; anim != null && pos < anim.length; ) {
                // A word >= 0 starts a 5-word frame whose first word is the sprite set; skipping
                // the whole frame keeps its negative sizes from being read as opcodes. Opcodes -4
                // to -11, except -8, take one operand. In { 14, 0, 0, -32, 1, -4, 1 } the frame is
                // at 0, -4 at 5, and the scan ends at 7.
                if (anim[pos] >= 0) {
                    loadImage(anim[pos]);
                    pos += 5;
                } else pos += anim[pos] <= -4 && anim[pos] >= -11 && anim[pos] != -8 ? 2 : 1;
            }
        }
    }

    static void loadType(short[] ids) {
        for (int i = 0; i < ids.length; i++) loadImage(ids[i]);
    }

    static void loadImage(int id) {
        // An id already queued is skipped, so each sprite is queued once per batch.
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
            if (GameCanvas.sprites[queue[i]] == null) queue[n++] = queue[i];
            else kept[queue[i]] = true;
        }
        queueLength = n;
    }

    static int getStepCount() {
        return queueLength;
    }

    // Load the next queued sprite
    static void step() {
        // Takes the front id, so sprites load in the order they were queued; the copy shifts the
        // rest down by one.
        if (queueLength == 0) return;
        int id = queue[0];
        System.arraycopy(queue, 1, queue, 0, --queueLength);
        // A sprite loaded since prepare is not made again, only marked kept.
        if (GameCanvas.sprites[id] == null) {
            Sprite sprite = Sprite.create(id, 0);
            sprite.finalizeFrames();
            GameCanvas.sprites[id] = sprite;
        }
        kept[id] = true;
    }

    /**
     * Loads one sprite per call, so a loop calling it once a frame can show progress between
     * loads; it returns false once the last one is loaded.
     */
    static boolean isLoading() {
        step();
        return queueLength > 0;
    }

    static void clearLoadQueue() {
        // Starts a new batch: the queue and every kept mark are cleared, so a releaseImages after
        // it frees every sprite not queued since.
        queueLength = 0;
        for (int i = 0; i < kept.length; i++) kept[i] = false;
    }

    // Free the sprites that no load since the last clearLoadQueue asked for
    static void releaseImages() {
        // Call this once the batch is loaded: a queued sprite only counts as kept after prepare or
        // step has seen it.
        for (int i = 0; i < kept.length; i++) {
            if (!kept[i]) GameCanvas.sprites[i] = null;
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
        // The dashes move left one pixel per tick and repeat every 16 ticks: x starts at -(ticks &
        // 15).
        for (int x = -(ticks & 15); x < screenWidth; x += 16) graphics.drawLine(x, anchorY + 2, x + 8, anchorY + 2);
    }

    // The loading screen; progress from 0 to 256
    static void drawProgress(int progress) {
        draw();
        // The bar spans three quarters of the screen, centred.
        int width = screenWidth * 3 / 4;
        int x = centerX - width / 2;
        graphics.setColor(0x102060);
        graphics.drawRect(x - 2, centerY - 5, width + 3, 9);
        // Progress above 256 draws a full bar. On a 240-pixel screen the bar is 180 wide, and
        // progress 128 fills 90 pixels.
        graphics.fillRect(x, centerY - 3, width * Math.min(progress, 256) >> 8, 6);
    }
}
