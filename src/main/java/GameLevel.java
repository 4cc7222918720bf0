/*
 * Runs one playable level. loadLevel unpacks the tile map from a run-length-coded data file into
 * per-cell flag grids. resetLevel reads the level script and spawns its sprites. Each tick then
 * advances input, queued scripts, sprite behaviour, collapsing tile regions and collisions, and
 * paint draws tiles, sprites, throw arcs and the HUD. Every sprite is a 31-int record in
 * spriteData, threaded through live, free and pending lists by field 3, and all state is static
 * and shared between these methods. reloadLevel shows the required order after init and
 * setGameMode: loadLevel, then resetLevel, then updateCamera.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameLevel {
    /**
     * Holds the array that GameCanvas.sprites referred to when this class was initialised.
     * Elements stored later into that same array are seen here, but a replacement array would not
     * be. Painting indexes it by sprite-set number and checks entries for null before most draws.
     */
    private static Sprite[] sprites = GameCanvas.sprites;
    private static Font[] fonts = GameCanvas.fonts;
    /**
     * Screen size in pixels. centerX and centerY are subtracted from a world point in pixels to
     * get the top-left scroll origin that puts the point at mid-screen.
     */
    static int screenHeight;
    static int screenWidth;
    static int centerX;
    static int centerY;
    private static String tempText;
    private static GameCanvas canvas;
    static Graphics graphics;
    /**
     * Filled once in init and read as randomTable[randomIndex++ & 0xff], so the index wraps after
     * 256 reads and the same sequence repeats.
     */
    private static byte[] randomTable = new byte[256];
    private static int randomIndex;
    private static int pendingLeftLabel;
    private static int pendingRightLabel;
    /**
     * tileTypes and tileDecor are indexed [row][col], while tileOwners and tileFlags are indexed
     * [col][row]. Keep the order straight when adding lookups.
     */
    private static byte[][] tileTypes;
    private static byte[][] tileDecor;
    /**
     * Per cell: a region index below 0x80 (from loadLevel), a sprite index with bit 0x80 set
     * (bounce cells stamped for types 24 and 25), or -1 for none. Because -1 also has bit 0x80
     * set, the callers' "& 0x80" test treats empty cells like sprite-owned ones.
     */
    private static byte[][] tileOwners;
    /**
     * Collision bits per cell, built in loadLevel. Bit 1 blocks movement and stops falls. 0x10
     * lets a sprite enter climbing state 3. 0x40 can be broken by sprites whose flags include
     * 0x80. 0x100 and 0x400 select bounce behaviour in fallStep. 0x20, 0x40 and 0x800 mark cells
     * that loadLevel groups into regions.
     */
    private static short[][] tileFlags;
    /**
     * Read from tiledata.dat (208 entries). loadLevel looks entries up with "& 0x7f", so it only
     * uses the first 128, and it forces entry 31 to 1 (solid).
     */
    private static short[] tileTypeFlags = new short[208];
    // per region: flags, left column, top row, width, height, standing count, collapse timer
    private static int[][] tileRegions = new int[32][7];
    private static int regionCount;
    /**
     * Rebuilt on every paint: one list head per depth layer, each holding the index of a sprite
     * whose field 12 links to the next sprite in the same layer. A byte is enough because indices
     * stay below 64.
     */
    private static byte[] renderBuckets = new byte[24];
    private static int colorIndex;
    private static int stageOffset;
    private static int bonusOffset;
    private static int bgIndex;
    private static int mapCols;
    private static int mapRows;
    private static int mapRowLimit;
    private static int mapWidthPx;
    private static int mapHeightPx;
    private static int mapWidthUnits;
    private static int mapHeightUnits;
    /**
     * Top-left corner of the view in pixels. updateScroll eases it toward its targets and clamps
     * it to the min/max scroll limits that loadLevel computes.
     */
    private static int focusX;
    private static int focusY;
    private static int maxScrollX;
    private static int maxScrollY;
    private static int minScrollX;
    private static int minScrollY;
    /**
     * Slot of the sprite that reads input and steers the camera, or -1 when no type-10 sprite is
     * under control.
     */
    private static int playerIndex;
    /**
     * World-unit points the camera tries to keep on screen; -1 means unset. updateSprites clears
     * the scroll target and the cue at the start of each update. paint clears the aim point, and
     * simulatePath sets it again while it draws.
     */
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int cueX;
    private static int cueY;
    private static int aimX;
    private static int aimY;
    /**
     * -1 or 1 shifts the camera look-ahead point by an eighth of the screen width to that side. It
     * is set to 0 whenever control moves to another sprite, so the view does not jump until the
     * next update sets a direction.
     */
    private static int facing;
    /**
     * Last scroll step per axis. updateScroll uses it to limit how fast the scroll speed can grow
     * from one tick to the next.
     */
    private static int scrollDx;
    private static int scrollDy;
    /**
     * Counts down in tick, and its remaining value is used as the shake amplitude on alternating
     * axes.
     */
    private static short quakeFrames;
    private static short shakeX;
    private static short shakeY;
    /**
     * One row per slot. Fields: 0 type, 1 parameter or key, 2 state, 3 list link, 4 and 5 x and y,
     * 6 aim power or fuse ticks, 8 a small per-type value (group indicator frame, bubble slot,
     * shown seconds), 9 behaviour flags, 10 per-state tick counter, 11 highest y since the fall
     * began, 12 render-bucket link, 13 script group, 14 linked or target sprite, 15 trigger flags
     * raised, 16 partner, 17 carried type, 18 and 19 velocity, 20 zone, 22 to 29 animation state,
     * 30 extra timer.
     */
    private static int[][] spriteData = new int[64][31];
    /**
     * List heads threaded through field 3, with -1 ending each list. spriteHead is the live list
     * and freeHead the unused slots. pendingHead holds removed sprites whose script group still
     * has members. deadHead is reset to -1 and scanned alongside the others.
     */
    private static int spriteHead;
    private static int deadHead;
    private static int freeHead;
    private static int pendingHead;
    /**
     * A type-1 sprite spawned first in resetLevel, so it takes slot 0. simulatePath moves it along
     * the throw arc and restores its position, velocity and flags afterwards.
     */
    private static int cursorSprite;
    /**
     * Result code written by fallStep, stepGravity and simulatePath to report how a path ended.
     * simulatePath stores it in the cursor's field 1, and values of 8 or more colour the drawn arc
     * red.
     */
    private static int transitionCode;
    private static int pathTarget;
    private static int pathTargetState;
    /**
     * Upper bound for the cursor's field 10, which is the number of simulated steps drawn in the
     * in-range style. It grows by 64 per tick while aiming.
     */
    private static int maxTurn;
    /**
     * Extra steps past the in-range limit that simulatePath keeps stepping and drawing in grey.
     */
    private static int timeoutFrames;
    private static int frameCount;
    /**
     * Bits that switch parts of the game off. 4 freezes all sprite updates. 0x20 stops the clock
     * and most sprites. 2 ignores walking input. 0x40, 0x80, 0x100 and 0x200 block throwing,
     * starting to aim, cancelling an aim and changing power. 0x10 shakes the screen and vibrates.
     */
    private static short inputState;
    private static int exitDelay;
    private static int elapsedSeconds;
    /**
     * Level script loaded from s.dat. scriptPos is the next word to run, and runCommands runs
     * until it reaches scriptLength.
     */
    private static short[] script;
    private static short scriptLength;
    private static short scriptPos;
    /**
     * Ring of 16 script start positions raised by triggers. queueIndex is the next slot to write,
     * and -1 marks an empty slot.
     */
    private static short[] queuedScripts = new short[16];
    private static short[] queuedFlags = new short[16];
    private static int queueIndex;
    /**
     * Return positions pushed when a queued script has mode 1.
     */
    private static short[] returnPos = new short[8];
    private static short[] returnFlags = new short[8];
    private static short returnCount;
    private static short lastSpawn;
    private static short renderFlags;
    private static short lockTimer;
    private static short slowTimer;
    private static short trackedSprite;
    static short[][] animations;
    /**
     * Per script group: [0] holds flags any member has raised, and [1] holds flags every member
     * has raised.
     */
    private static short[][] flagSets = new short[16][2];
    /**
     * Trigger rows: count of conditions, mode, script position, then up to three (group, mask,
     * set) triples in the remaining nine columns.
     */
    private static short[][] triggerTable = new short[9][12];
    private static short[] groupCounts = new short[16];
    /**
     * Up to three rectangles {left, top, right, bottom} in half-pixel units, compared against x >>
     * 8 and y >> 8. A left of -1 disables a zone.
     */
    private static short[][] zones = new short[3][4];
    /**
     * Position of the last sprite that raised a trigger flag. Script spawns whose x is -2 appear
     * here.
     */
    private static int spawnX;
    private static int spawnY;
    private static boolean hitPlayer;
    /**
     * Counts spawned sprites whose flags include 0x200. updateEnemy decrements it as each one
     * finishes state 13, and the level ends in success when it reaches zero.
     */
    private static short remainingCount;
    private static short lostCount;
    private static int aimSpeed;
    private static boolean showHud;
    private static int highlightTarget;
    private static int highlightTimer;
    private static int cooldown;
    /**
     * Shown one character at a time by type-34 sprites, which use field 8 as the character
     * position. cheerText is chosen when field 1 is 14.
     */
    private static String cryText = " WOOOooo  Aaaaahhhh!   ";
    private static String cheerText = " Wheeeeeee!!  Yaaayyy! ";
    /**
     * Cache capped at five entries by trimBubbles. bubbleTexts holds the encoded text for up to
     * four live type-33 speech sprites.
     */
    private static ItemCache bubbles;
    private static int bubbleCount;
    private static int bubbleCooldown;
    private static boolean freeLook;
    private static int arrowFlags;
    private static int clockSeconds;
    private static int secondTicks;
    private static byte[] timerText;
    private static int levelIndex;
    /**
     * The mode bits above the level byte. 0x100000 and 0x200000 select the two medal schemes in
     * updateMedal. 0x400000 runs a 60-second countdown. 0x800000 skips results and shows the exit
     * labels. 0x20000 and 0x40000 pick backgrounds in loadLevel.
     */
    private static int gameFlags;
    /**
     * Medal thresholds in the units of the active mode: seconds on the clock for 0x200000, values
     * tested against zero for 0x100000.
     */
    private static int goldTime;
    private static int silverTime;
    private static int bronzeTime;
    private static int medalLevel;
    private static int timeLeft;
    private static byte[] medalText;
    private static int timeFlashTimer;
    private static int endPhase;
    private static ItemCache messages;
    private static byte[][] bubbleTexts;
    private static int[] letterOffsets;
    private static int textLength;
    private static int charWidth;
    private static int visibleCols;
    private static int visibleRows;
    private static int tickCount = 0;
    /**
     * Vertical offsets for the waved title, read starting at swayIndex, which paint steps backward
     * through its 12 entries.
     */
    private static int[] swayTable = new int[]{0, 2, 4, 5, 4, 2, 0, -2, -4, -5, -4, -2};
    private static int swayIndex;
    /**
     * RGB fill colours for solid tiles. loadLevel resets colorIndex to 0 after reading it, so the
     * first entry is used.
     */
    private static int[] colorTable = new int[]{51197, 34303, 16556032, 8505375, 14882601, 12200425, 1601535};
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    /**
     * Parallel queues of (type-10 sprite, other sprite) pairs found touching in resolveCollisions
     * and resolved after the pair scan ends.
     */
    private static ItemCache pairOthers = new ItemCache();
    private static ItemCache pairPlayers = new ItemCache();
    /**
     * Priority order for resolving queued pairs when more than one is waiting. For the first three
     * entries, pairMustAlign additionally requires the other sprite to have fallen more than 20224
     * units.
     */
    private static int[] pairTypes = new int[]{12, 11, 13, 19, 12, 11, 13};
    private static boolean[] pairMustAlign = new boolean[]{true, true, true, false, false, false, false};
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int messageTimer;
    private static ItemCache messageLines;
    /**
     * Decoder state per channel. Only index 0 is used here. readByte falls back to embeddedData[0]
     * when no stream is open.
     */
    private static byte[][] embeddedData = new byte[3][];
    private static int[] embeddedPos = new int[3];
    private static int[] decodeRun = new int[3];
    private static int[] decodeValue = new int[3];
    private static InputStream dataStream = null;
    private static DataInputStream dataReader = null;
    /**
     * Launch tables indexed by power >> 3. setupVelocity also reads the next entry, so power must
     * stay at or below 103. The aim code clamps it to 0..96, giving step 12 and a read of entry
     * 13, the last one.
     */
    private static int[] speedTable = new int[]{38, 36, 36, 34, 32, 31, 29, 26, 23, 21, 20, 17, 13, 13};
    private static int[] angleTable = new int[]{0, 8, 16, 24, 32, 36, 31, 26, 20, 12, 5, 5, 5, 5};

    /**
     * Must run once before any level: it stores the canvas used for state changes and draws the
     * 256 shared random bytes.
     */
    static void init(GameCanvas canvas) {
        GameLevel.canvas = canvas;
        for (int i = 0; i < 256; i++) {
            randomTable[i] = (byte) MathUtil.nextRandom();
        }
        randomIndex = 0;
    }

    /**
     * Splits the mode word into the level number (low byte) and the flag bits, then sets the medal
     * thresholds for the selected scheme. Example: 0x200005 plays level 5 as a timed run, with
     * gold at 120 seconds or less and silver at 300 or less.
     */
    static void setGameMode(int mode) {
        levelIndex = mode & 0xff;
        if (((gameFlags = mode & ~0xff) & 0x200000) != 0) {
            goldTime = 120;
            silverTime = 300;
            bronzeTime = 999999999;
        } else if ((gameFlags & 0x100000) != 0) {
            goldTime = 1000;
            silverTime = 500;
            bronzeTime = 250;
        } else {
            goldTime = 0;
            silverTime = 3;
            bronzeTime = 999999999;
        }
        maxTurn = 128;
        timeoutFrames = 64;
    }

    /**
     * In mode 0x100000 the medal only ever rises: it is chosen by the first of goldTime,
     * silverTime and bronzeTime that has reached zero or below, and the next threshold is shown as
     * five digits. In mode 0x200000 the medal follows the clock and can drop. For example,
     * clockSeconds 130 gives medal 3, timeLeft 300 and the text "5:00", and tick calls here again
     * once the clock reaches timeLeft.
     */
    private static void updateMedal() {
        if ((gameFlags & 0x100000) != 0) {
            int newMedal = 2;
            if (goldTime <= 0) {
                newMedal = 5;
            } else if (silverTime <= 0) {
                newMedal = 4;
            } else if (bronzeTime <= 0) {
                newMedal = 3;
            }
            // A new, better medal flashes the HUD for 40 paints. Medal 5 is the top, so it sets
            // huge values and returns, leaving no next target.
            if (newMedal > medalLevel) {
                medalLevel = newMedal;
                if (newMedal > 2) {
                    timeFlashTimer = 40;
                }
                switch (newMedal) {
                    case 2:
                        timeLeft = bronzeTime;
                        break;
                    case 3:
                        timeLeft = silverTime;
                        break;
                    case 4:
                        timeLeft = goldTime;
                        break;
                    default:
                        timeLeft = 99999999;
                        timeFlashTimer = 99999999;
                        return;
                }
                // Pads to five digits by prefixing zeros and keeping the last five characters, so
                // 250 becomes "00000250" and then "00250".
                String s = "00000" + timeLeft;
                medalText = fonts[1].encodeText(s.substring(s.length() - 5));
            }
        }
        if ((gameFlags & 0x200000) != 0) {
            int newMedal = 2;
            if (clockSeconds <= goldTime) {
                newMedal = 4;
            } else if (clockSeconds <= silverTime) {
                newMedal = 3;
            }
            // Reaching gold (medal 4) does not flash. Medal 2 clears medalText, so paintMedalImage
            // shows the medal frame without a time.
            if (newMedal != medalLevel) {
                medalLevel = newMedal;
                if (newMedal != 4) {
                    timeFlashTimer = 40;
                }
                switch (newMedal) {
                    case 2:
                        timeLeft = 999999999;
                        medalText = null;
                        return;
                    case 3:
                        timeLeft = silverTime;
                        medalText = encodeTime(timeLeft);
                        return;
                    default:
                        timeLeft = goldTime;
                        medalText = encodeTime(timeLeft);
                        break;
                }
            }
        }
    }

    /**
     * Formats seconds as m:ss with unpadded minutes. Example: 75 gives minutes 1, tens 1, ones 5,
     * so "1:15". Larger values keep growing the minutes ("10:00" for 600). The result is encoded
     * in font 1 for drawing.
     */
    private static byte[] encodeTime(int time) {
        int minutes = time / 60;
        time -= minutes * 60;
        int tens = time / 10;
        time -= tens * 10;
        tempText = "";
        tempText = tempText + minutes;
        tempText = tempText + ":";
        tempText = tempText + tens;
        tempText = tempText + time;
        return fonts[1].encodeText(tempText);
    }

    /**
     * Resets per-attempt state, reads the level's script words from s.dat, rebuilds the sprite
     * free list, runs the whole script to spawn the starting sprites, and then links keyed sprites
     * and stamps their tiles. setTile and snapToFloor read tileFlags, so loadLevel must have run
     * first.
     */
    static void resetLevel() {
        endPhase = 0;
        exitDelay = 0;
        inputState = 0;
        frameCount = 0;
        elapsedSeconds = 0;
        quakeFrames = 0;
        hitPlayer = false;
        remainingCount = 0;
        lostCount = 0;
        aimSpeed = 0;
        showHud = true;
        highlightTarget = -1;
        highlightTimer = 0;
        cooldown = 0;
        freeLook = false;
        elapsedSeconds = 0;
        bubbleCount = 0;
        bubbles = new ItemCache(5);
        bubbleTexts = new byte[4][];
        clockSeconds = 0;
        // Countdown mode starts the clock at 60 and tick counts it down, so a 0x400000 level ends
        // when it reaches zero.
        if ((gameFlags & 0x400000) != 0) {
            clockSeconds = 60;
        }
        timerText = encodeTime(clockSeconds);
        medalLevel = 0;
        for (int i = 0; i < 3; i++) {
            zones[i][0] = -1;
        }
        playerIndex = -1;
        aimX = -1;
        cueX = -1;
        scrollTargetX = -1;
        facing = 0;
        int index = getLevelIndex();
        closeDataFile();
        openDataFile("/s.dat", index);
        // An s.dat entry is a skipped word, the word count, another skipped word, then the script.
        // Each word is read high byte first and byte-swapped, which yields its little-endian
        // value.
        readShort();
        short dataSize = swapBytes((short) readShort());
        readShort();
        script = new short[dataSize];
        for (int i = 0; i < dataSize; i++) {
            script[i] = swapBytes((short) readShort());
        }
        closeDataFile();
        scriptLength = (short) script.length;
        scriptPos = 0;
        returnCount = 0;
        renderFlags = 0;
        lockTimer = 0;
        slowTimer = 0;
        trackedSprite = -1;
        queueIndex = 0;
        for (int i = 0; i < 16; i++) {
            queuedScripts[i] = -1;
        }
        for (int i = 0; i < 9; i++) {
            triggerTable[i][0] = 0;
        }
        for (int i = 0; i < 9; i++) {
            triggerTable[i][0] = 0;
        }
        spriteHead = -1;
        deadHead = -1;
        freeHead = 0;
        pendingHead = -1;
        // Chains all 64 slots into the free list 0, 1, ..., 63 and clears their types. Field 3 of
        // slot 63 becomes -1 to end the list.
        for (int i = 0; i < 64; i++) {
            spriteData[i][3] = i + 1;
            spriteData[i][0] = 0;
        }
        spriteData[63][3] = -1;
        // The free list starts at 0, so the cursor always gets slot 0. Its state is set to 0 so no
        // path is drawn until the player aims.
        cursorSprite = spawnSprite(1, 0, 0);
        spriteData[cursorSprite][2] = 0;
        // scriptPos is 0 here, so runCommands executes the whole script once and every spawn
        // command adds a sprite to the live list.
        runCommands();
        // link doors and crates that share a key, giving each group its own indicator frame
        int groupCount = 0;
        for (int i = spriteHead; i != -1; i = spriteData[i][3]) {
            int type;
            GameScreen.loadType(type = spriteData[i][0]);
            switch (type) {
                case 7:
                case 8:
                case 9: {
                    int key = spriteData[i][1];
                    boolean linked = false;
                    // Pairs this sprite with any other whose field 1 equals the key or its
                    // negation, whatever the other's type. Each match writes both field 14 links
                    // and the current group number into field 8. A pair visited from both ends
                    // therefore ends up with the later group number.
                    for (int other = spriteHead; other != -1; other = spriteData[other][3]) {
                        int otherKey = spriteData[other][1];
                        if (i != other && (otherKey == key || otherKey == -key)) {
                            spriteData[i][14] = other;
                            spriteData[other][14] = i;
                            spriteData[i][8] = groupCount;
                            spriteData[other][8] = groupCount;
                            linked = true;
                        }
                    }
                    if (linked) {
                        groupCount++;
                    }
                    break;
                }
                // Chains every later sprite with a matching key into a ring through field 14.
                // Example: A, B and C in list order give B to A, C to B and A to C. Members
                // already chained no longer hold -1 in field 14, so they are skipped when the
                // outer loop reaches them.
                case 27:
                    if (spriteData[i][14] == -1) {
                        int key = spriteData[i][1];
                        int last = i;
                        for (int other = spriteData[i][3]; other != -1; other = spriteData[other][3]) {
                            int otherKey;
                            if ((otherKey = spriteData[other][1]) == key || otherKey == -key) {
                                spriteData[other][14] = last;
                                spriteData[other][8] = groupCount;
                                last = other;
                            }
                        }
                        spriteData[i][14] = last;
                        spriteData[i][8] = groupCount;
                        groupCount++;
                    }
                    break;
                default:
                    break;
            }
        }
        // Loads the indicator sheet that paint draws for flagged sprites, using field 8 (the group
        // number) as the frame.
        if (groupCount > 0) {
            GameScreen.loadImage(56);
        }
        // Gives keyed sprites their starting tiles. A negative key sets flags 0x10004 and
        // animation 2 without blocking a cell. Otherwise setTile writes 4097, which includes the
        // solid bit 1, into the sprite's cell and its neighbour.
        for (int i = spriteHead; i != -1; i = spriteData[i][3]) {
            switch (spriteData[i][0]) {
                case 7:
                case 8:
                case 9:
                case 26:
                    // For type 26, clears bits 8 to 11 of x, adds 1536, raises the sprite by one
                    // pixel and drops it back onto the floor below.
                    if (spriteData[i][0] == 26) {
                        spriteData[i][4] = (spriteData[i][4] & 0xfff0ff) + 1536;
                        spriteData[i][5] -= 512;
                        snapToFloor(i);
                    }
                    if (spriteData[i][1] < 0) {
                        spriteData[i][9] |= 0x10004;
                        setAnimation(i, 2);
                        break;
                    }
                    setTile(i, 4097);
                    break;
                // Marks the two cells under the sprite's left and right halves with bounce bit
                // 1024 (type 24) or 256 (type 25). It records the sprite, tagged with 0x80, as
                // their owner, so fallStep can play the owner's animation when something lands
                // there.
                case 24:
                case 25: {
                    snapToFloor(i);
                    int col = spriteData[i][4] - 2048 >> 12;
                    int row = (spriteData[i][5] >> 12) + 1;
                    int bit = spriteData[i][0] == 24 ? 1024 : 256;
                    tileFlags[col][row] |= bit;
                    tileFlags[col + 1][row] |= bit;
                    tileOwners[col][row] = (byte) (0x80 | i);
                    tileOwners[col + 1][row] = (byte) (0x80 | i);
                    break;
                }
                default:
                    break;
            }
        }
        // Flag 0x4000 asks for the sprite to sit on the floor beneath its spawn point.
        for (int i = spriteHead; i != -1; i = spriteData[i][3]) {
            if ((spriteData[i][9] & 0x4000) != 0) {
                snapToFloor(i);
            }
        }
        // Sets the starting medal and its target text before the first frame is drawn.
        updateMedal();
    }

    /**
     * Jumps the view straight to the player's look-ahead point and lets updateScroll clamp it.
     * Zeroing the last scroll step means the first eased step afterwards starts from rest.
     */
    static void updateCamera() {
        if (playerIndex != -1) {
            facing = (spriteData[playerIndex][9] & 0x20) != 0 ? -1 : 1;
            int x = (spriteData[playerIndex][4] >> 9) + facing * (screenWidth >> 3);
            int y = (spriteData[playerIndex][5] >> 9) - 8;
            focusX = x - centerX;
            focusY = y - centerY;
        }
        scrollDx = 0;
        scrollDy = 0;
        updateScroll();
        GameCanvas.repaintAll();
        MathUtil.clearCaches();
    }

    /**
     * Only clears the canvas key state; nothing is drawn here.
     */
    static void refreshDisplay() {
        GameCanvas.clearKeys();
    }

    /**
     * Drops the level grids and bubble texts. bubbleTexts must already exist (resetLevel creates
     * it), and loadLevel must run again before the next tick.
     */
    static void releaseLevelData() {
        tileTypes = null;
        tileDecor = null;
        tileOwners = null;
        tileFlags = null;
        for (int i = 0; i < 4; i++) {
            bubbleTexts[i] = null;
        }
        bubbleTexts = null;
    }

    /**
     * Restarts the current level from its data files in the same order used on entry, so script,
     * sprites, medal and clock all start fresh.
     */
    static void reloadLevel() {
        bubbles = null;
        GameScreen.releaseImages();
        loadLevel();
        resetLevel();
        updateCamera();
        GameCanvas.restartMusic();
        GameCanvas.repaintAll();
    }

    private static void exitToMenu() {
        releaseLevelData();
        canvas.setState(3);
    }

    /**
     * One game frame. It handles the end-of-level countdown and free-look input, runs queued
     * scripts, updates shake and the clock, steps sprites, regions and collisions unless a
     * cooldown is running, scrolls, and finally syncs soft-key labels and pause or exit keys.
     */
    static void tick() {
        tickCount++;
        // Set to 2 by the results branch below. The next tick then leaves to menu state 3 before
        // any game logic runs.
        if (endPhase != 0) {
            exitToMenu();
            return;
        }
        // exitDelay is armed to 83 by endLevel and counts down here; the results only happen on
        // the tick it reaches zero.
        if (exitDelay > 0 && --exitDelay <= 0) {
            // With flag 0x800000 the level exits at once with no medal or results.
            if ((gameFlags & 0x800000) != 0) {
                releaseLevelData();
                canvas.setState(3);
                return;
            }
            canvas.setLabels(-1, -1);
            MathUtil.clearCaches();
            bubbles = null;
            GameScreen.releaseImages();
            endPhase = 2;
            String score = "" + 0;
            int medal;
            int msgIndex;
            // The result medal is chosen by which thresholds are still non-negative at the end. It
            // is saved only when it beats the stored best for this level.
            if (goldTime >= 0) {
                medal = 4;
                msgIndex = 71;
            } else if (silverTime >= 0) {
                medal = 3;
                msgIndex = 70;
            } else {
                medal = 2;
                msgIndex = 69;
            }
            if (medal > GameCanvas.levelBest[levelIndex]) {
                GameCanvas.levelBest[levelIndex] = medal;
                GameCanvas.saveSettings();
            }
            GameScreen.clearLoadQueue();
            GameScreen.loadType(CodeTables.emptyShorts);
            GameScreen.loadImage(4);
            GameScreen.loadImage(41);
            GameScreen.loadImage(162);
            GameScreen.loadImage(163);
            GameScreen.loadImage(164);
            GameScreen.loadImage(165);
            GameScreen.prepare();
            while (GameScreen.isLoading()) {
            }
            ResourceLoader.endBatch();
            // Counts how many cells of width charWidth fit inside the screen minus a 2-pixel
            // margin, then subtracts one. Example: charWidth 10 on a 176-pixel screen gives 18
            // cells reaching 180 against a limit of 174, so visibleCols is 17.
            charWidth = sprites[4].getWidth() + 2;
            int limit = screenWidth - 2;
            int width = 0;
            visibleCols = 0;
            // The row count uses the same method on three quarters of the height minus 12 pixels,
            // with the same cell size vertically.
            while (width < limit) {
                width += charWidth;
                visibleCols++;
            }
            visibleCols--;
            limit = screenHeight - (screenHeight >> 2) - 12;
            int height = 0;
            visibleRows = 0;
            while (height < limit) {
                height += charWidth;
                visibleRows++;
            }
            visibleRows--;
            String title;
            // One entry per title character plus one, set to -9999 to mark each letter as not yet
            // placed.
            letterOffsets = new int[(textLength = (title = ResourceLoader.getString(67)).length()) + 1];
            for (int i = 0; i <= textLength; i++) {
                letterOffsets[i] = -9999;
            }
            fonts[0].encodeText(title);
            fonts[0].encodeText(ResourceLoader.getString(68));
            fonts[0].encodeText(score);
            if (msgIndex > 0) {
                fonts[0].encodeText(ResourceLoader.getString(msgIndex));
            }
            messages = null;
            messages = new ItemCache();
            MenuScreen.wrapText("", screenWidth - 4, messages);
            // After preparing the result data this branch still leaves to the menu state, so
            // control does not reach the normal frame logic.
            exitToMenu();
            return;
        }
        // The labels are reset every frame. The player-state code and the free-look and 0x800000
        // checks below then choose them, and they are sent to the canvas only if they changed.
        frameCount++;
        pendingLeftLabel = -1;
        pendingRightLabel = 9;
        // Key 0x800000 enters free look, and the pressed keys are cleared so the same press does
        // not also leave free look below or act on the player.
        if (!freeLook && (GameCanvas.pressedKeys & 0x800000) != 0) {
            freeLook = true;
            GameCanvas.pressedKeys = 0;
        }
        if (freeLook) {
            // Mask 0x820210 includes the entering key, so a second press toggles free look off.
            if ((GameCanvas.pressedKeys & 0x820210) != 0) {
                freeLook = false;
                GameCanvas.pressedKeys = 0;
            } else {
                // Each direction that still has room to scroll gets a bit (4 up, 8 down, 1 left, 2
                // right) for drawOffscreenArrows, and holding its key moves the view 4 pixels per
                // tick.
                arrowFlags = 0;
                int keys = GameCanvas.heldKeys;
                if (focusY > minScrollY) {
                    arrowFlags |= 4;
                    if ((keys & 0x4004) != 0) {
                        focusY -= 4;
                    }
                }
                if (focusY < maxScrollY) {
                    arrowFlags |= 8;
                    if ((keys & 0x100008) != 0) {
                        focusY += 4;
                    }
                }
                if (focusX > minScrollX) {
                    arrowFlags |= 1;
                    if ((keys & 0x10001) != 0) {
                        focusX -= 4;
                    }
                }
                if (focusX < maxScrollX) {
                    arrowFlags |= 2;
                    if ((keys & 0x40002) != 0) {
                        focusX += 4;
                    }
                }
                // Consumes the keys so sprites ignore them while the view is being moved.
                GameCanvas.heldKeys = 0;
                GameCanvas.pressedKeys = 0;
            }
        }
        // Group counts are refreshed before scripts run so spawns and triggers see the current
        // membership.
        countSpritesPerGroup();
        runCommands();
        shakeX = 0;
        shakeY = 0;
        // The amplitude equals the remaining frames and alternates axes on odd and even values.
        // Example: quakeFrames 4 goes to 3 (shakeX 3), then 2 (shakeY 2), then 1 (shakeX 1), then
        // 0.
        if (quakeFrames > 0) {
            if ((--quakeFrames & 1) == 0) {
                shakeY = quakeFrames;
            } else {
                shakeX = quakeFrames;
            }
        }
        // Input state 0x10 adds a steady 2-pixel jitter and vibration for as long as it is set.
        if ((inputState & 0x10) != 0) {
            if ((frameCount & 1) == 0) {
                shakeY = 2;
            } else {
                shakeX = 2;
            }
            GameCanvas.vibrateIfEnabled();
        }
        // Twenty ticks make one clock second. The clock stops while input state 0x20 is set or
        // while the level is ending.
        if ((inputState & 0x20) == 0 && exitDelay == 0 && ++secondTicks >= 20) {
            secondTicks = 0;
            elapsedSeconds++;
            if ((gameFlags & 0x400000) != 0) {
                if (--clockSeconds == 0) {
                    endLevel(false);
                }
            } else {
                clockSeconds++;
                if ((gameFlags & 0x200000) != 0 && clockSeconds >= timeLeft) {
                    updateMedal();
                }
            }
            timerText = encodeTime(clockSeconds);
        }
        // While a cooldown from findNearestPartner runs, the world is frozen but scrolling and
        // painting continue. Region counts must be cleared before updateSprites, because
        // markTileVisited counts during it and updateRegionTimers reads the counts after it.
        if (cooldown > 0) {
            cooldown--;
        } else {
            if ((GameCanvas.pressedKeys & 0x1000) != 0) {
                cyclePlayer();
            }
            if (bubbleCooldown > 0) {
                bubbleCooldown--;
            }
            // The counts are cleared before updateSprites fills them through markTileVisited;
            // updateRegionTimers then reads them and resolveCollisions runs last, after every
            // sprite has moved.
            clearRegionCounts();
            updateSprites();
            updateRegionTimers();
            resolveCollisions();
        }
        updateScroll();
        if (freeLook) {
            pendingLeftLabel = 4;
            pendingRightLabel = -1;
        }
        if ((gameFlags & 0x800000) != 0) {
            pendingLeftLabel = 4;
            pendingRightLabel = -1;
        }
        // setLabels is only called when a label actually changed, not every tick.
        if (pendingLeftLabel != GameCanvas.leftLabelId || pendingRightLabel != GameCanvas.rightLabelId) {
            canvas.setLabels(pendingLeftLabel, pendingRightLabel);
        }
        // Key 0x400 opens state 6 in normal play. With flag 0x800000 set, keys 0x20210 leave to
        // the menu instead.
        if ((GameCanvas.pressedKeys & 0x400) != 0) {
            if ((gameFlags & 0x800000) == 0) {
                canvas.setState(6);
                return;
            }
        } else if ((GameCanvas.pressedKeys & 0x20210) != 0 && (gameFlags & 0x800000) != 0) {
            releaseLevelData();
            canvas.setState(3);
        }
    }

    /**
     * Sorts live sprites into 24 depth lists, fills the background, draws the visible 8-pixel tile
     * cells from the type and decor grids, draws each sprite list from layer 0 upward, then draws
     * free-look guides, the HUD and highlight markers. It returns at once after the results branch
     * has set endPhase.
     */
    static void paint() {
        if (endPhase != 0) {
            return;
        }
        // Buckets start empty (-1) and are rebuilt from scratch each paint.
        for (int i = 0; i < 24; i++) {
            renderBuckets[i] = -1;
        }
        // Each sprite is pushed onto the front of its bucket. Within one layer, sprites later in
        // the live list are therefore drawn first.
        for (int i = spriteHead; i != -1; i = spriteData[i][3]) {
            int bucket;
            // Field 29 bit 0x10 forces the top layer 22. A carried sprite (state 8) goes one layer
            // below or above its carrier, depending on field 29 bit 2.
            if ((spriteData[i][29] & 0x10) != 0) {
                bucket = 22;
            } else if (spriteData[i][2] == 8) {
                int parent = spriteData[i][16];
                bucket = GameScreen.objectTypes[spriteData[parent][0]][2];
                if ((spriteData[i][29] & 2) != 0) {
                    bucket--;
                } else {
                    bucket++;
                }
            } else {
                bucket = GameScreen.objectTypes[spriteData[i][0]][2];
            }
            spriteData[i][12] = renderBuckets[bucket];
            renderBuckets[bucket] = (byte) i;
        }
        graphics.setColor(GameScreen.bgColors[bgIndex]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Tiles start at the sub-tile offset of the scroll plus the shake, so a focusX of 13
        // begins drawing at x = -5.
        int startX = -(focusX & 7) + shakeX;
        int startY = -(focusY & 7) + shakeY;
        int firstCol = focusX >> 3;
        int firstRow = focusY >> 3;
        Graphics g = graphics;
        if (g != null) {
            int endX = startX + screenWidth + 1;
            int endY = startY + screenHeight + 8;
            int row = firstRow;
            // Rows run 8 pixels past the screen height so a partly shown bottom row is still
            // drawn. Rows outside the map are skipped.
            for (int y = startY; y < endY; y += 8, row++) {
                if (row >= 0 && row < mapRowLimit) {
                    int col = firstCol;
                    int x = startX;
                    if (firstCol < 0) {
                        x = startX + 8 * -firstCol;
                        col = 0;
                    }
                    Sprite wallSprite = sprites[11];
                    Sprite frameSprite = sprites[12];
                    if (wallSprite == null || frameSprite == null || tileTypes == null || tileDecor == null) {
                        break;
                    }
                    byte[] typeRow = tileTypes[row];
                    g.setColor(colorTable[colorIndex]);
                    // Types 1 to 20 fill a solid cell in the level colour. Types 21 to 25 draw
                    // frame (tile - 22) masked to a byte from sheet 12. Zero is empty.
                    for (; x < endX && col < mapCols; x += 8, col++) {
                        byte tile;
                        if ((tile = typeRow[col]) != 0) {
                            if (tile <= 20) {
                                g.fillRect(x, y, 8, 8);
                            } else if (tile <= 25) {
                                frameSprite.draw(g, x, y, tile - 22 & 0xff, 0);
                            }
                        }
                    }
                    if (tileDecor == null) {
                        break;
                    }
                    byte[] decorRow = tileDecor[row];
                    col = firstCol;
                    x = startX;
                    if (firstCol < 0) {
                        x = startX + 8 * -firstCol;
                        col = 0;
                    }
                    // Positive decor values above 25 are drawn, except 31. Values 26 to 28 use
                    // sheet 13 frames 0 to 2, and the rest use sheet 10 at value - 32, wrapped by
                    // 256 when negative.
                    for (; x < endX && col < mapCols; x += 8, col++) {
                        byte tile;
                        if ((tile = decorRow[col]) != 0) {
                            int frame = tile;
                            if (frame != 31 && frame > 25) {
                                int set;
                                if (frame <= 28) {
                                    set = 13;
                                    frame -= 26;
                                } else {
                                    if (frame > 127) {
                                        continue;
                                    }
                                    frame -= 32;
                                    set = 10;
                                }
                                if (frame < 0) {
                                    frame += 256;
                                }
                                sprites[set].draw(g, x, y, frame, 0);
                            }
                        }
                    }
                }
            }
        }
        // Sprites are placed at world pixel minus this offset, which adds the same shake the tiles
        // received.
        viewOffsetX = focusX - shakeX;
        viewOffsetY = focusY - shakeY;
        aimY = -1;
        aimX = -1;
        for (int bucket = 0; bucket < 24; bucket++) {
            for (int i = renderBuckets[bucket]; i != -1; i = spriteData[i][12]) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int flags;
                // Flag bit 1 (queued for removal) or field 29 bit 0x80 skips a sprite.
                if (((flags = spriteData[i][9]) & 1) == 0 && (spriteData[i][29] & 0x80) == 0) {
                    int x = (spriteData[i][4] >> 9) - viewOffsetX;
                    int y = (spriteData[i][5] >> 9) - viewOffsetY;
                    int transform = (flags & 0x20) != 0 ? 512 : 0;
                    int type = spriteData[i][0];
                    // Animated sprites draw frame field 25 from sheet field 24, offset by half the
                    // frame size given in fields 26 and 27. The horizontal offset is mirrored when
                    // the sprite faces right, and field 29 bit 1 flips the transform.
                    if ((flags & 0x100) != 0) {
                        int[] data = spriteData[i];
                        if (sprites[data[24]] != null && data[22] != 0) {
                            Sprite sprite = sprites[data[24]];
                            boolean mirrored = (data[29] & 1) != 0;
                            int halfW = data[26] >> 1;
                            int halfH = data[27] >> 1;
                            if ((data[9] & 0x20) == 0) {
                                halfW = -halfW;
                            }
                            if (data[25] >= 0 && data[25] < sprite.getFrameCount()) {
                                if (mirrored) {
                                    sprite.draw(graphics, x - halfW, y + halfH, data[25], transform ^ 0x200);
                                } else {
                                    sprite.draw(graphics, x + halfW, y + halfH, data[25], transform);
                                }
                            }
                        }
                    } else {
                        switch (type) {
                            case 1:
                                // The cursor's arc is computed during painting. simulatePath also
                                // sets aimX and aimY, which updateScroll uses on the next tick.
                                if (spriteData[i][2] != 0) {
                                    simulatePath(i);
                                }
                                break;
                            // Fills everything left of the sprite and tiles sheet 26 down the
                            // screen just left of it. The frame advances by one each paint and
                            // wraps to 0, so its speed follows the paint rate.
                            case 31: {
                                if (sprites[26] == null) {
                                    graphics.setColor(-829904);
                                    graphics.fillRect(0, 0, x, screenHeight);
                                    break;
                                }
                                int legX;
                                if ((legX = x - 8) > 0) {
                                    graphics.setColor(-724236);
                                    graphics.fillRect(0, 0, legX, screenHeight);
                                }
                                int frames = sprites[26].getFrameCount();
                                int legHeight = sprites[26].getHeight();
                                int frame;
                                if ((frame = spriteData[i][8] + 1) >= frames) {
                                    frame = 0;
                                }
                                spriteData[i][8] = frame;
                                for (int legY = 0; legY < screenHeight; legY += legHeight) {
                                    sprites[26].draw(graphics, legX, legY, frame, 0);
                                }
                                break;
                            }
                            // The bubble drifts up half a pixel and right an eighth of a pixel
                            // each paint. After 8 paints it is flagged for removal and its text
                            // slot is freed.
                            case 33: {
                                spriteData[i][5] -= 256;
                                spriteData[i][4] += 64;
                                int slot = spriteData[i][8];
                                fonts[0].drawEncodedWidth(graphics, bubbleTexts[slot], x, y, Graphics.BOTTOM | Graphics.LEFT);
                                spriteData[i][10]++;
                                if (spriteData[i][10] >= 8) {
                                    spriteData[i][9] |= 1;
                                    bubbleTexts[slot] = null;
                                }
                                break;
                            }
                            // Draws the single character of the chosen text at the position held
                            // in field 8.
                            case 34:
                                tempText = cryText;
                                if (spriteData[i][1] == 14) {
                                    tempText = cheerText;
                                }
                                fonts[1].drawTextWidth(graphics, tempText.substring(spriteData[i][8], spriteData[i][8] + 1), x, y);
                                break;
                            case 35:
                                tempText = "";
                                tempText = tempText + spriteData[i][1];
                                fonts[1].drawTextWidth(graphics, tempText, x, y);
                                break;
                            default:
                                break;
                        }
                    }
                    // Flag 8 draws the group indicator from sheet 56 at an offset chosen by type,
                    // using field 8 as the frame.
                    if ((spriteData[i][9] & 8) != 0) {
                        int markX;
                        int markY;
                        switch (spriteData[i][0]) {
                            case 7:
                                markX = x;
                                markY = y - 20;
                                break;
                            case 8:
                                markX = x - 13;
                                markY = y - 4;
                                break;
                            case 9:
                                markX = x + 12;
                                markY = y - 4;
                                break;
                            default:
                                markX = x;
                                markY = y + 3;
                                break;
                        }
                        sprites[56].draw(graphics, markX, markY, spriteData[i][8], 0);
                    }
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Free look draws sheet 55 at the centre and in the four corners, then edge arrows toward
        // directions that can still scroll.
        if (freeLook) {
            if (sprites[55] != null) {
                int size = sprites[55].getHeight();
                sprites[55].draw(graphics, centerX, centerY, 0, 0);
                sprites[55].draw(graphics, size, size, 1, 0);
                sprites[55].draw(graphics, screenWidth - size, size, 2, 0);
                sprites[55].draw(graphics, size, screenHeight - size, 3, 0);
                sprites[55].draw(graphics, screenWidth - size, screenHeight - size, 4, 0);
            }
            drawOffscreenArrows();
        }
        paintHud();
        // Input state bit 1 hides the highlight marker and the title panel.
        if ((inputState & 1) == 0) {
            if (highlightTimer > 0) {
                highlightTimer--;
                // The marker bobs by (highlightTimer & 7) pixels. The timer counts down from 16
                // set by cyclePlayer or findNearestPartner, so it shows for 16 paints.
                int markX = (spriteData[highlightTarget][4] >> 9) - focusX;
                int markY = (spriteData[highlightTarget][5] >> 9) - focusY + (highlightTimer & 7);
                sprites[8].draw(graphics, markX, markY, 0, 0);
            }
            if (trackedSprite != -1 && GameCanvas.view != 10) {
                MenuScreen.drawTitlePanel();
            }
        }
        if ((gameFlags & 0x800000) != 0) {
            if (--swayIndex < 0) {
                swayIndex = 11;
            }
            if (((ItemCache) null).items.size() > 0) {
                fonts[0].drawWaved(graphics, ((ItemCache) null).getBytes(0), centerX, 0, Graphics.TOP | Graphics.HCENTER, null, 0, 0);
            }
            fonts[3].drawWaved(graphics, null, centerX, 32, Graphics.HCENTER, swayTable, swayIndex, 12);
        }
    }

    /**
     * Draws mode-specific timers and medals, the lost-sprite indicator and any centred message. It
     * also counts down timeFlashTimer, whose bit 2 blinks the medal while it runs.
     */
    private static void paintHud() {
        if (timeFlashTimer > 0) {
            timeFlashTimer--;
        }
        // The score line is built from a constant zero, so it reads "00000".
        if ((gameFlags & 0x100000) != 0) {
            String padded = "00000" + 0;
            String digits = padded.substring(padded.length() - 5);
            byte[] text = fonts[1].encodeText(digits);
            fonts[1].drawWaved(graphics, text, 2, 2, Graphics.TOP | Graphics.LEFT, null, 0, 0);
            // (timeFlashTimer & 2) == 0 holds for two of every four counts, so the medal blinks
            // during the flash and stays lit once the timer reaches zero.
            if ((timeFlashTimer & 2) == 0) {
                paintMedalImage();
            }
        }
        // The countdown sits bottom-centre. Under ten seconds it is hidden during ticks 10 to 19
        // of each second, so it blinks once per second.
        if ((gameFlags & 0x400000) != 0) {
            // blink the countdown during its last seconds
            if (clockSeconds >= 10 || secondTicks < 10) {
                fonts[1].drawWaved(graphics, timerText, centerX, screenHeight, Graphics.BOTTOM | Graphics.HCENTER, null, 0, 0);
            }
        } else if ((gameFlags & 0x200000) != 0) {
            fonts[1].drawWaved(graphics, timerText, 2, 2, Graphics.TOP | Graphics.LEFT, null, 0, 0);
            if ((timeFlashTimer & 2) == 0) {
                paintMedalImage();
            }
        }
        // The indicator appears once any sprite has been lost, animating through four frames, one
        // step every two ticks.
        if (sprites[91] != null && lostCount > 0 && (gameFlags & 0x800000) == 0 && showHud) {
            sprites[91].draw(graphics, screenWidth - 4, 4 + (sprites[91].getHeight() >> 1), frameCount >> 1 & 3, 8);
        }
        paintMessage();
    }

    /**
     * Frame 1 covers medals 0 to 2 and 5, frame 2 medal 3 and frame 3 medal 4. The next target
     * text is right-aligned just left of the image.
     */
    private static void paintMedalImage() {
        int frame = 1;
        if (medalLevel == 3) {
            frame = 2;
        }
        if (medalLevel == 4) {
            frame = 3;
        }
        if (sprites[124] == null) {
            return;
        }
        sprites[124].draw(graphics, screenWidth - 3, 3, frame, 0);
        if (medalText != null) {
            fonts[1].drawWaved(graphics, medalText, screenWidth - 6, 2, Graphics.TOP | Graphics.RIGHT, null, 0, 0);
        }
    }

    /**
     * Draws a pair of arrows at the thirds of each edge whose direction bit tick set. All arrows
     * tremble together through an 8-step offset table indexed by frameCount.
     */
    private static void drawOffscreenArrows() {
        int[] trembleOff = {0, 1, 2, 1, 0, -1, -2, -1};
        int arrowHalfH = sprites[8].getHeight() / 2;
        int thirdWidth = screenWidth / 3;
        int thirdHeight = screenHeight / 3;
        int tremble = trembleOff[frameCount & 7];
        if ((arrowFlags & 4) != 0) {
            sprites[8].draw(graphics, thirdWidth, arrowHalfH + tremble, 0, 0);
            sprites[8].draw(graphics, thirdWidth << 1, arrowHalfH + tremble, 0, 0);
        }
        if ((arrowFlags & 8) != 0) {
            sprites[8].draw(graphics, thirdWidth, screenHeight - arrowHalfH - tremble, 1, 0);
            sprites[8].draw(graphics, thirdWidth << 1, screenHeight - arrowHalfH - tremble, 1, 0);
        }
        if ((arrowFlags & 1) != 0) {
            sprites[8].draw(graphics, arrowHalfH + tremble, thirdHeight, 2, 0);
            sprites[8].draw(graphics, arrowHalfH + tremble, thirdHeight << 1, 2, 0);
        }
        if ((arrowFlags & 2) != 0) {
            sprites[8].draw(graphics, screenWidth - arrowHalfH - tremble, thirdHeight, 3, 0);
            sprites[8].draw(graphics, screenWidth - arrowHalfH - tremble, thirdHeight << 1, 3, 0);
        }
    }

    /**
     * Narrows the allowed scroll window around each point of interest, clamps the current view
     * into that window to get a destination, then eases toward it. The step grows by at most a
     * quarter of the look-ahead window per tick. In free look only the final clamp to the map
     * limits applies.
     */
    private static void updateScroll() {
        int oldX = focusX;
        int oldY = focusY;
        // While an aim point exists the window shrinks to 8, so steps are capped at 8 pixels and
        // acceleration at 2.
        int lookAheadWindow = 16;
        boundsLeft = minScrollX;
        boundsRight = maxScrollX;
        boundsTop = minScrollY;
        boundsBottom = maxScrollY;
        int width = screenWidth >> 2;
        int height = screenHeight >> 2;
        // Earlier calls win conflicts: clampScrollBounds never moves one bound past the other. The
        // order (scroll target, player, aim point, cue, player look-ahead) sets which points stay
        // on screen when they cannot all fit.
        if (scrollTargetX != -1) {
            clampScrollBounds(scrollTargetX >> 9, (scrollTargetY >> 9) - 8, width, height);
        }
        if (playerIndex != -1) {
            clampScrollBounds(spriteData[playerIndex][4] >> 9, (spriteData[playerIndex][5] >> 9) - 8, width, height);
        }
        if (aimX != -1) {
            lookAheadWindow = 8;
            clampScrollBounds(aimX >> 9, (aimY >> 9) - 8, width, height);
        }
        if (cueX != -1) {
            clampScrollBounds(cueX >> 9, (cueY >> 9) - 8, width, height);
        }
        // The look-ahead point uses half-size margins, so it is held closest to the centre when
        // the other points allow it.
        if (playerIndex != -1) {
            clampScrollBounds((spriteData[playerIndex][4] >> 9) + facing * (screenWidth >> 3), (spriteData[playerIndex][5] >> 9) - 8, width / 2, height / 2);
        }
        // The destination is the current view clamped into the window, so the view only moves when
        // a point of interest would fall outside its margin.
        int destX = focusX;
        int destY = focusY;
        if (destX < boundsLeft) {
            destX = boundsLeft;
        }
        if (destX > boundsRight) {
            destX = boundsRight;
        }
        if (destY < boundsTop) {
            destY = boundsTop;
        }
        if (destY > boundsBottom) {
            destY = boundsBottom;
        }
        // Each step is about a quarter of the remaining distance plus one, capped at the window
        // size and at the previous step plus a quarter of the window. Example with window 16 and
        // distance 40 from rest: steps of 4, 8, 8, 6, 4 and so on.
        if (!freeLook) {
            int deltaX = destX - focusX;
            int deltaY = destY - focusY;
            int maxStep = lookAheadWindow >> 2;
            if (deltaX > 0) {
                int previousStep = (scrollDx > 0 ? scrollDx : 0) + maxStep;
                int step;
                if ((step = 1 + (deltaX >> 2)) > lookAheadWindow) {
                    step = lookAheadWindow;
                }
                deltaX = step;
                if (step > previousStep) {
                    deltaX = previousStep;
                }
            } else if (deltaX < 0) {
                int previousStep = (scrollDx < 0 ? scrollDx : 0) - maxStep;
                int step;
                if ((step = -1 + (deltaX >> 2)) < -lookAheadWindow) {
                    step = -lookAheadWindow;
                }
                deltaX = step;
                if (step < previousStep) {
                    deltaX = previousStep;
                }
            }
            if (deltaY > 0) {
                int previousStep = (scrollDy > 0 ? scrollDy : 0) + maxStep;
                int step;
                if ((step = 1 + (deltaY >> 2)) > lookAheadWindow) {
                    step = lookAheadWindow;
                }
                deltaY = step;
                if (step > previousStep) {
                    deltaY = previousStep;
                }
            } else if (deltaY < 0) {
                int previousStep = (scrollDy < 0 ? scrollDy : 0) - maxStep;
                int step;
                if ((step = -1 + (deltaY >> 2)) < -lookAheadWindow) {
                    step = -lookAheadWindow;
                }
                deltaY = step;
                if (step < previousStep) {
                    deltaY = previousStep;
                }
            }
            focusX += deltaX;
            focusY += deltaY;
            scrollDx = deltaX;
            scrollDy = deltaY;
        }
        // The result is always forced back inside the map's scroll limits, including in free look.
        if (focusX < minScrollX) {
            focusX = minScrollX;
        }
        if (focusX > maxScrollX) {
            focusX = maxScrollX;
        }
        if (focusY < minScrollY) {
            focusY = minScrollY;
        }
        if (focusY > maxScrollY) {
            focusY = maxScrollY;
        }
        // renderFlags bit 0x40 records that the view did not move this tick.
        if (oldX == focusX && oldY == focusY) {
            renderFlags |= 0x40;
            return;
        }
        renderFlags &= ~0x40;
    }

    /**
     * Turns "keep point (x, y) within halfW and halfH of the screen centre" into a range of view
     * positions and intersects it with the current bounds. Example: x 300, centerX 88, halfW 44
     * allows 168 to 256.
     */
    private static void clampScrollBounds(int x, int y, int halfW, int halfH) {
        int minX = x - centerX - halfW;
        int maxX = x - centerX + halfW;
        int minY = y - centerY - halfH;
        int maxY = y - centerY + halfH;
        // If the new range lies entirely outside the current one, the bound is pinned to the
        // opposite bound rather than crossing it, so an earlier constraint is kept.
        if (boundsLeft < minX) {
            boundsLeft = minX;
            if (minX > boundsRight) {
                boundsLeft = boundsRight;
            }
        }
        if (boundsRight > maxX) {
            boundsRight = maxX;
            if (maxX < boundsLeft) {
                boundsRight = boundsLeft;
            }
        }
        if (boundsTop < minY) {
            boundsTop = minY;
            if (minY > boundsBottom) {
                boundsTop = boundsBottom;
            }
        }
        if (boundsBottom > maxY) {
            boundsBottom = maxY;
            if (maxY < boundsTop) {
                boundsBottom = boundsTop;
            }
        }
    }

    /**
     * Uses the first free of four text slots. When all four are in use the bubble is skipped.
     */
    private static void addBubble(int owner, int messageIndex) {
        int slot = -1;
        for (int i = 0; i < 4; i++) {
            if (bubbleTexts[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            bubbleTexts[slot] = fonts[0].encodeText(ResourceLoader.getString(messageIndex));
            // The bubble starts 2 pixels left of and 10 pixels above its owner, and field 8
            // remembers which text slot it draws.
            short bubble = spawnSprite(33, spriteData[owner][4] - 1024, spriteData[owner][5] - 5120);
            spriteData[bubble][8] = slot;
        }
    }

    /**
     * Takes the first free slot, pushes it onto the front of the live list and fills a fresh
     * record. Field 11 is set to the spawn y so fall heights start from here. Flags come from
     * objectTypes[type][6], and animated types start at their base animation.
     */
    private static short spawnSprite(int type, int x, int y) {
        int index = -1;
        // With no free slot the sprite overwrites a live sprite flagged 0x20000 and keeps that
        // sprite's place in the live list.
        if (freeHead == -1) {
            // no free slot: reuse a sprite that may be recycled
            for (int j = spriteHead; j != -1; j = spriteData[j][3]) {
                if ((spriteData[j][9] & 0x20000) != 0) {
                    index = j;
                    break;
                }
            }
            // If no sprite may be overwritten, slot 1 is reused in place.
            if (index == -1) {
                index = 1;
            }
        } else {
            index = freeHead;
            freeHead = spriteData[index][3];
            spriteData[index][3] = spriteHead;
            spriteHead = index;
        }
        // The list link is saved around the wipe because clearing all 31 fields would break the
        // list the slot belongs to.
        int next = spriteData[index][3];
        for (int l = 0; l < 31; l++) {
            spriteData[index][l] = 0;
        }
        spriteData[index][3] = next;
        spriteData[index][0] = type;
        spriteData[index][4] = x;
        spriteData[index][5] = y;
        spriteData[index][11] = y;
        spriteData[index][9] = GameScreen.objectTypes[type][6];
        spriteData[index][14] = -1;
        if ((GameScreen.objectTypes[type][6] & 0x100) != 0) {
            startAnimation(index, GameScreen.objectTypes[type][5]);
        }
        // The first type-10 sprite spawned while no sprite is controlled becomes the player.
        if (type == 10 && playerIndex == -1) {
            playerIndex = index;
        }
        return (short) index;
    }

    /**
     * Sets state 32, so cyclePlayer and other state checks treat the slot as finished even after
     * it is reused, then unlinks it from the live list.
     */
    private static void removeSprite(int index) {
        spriteData[index][2] = 32;
        if (index != spriteHead) {
            for (int k = spriteHead; k != -1; k = spriteData[k][3]) {
                if (spriteData[k][3] == index) {
                    spriteData[k][3] = spriteData[index][3];
                    break;
                }
            }
        } else {
            spriteHead = spriteData[index][3];
        }
        // Sprites outside any script group go straight back to the free list.
        if (spriteData[index][13] == 0) {
            spriteData[index][3] = freeHead;
            freeHead = index;
            return;
        }
        // Group members are parked on the pending list so triggerFlags still counts them, and
        // their removal raises flag 1 for the group.
        int group = spriteData[index][13];
        spriteData[index][3] = pendingHead;
        pendingHead = index;
        triggerFlags(index, 1);
        // Once no member of the group is live or on the dead list, all of its pending records are
        // freed together.
        for (int j = spriteHead; j != -1; j = spriteData[j][3]) {
            if (spriteData[j][13] == group) {
                return;
            }
        }
        for (int j = deadHead; j != -1; j = spriteData[j][3]) {
            if (spriteData[j][13] == group) {
                return;
            }
        }
        releaseLinkedSprites(group);
    }

    /**
     * Moves every pending sprite of one group to the free list. The next link is read before field
     * 3 is overwritten with the free-list link. runCommands calls this before spawning into a
     * group.
     */
    private static void releaseLinkedSprites(int group) {
        int next;
        for (int i = pendingHead; i != -1; i = next) {
            next = spriteData[i][3];
            if (spriteData[i][13] == group) {
                if (i != pendingHead) {
                    for (int j = pendingHead; j != -1; j = spriteData[j][3]) {
                        if (spriteData[j][3] == i) {
                            spriteData[j][3] = spriteData[i][3];
                            break;
                        }
                    }
                } else {
                    pendingHead = spriteData[i][3];
                }
                spriteData[i][3] = freeHead;
                freeHead = i;
            }
        }
    }

    /**
     * Steps every sprite once: it drops sprites flagged for removal, runs the player first, then
     * runs animations and per-type behaviour for each live sprite, and finally counts down fused
     * sprites.
     */
    private static void updateSprites() {
        scrollTargetY = -1;
        scrollTargetX = -1;
        cueY = -1;
        cueX = -1;
        int next;
        // The next link is saved first because removeSprite rewrites field 3 when it moves the
        // slot to another list.
        for (int i = spriteHead; i != -1; i = next) {
            next = spriteData[i][3];
            if ((spriteData[i][9] & 1) != 0) {
                removeSprite(i);
            }
        }
        // Input state 4 freezes all sprite behaviour, but removals above still happen.
        if ((inputState & 4) != 0) {
            return;
        }
        // The player is updated before the general pass. Its animation delay changes therefore
        // take effect in the same tick's runAnimation call.
        if (playerIndex != -1 && (inputState & 0x20) == 0) {
            updatePlayerSprite(playerIndex);
        }
        for (int i = spriteHead; i != -1; i = spriteData[i][3]) {
            // While input state 0x20 is set, only sprites in state 13 or flagged 0x2000 keep
            // moving.
            if ((inputState & 0x20) == 0 || spriteData[i][2] == 13 || (spriteData[i][9] & 0x2000) != 0) {
                if ((GameScreen.objectTypes[spriteData[i][0]][6] & 0x100) != 0) {
                    runAnimation(i);
                }
                // Clears flag 0x2000000, the "bounced this tick" mark that fallStep sets, so it
                // lasts at most one update.
                spriteData[i][9] &= 0xfdffffff;
                if (spriteData[i][2] == 8) {
                    followParent(i);
                } else {
                    // Flag 0x800000 stops the thrower from catching its own throw. It is cleared
                    // once the thrown sprite is 8 pixels away sideways or 16 pixels vertically,
                    // measured in half-pixel units.
                    if ((spriteData[i][9] & 0x800000) != 0) {
                        if (spriteData[i][2] == 6) {
                            int thrower = spriteData[i][14];
                            int dy;
                            if ((dy = spriteData[i][5] - spriteData[thrower][5] >> 8) < 0) {
                                dy = -dy;
                            }
                            int dx;
                            if ((dx = spriteData[i][4] - spriteData[thrower][4] >> 8) < 0) {
                                dx = -dx;
                            }
                            if (dx >= 16 || dy >= 32) {
                                spriteData[i][9] &= ~0x800000;
                            }
                        } else {
                            spriteData[i][9] &= ~0x800000;
                        }
                    }
                    switch (spriteData[i][0]) {
                        case 1:
                            // The cursor copies the player's power, position and facing while the
                            // player aims (state 5). Field 6 is primed with 99999 so the first
                            // comparison differs and the launch velocity is computed.
                            if (spriteData[i][2] == 0) {
                                if (playerIndex != -1 && spriteData[playerIndex][2] == 5) {
                                    spriteData[i][2] = 5;
                                    spriteData[i][14] = playerIndex;
                                    spriteData[i][6] = 99999;
                                    spriteData[i][17] = spriteData[playerIndex][17];
                                }
                            } else if (spriteData[i][14] != playerIndex || spriteData[playerIndex][2] != 5) {
                                spriteData[i][2] = 0;
                            }
                            // Any change of aim resets the simulated step counters. The in-range
                            // length then grows by 64 per tick up to maxTurn, so the full arc
                            // appears over two ticks.
                            if (spriteData[i][2] != 0) {
                                if (spriteData[i][6] != spriteData[playerIndex][6] || spriteData[i][4] != spriteData[playerIndex][4] || spriteData[i][5] != spriteData[playerIndex][5]
                                        || (spriteData[i][9] & 0x20) != (spriteData[playerIndex][9] & 0x20)) {
                                    spriteData[i][6] = spriteData[playerIndex][6];
                                    spriteData[i][4] = spriteData[playerIndex][4];
                                    spriteData[i][5] = spriteData[playerIndex][5];
                                    spriteData[i][9] = spriteData[i][9] & ~0x20 | spriteData[playerIndex][9] & 0x20;
                                    setupVelocity(playerIndex, i, -1);
                                    spriteData[i][10] = 0;
                                    spriteData[i][8] = 0;
                                    spriteData[i][2] = 5;
                                }
                                if (spriteData[i][2] == 5) {
                                    spriteData[i][10] += 64;
                                    if (spriteData[i][10] > maxTurn) {
                                        spriteData[i][10] = maxTurn;
                                    }
                                }
                            }
                            break;
                        case 10:
                            if (i != playerIndex) {
                                updatePlayerSprite(i);
                            }
                            break;
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            updateEnemy(i);
                            break;
                        // In its own update this type patrols at half a pixel per tick and turns
                        // at walls or ledges. It starts a 1.5-pixel-per-tick chase when canReach
                        // sees a type-10 sprite and returns to patrol when the line of sight
                        // breaks.
                        case 15:
                            switch (spriteData[i][2]) {
                                case 0: {
                                    if (currentAnimation(i) == 0) {
                                        setAnimation(i, 3);
                                    }
                                    int speed;
                                    if ((spriteData[i][9] & 0x20) == 0) {
                                        speed = 256;
                                    } else {
                                        speed = -256;
                                    }
                                    boolean blocked = moveSprite(i, true, speed);
                                    if ((spriteData[i][9] & 0x8000) != 0 || blocked) {
                                        spriteData[i][9] &= ~0x8000;
                                        spriteData[i][9] ^= 0x20;
                                    }
                                    for (int other = spriteHead; other != -1; other = spriteData[other][3]) {
                                        if (spriteData[other][0] == 10 && canReach(i, other)) {
                                            spriteData[i][14] = other;
                                            setState(i, 11, 4);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Falling more than 20224 units (just under five tiles) before
                                // landing kills it. Otherwise it lands in state 0.
                                case 6:
                                    if (!stepGravity(i)) {
                                        if (spriteData[i][5] - spriteData[i][11] > 20224) {
                                            setState(i, 30, 1);
                                            break;
                                        }
                                        setState(i, 0, 8);
                                    }
                                    break;
                                // After running off a ledge it keeps moving for the first 7 ticks,
                                // then drops into state 6 at tick 16 with zero velocity.
                                case 9:
                                    if (spriteData[i][10] < 7) {
                                        int speed;
                                        if ((spriteData[i][9] & 0x20) == 0) {
                                            speed = 768;
                                        } else {
                                            speed = -768;
                                        }
                                        moveSprite(i, false, speed);
                                    }
                                    if (spriteData[i][10]++ >= 16) {
                                        setState(i, 6, 2);
                                        spriteData[i][19] = 0;
                                        spriteData[i][18] = 0;
                                    }
                                    break;
                                // Walking off a ledge during a chase turns into the jump state
                                // rather than a fall.
                                case 11: {
                                    int speed;
                                    if ((spriteData[i][9] & 0x20) == 0) {
                                        speed = 768;
                                    } else {
                                        speed = -768;
                                    }
                                    if (moveSprite(i, true, speed)) {
                                        spriteData[i][10] = 0;
                                        setState(i, 9, 6);
                                        spriteData[i][19] = 0;
                                        break;
                                    }
                                    if ((spriteData[i][9] & 0x8000) != 0) {
                                        spriteData[i][9] &= ~0x8000;
                                        spriteData[i][9] ^= 0x20;
                                    }
                                    if (!canReach(i, spriteData[i][14])) {
                                        spriteData[i][14] = -1;
                                        setState(i, 0, 5);
                                    }
                                    break;
                                }
                                // State 12 is a stun that lasts about ten ticks before patrol
                                // resumes.
                                case 12:
                                    if (++spriteData[i][10] > 10) {
                                        setState(i, 0, 3);
                                    }
                                    break;
                                // The death animation signals the launch by setting field 29 bit
                                // 0x10. The sprite is thrown up at 4 pixels per tick, explodes,
                                // and then falls under gravity until it is 1.5 screen heights
                                // below the view.
                                case 30:
                                    focusOnSprite(i);
                                    if ((spriteData[i][29] & 0x10) != 0) {
                                        spriteData[i][18] = 0;
                                        spriteData[i][19] = -2048;
                                        spriteData[i][2] = 31;
                                        triggerExplosion(i);
                                    }
                                    break;
                                case 31:
                                    spriteData[i][5] += spriteData[i][19];
                                    spriteData[i][19] += 256;
                                    if ((spriteData[i][5] >> 9) - focusY > screenHeight * 3 / 2) {
                                        spriteData[i][9] |= 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Zones and standing counts are updated after the state step, using
                            // the new position.
                            checkZones(i);
                            markTileVisited(i);
                            break;
                        // These types only act while falling (states 6 and 7). The camera follows
                        // them, and they hand control to the nearest type-10 sprite in their zone.
                        case 16:
                        case 20:
                            if (spriteData[i][2] != 6 && spriteData[i][2] != 7) {
                                break;
                            }
                            focusOnSprite(i);
                            findNearestPartner(i);
                            if (!stepGravity(i)) {
                                setState(i, 0, 0);
                            }
                            break;
                        // Landing from a throw arms the timer of type 18; a plain drop (state 7)
                        // does not. Other types are pushed clear of walls. A fused sprite lands
                        // with animation 12, and a type 19 with an extra timer set explodes on
                        // landing.
                        case 17:
                        case 18:
                        case 19:
                        case 23:
                        case 38:
                            if (spriteData[i][2] == 6 || spriteData[i][2] == 7) {
                                setScrollTarget(spriteData[i][4], spriteData[i][5]);
                                findNearestPartner(i);
                                if (!stepGravity(i)) {
                                    if (spriteData[i][0] == 18 && spriteData[i][2] != 7) {
                                        armTimer(i);
                                    } else {
                                        snapToWalls(i);
                                    }
                                    if ((spriteData[i][9] & 0x10000) != 0) {
                                        setState(i, 0, 12);
                                    } else {
                                        setState(i, 0, 0);
                                    }
                                    if (spriteData[i][0] == 19 && spriteData[i][30] != 0) {
                                        triggerExplosion(i);
                                    }
                                }
                            }
                            if (spriteData[i][2] == 30) {
                                spriteData[i][9] |= 1;
                            }
                            break;
                        // With parameter 1 it slides half a pixel per tick. It clears its bounce
                        // bits and ownership from the two old cells and stamps them again at the
                        // new position, turning at walls. Inside this case the type is 25, so the
                        // bit is 256.
                        case 25:
                            if (spriteData[i][1] == 1) {
                                int speed;
                                if ((spriteData[i][9] & 0x20) == 0) {
                                    speed = 256;
                                } else {
                                    speed = -256;
                                }
                                int bit = spriteData[i][0] == 24 ? 1024 : 256;
                                int col = spriteData[i][4] - 2048 >> 12;
                                int row = (spriteData[i][5] >> 12) + 1;
                                if (col >= 0 && col < tileFlags.length - 1) {
                                    tileFlags[col][row] &= ~bit;
                                    tileFlags[col + 1][row] &= ~bit;
                                    tileOwners[col][row] = -1;
                                    tileOwners[col + 1][row] = -1;
                                }
                                if (moveSprite(i, true, speed)) {
                                    spriteData[i][9] ^= 0x20;
                                }
                                if ((spriteData[i][9] & 0x8000) != 0) {
                                    spriteData[i][9] &= ~0x8000;
                                    spriteData[i][9] ^= 0x20;
                                }
                                int newCol;
                                if ((newCol = spriteData[i][4] - 2048 >> 12) >= 0 && newCol < tileFlags.length - 1) {
                                    int newRow = (spriteData[i][5] >> 12) + 1;
                                    tileFlags[newCol][newRow] |= bit;
                                    tileFlags[newCol + 1][newRow] |= bit;
                                    tileOwners[newCol][newRow] = (byte) (0x80 | i);
                                    tileOwners[newCol + 1][newRow] = (byte) (0x80 | i);
                                }
                                // The frame is advanced by hand and animation flag 0x100 is
                                // cleared, so runAnimation no longer drives this sprite.
                                spriteData[i][25]++;
                                spriteData[i][9] &= ~0x100;
                            }
                            break;
                        // Once in state 10 with its animation finished (field 22 is 0), it raises
                        // flag 1 for its group and switches to state 30.
                        case 26:
                            if (spriteData[i][2] == 10 && spriteData[i][22] == 0) {
                                spriteData[i][2] = 32;
                                triggerFlags(i, 1);
                                setState(i, 30, 2);
                            }
                            if (spriteData[i][1] == 1) {
                                spriteData[i][9] &= ~0x100;
                                spriteData[i][25]++;
                            }
                            break;
                        // In state 30 it is removed when its animation ends. In state 6 it falls
                        // and raises flag 16 on landing.
                        case 28:
                            if (spriteData[i][2] == 30) {
                                if (spriteData[i][22] == 0) {
                                    spriteData[i][9] |= 1;
                                }
                                break;
                            }
                            if (spriteData[i][2] == 6) {
                                if (fallStep(i, false)) {
                                    setState(i, 0, 0);
                                    triggerFlags(i, 16);
                                }
                                break;
                            }
                            // While animation 235 plays, field 10 counts down. At zero it plays
                            // animation 2, faces right and draws a new wait of (16 + random byte)
                            // & 0x1f, between 0 and 31. Example: a byte of 20 gives 36 & 31 = 4.
                            if (spriteData[i][22] == 235 && --spriteData[i][10] < 0) {
                                setAnimation(i, 2);
                                spriteData[i][9] &= ~0x20;
                                spriteData[i][10] = 16 + randomTable[randomIndex++ & 0xff] & 0x1f;
                            }
                            break;
                        // Returns to state 0 once its state-13 animation has ended and play is not
                        // paused.
                        case 29:
                            if (spriteData[i][2] == 13 && (inputState & 0x20) == 0 && currentAnimation(i) == 0) {
                                spriteData[i][2] = 0;
                            }
                            break;
                        // On the first update it is placed 10 pixels left of the map. It advances
                        // one pixel per tick until x reaches field 6 shifted by 8, then by field 7
                        // per tick.
                        case 31:
                            if ((spriteData[i][9] & 0x40) == 0) {
                                spriteData[i][9] |= 0x40;
                                spriteData[i][4] = -5120;
                                spriteData[i][5] = 0;
                            }
                            if (spriteData[i][4] < spriteData[i][6] << 8) {
                                spriteData[i][4] += 512;
                            } else {
                                spriteData[i][4] += spriteData[i][7];
                            }
                            // Every unshielded sprite (no 0x400 flag) left of it is killed:
                            // players and types 11 to 14 drop what they hold, and type 28 gets its
                            // own death animation.
                            for (int other = spriteHead; other != -1; other = spriteData[other][3]) {
                                if ((spriteData[other][9] & 0x400) == 0 && spriteData[other][4] < spriteData[i][4]) {
                                    switch (spriteData[other][0]) {
                                        case 10:
                                            releasePartner(other);
                                            setState(other, 30, 16);
                                            break;
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                            if (spriteData[other][2] == 8) {
                                                releasePartner(spriteData[other][16]);
                                            }
                                            setState(other, 30, 16);
                                            break;
                                        case 28:
                                            setState(other, 30, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        // Floating text rises half a pixel per tick and is removed after 8 ticks.
                        case 34:
                            spriteData[i][5] -= 256;
                            spriteData[i][10]++;
                            if (spriteData[i][10] >= 8) {
                                spriteData[i][9] |= 1;
                            }
                            break;
                        case 35:
                            spriteData[i][5] -= 256;
                            spriteData[i][10]++;
                            if (spriteData[i][10] >= 8) {
                                spriteData[i][9] |= 1;
                            }
                            break;
                        // Plays the animation named by field 1 once, then keeps its position as
                        // the camera cue.
                        case 36:
                            if ((spriteData[i][9] & 0x40) == 0) {
                                spriteData[i][9] |= 0x40;
                                setAnimation(i, spriteData[i][1]);
                            }
                            cueX = spriteData[i][4];
                            cueY = spriteData[i][5];
                            break;
                        // Setting 0x41 marks it started and queued for removal in the same step,
                        // so it acts exactly once.
                        case 37:
                            if ((spriteData[i][9] & 0x40) == 0) {
                                spriteData[i][9] |= 0x41;
                                switch (spriteData[i][1]) {
                                    case 3:
                                        GameCanvas.playSound(19);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Fused sprites count field 6 down each tick and explode at zero. A number sprite
                // is spawned whenever the whole-second value changes. Example: 60 gives "3" at 59,
                // "2" at 39 and "1" at 19. Type 19 shows no numbers.
                int type;
                if ((spriteData[i][9] & 0x10000) != 0 && ((type = spriteData[i][0]) == 17 || type == 18 || type == 19 || type == 23)) {
                    if (--spriteData[i][6] <= 0) {
                        triggerExplosion(i);
                    } else {
                        int seconds;
                        if ((seconds = spriteData[i][6] / 20) != spriteData[i][8]) {
                            spriteData[i][8] = seconds;
                            if (type != 19) {
                                short counter = spawnSprite(35, spriteData[i][4], spriteData[i][5] - 2560);
                                spriteData[counter][1] = seconds + 1;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one controllable type-10 sprite. The state switch handles walking, climbing, carrying,
     * aiming and throwing, falling and dying, and only the controlled sprite reads keys.
     * Afterwards the zone and region counts are updated and a walk, climb or carry animation is
     * chosen from the current animation number.
     */
    private static void updatePlayerSprite(int index) {
        // The first update sets the starting throw power to 32, and the controlled sprite starts
        // its base animation plus 5.
        if ((spriteData[index][9] & 0x40) == 0) {
            spriteData[index][9] |= 0x40;
            spriteData[index][6] = 32;
            if (index == playerIndex) {
                startAnimation(index, 5);
            }
        }
        int input = GameCanvas.heldKeys;
        switch (spriteData[index][2]) {
            case 0:
                if (index == playerIndex) {
                    int prevX = spriteData[index][4];
                    int prevFacing = spriteData[index][9] & 0x20;
                    // Walking off a ledge starts a fall with a small upward velocity (-768).
                    // Position and horizontal speed are briefly rolled back around trimBubbles and
                    // then restored.
                    if (applyInput(index, input, true)) {
                        int newX = spriteData[index][4];
                        int newVx = spriteData[index][18];
                        spriteData[index][4] = prevX;
                        spriteData[index][18] = 0;
                        trimBubbles();
                        spriteData[index][4] = newX;
                        spriteData[index][18] = newVx;
                        spriteData[index][19] = -768;
                        setState(index, 6, 11);
                        break;
                    }
                    // Up enters climbing state 3 only on climbable cells above. It is blocked
                    // while hitPlayer is set; resolveCollisions runs after this update, so
                    // hitPlayer comes from the previous tick. The sprite is centred in its column
                    // at tile start plus 2048.
                    if ((input & 0x4004) != 0 && !hitPlayer && (tileAt(spriteData[index][4], spriteData[index][5] - 256) & 0x10) != 0) {
                        setState(index, 3, 19);
                        spriteData[index][5] -= 256;
                        spriteData[index][4] = (spriteData[index][4] & ~0xfff) + 2048;
                        spriteData[index][18] = 0;
                    }
                    if ((input & 0x100008) != 0 && (tileAt(spriteData[index][4], spriteData[index][5] + 256) & 0x10) != 0) {
                        setState(index, 3, 19);
                        spriteData[index][5] += 256;
                        spriteData[index][4] = (spriteData[index][4] & ~0xfff) + 2048;
                        spriteData[index][18] = 0;
                    }
                    if (spriteData[index][2] == 0 && (spriteData[index][9] & 0x20) != prevFacing) {
                        setAnimation(index, 13);
                    }
                }
                break;
            // Climbs 1.5 pixels per tick. Leaving climbable cells snaps the sprite to the floor
            // and returns it to walking.
            case 3:
                if (index == playerIndex) {
                    spriteData[index][9] &= ~0x100000;
                    if ((input & 0x4004) != 0) {
                        spriteData[index][9] |= 0x100000;
                        spriteData[index][5] -= 768;
                        if ((tileAt(spriteData[index][4], spriteData[index][5]) & 0x10) == 0) {
                            snapToFloor(index);
                            setState(index, 0, 0);
                        }
                    }
                    if ((input & 0x100008) != 0) {
                        spriteData[index][9] |= 0x100000;
                        spriteData[index][5] += 768;
                        if ((tileAt(spriteData[index][4], spriteData[index][5]) & 0x10) == 0) {
                            snapToFloor(index);
                            setState(index, 0, 0);
                        }
                    }
                }
                // Without vertical movement the frame delay is reset to 1 each tick. runAnimation
                // then only lowers it to 0, so the climbing frame stays frozen.
                if ((spriteData[index][9] & 0x100000) == 0) {
                    spriteData[index][28] = 1;
                }
                break;
            // Carrying: walking continues, key 0x20210 starts aiming unless input state 0x80
            // blocks it, and down drops the load into state 17, which waits for the key to be
            // released.
            case 4:
                if (index == playerIndex) {
                    int carried = spriteData[index][16];
                    applyInput(index, input, true);
                    if ((inputState & 0x80) == 0) {
                        pendingLeftLabel = 10;
                        if ((GameCanvas.pressedKeys & 0x20210) != 0) {
                            setState(index, 5, 7);
                            setAnimation(carried, 7);
                            triggerFlags(index, 32);
                        }
                    }
                    if ((GameCanvas.pressedKeys & 0x100008) != 0) {
                        releasePartner(index);
                        spriteData[index][2] = 17;
                    }
                }
                break;
            // Aiming: key 0x1000000 turns on the spot with left and right. Facing is restored
            // after applyInput, so walking input cannot turn the sprite.
            case 5:
                if (index == playerIndex) {
                    int carried = spriteData[index][16];
                    if ((GameCanvas.pressedKeys & 0x1000000) != 0) {
                        int oldFlags = spriteData[index][9];
                        if ((input & 0x10001) != 0) {
                            spriteData[index][9] |= 0x20;
                        }
                        if ((input & 0x40002) != 0) {
                            spriteData[index][9] &= ~0x20;
                        }
                        if (oldFlags != spriteData[index][9] && (inputState & 0x200) != 0) {
                            triggerFlags(index, 128);
                        }
                    }
                    int heldFacing = spriteData[index][9] & 0x20;
                    applyInput(index, input, true);
                    spriteData[index][9] = spriteData[index][9] & ~0x20 | heldFacing;
                    // Key 0x400 cancels aiming back to carrying and is consumed so tick does not
                    // also act on it.
                    if ((inputState & 0x100) == 0) {
                        pendingRightLabel = 11;
                        if ((GameCanvas.pressedKeys & 0x400) != 0) {
                            setState(index, 4, 10);
                            setAnimation(carried, 10);
                            GameCanvas.pressedKeys &= ~0x400;
                        }
                    }
                    if ((inputState & 0x200) == 0) {
                        if ((input & 0x10400c) != 0) {
                            triggerFlags(index, 128);
                            // Power changes speed up while up or down is held: aimSpeed starts at
                            // 16 and grows by 2 per tick, and power moves by aimSpeed >> 4. That
                            // is 1 per tick at first and 2 per tick after eight ticks, clamped to
                            // 0..96.
                            if (aimSpeed == 0) {
                                aimSpeed = 16;
                            } else {
                                aimSpeed += 2;
                            }
                        } else {
                            aimSpeed = 0;
                        }
                        if ((input & 0x4004) != 0) {
                            spriteData[index][6] -= aimSpeed >> 4;
                        }
                        if ((input & 0x100008) != 0) {
                            spriteData[index][6] += aimSpeed >> 4;
                        }
                        spriteData[index][6] = clampValue(spriteData[index][6], 0, 96);
                    }
                    // Throwing releases the load, puts it into flight using the same setupVelocity
                    // the arc preview uses, and returns the thrower to walking. A bubble picks
                    // text 96 or 97 at random.
                    if ((inputState & 0x40) == 0) {
                        pendingLeftLabel = 12;
                        if ((GameCanvas.pressedKeys & 0x20210) != 0) {
                            trimBubbles();
                            addBubble(index, 96 + (randomTable[randomIndex++ & 0xff] & 1));
                            spriteData[index][10] = 0;
                            spriteData[index][16] = -1;
                            spriteData[index][17] = 0;
                            spriteData[carried][16] = -1;
                            setState(index, 0, 6);
                            setState(carried, 6, 11);
                            setupVelocity(index, carried, -1);
                            spriteData[carried][14] = index;
                            spriteData[carried][20] = spriteData[index][20];
                            // Marks the thrown sprite so this thrower cannot catch it until it has
                            // moved away. See the check in updateSprites.
                            spriteData[carried][9] |= 0x800000;
                            triggerFlags(carried, 16384);
                            if ((spriteData[carried][9] & 0x200) != 0) {
                                triggerFlags(index, 4096);
                            }
                        }
                    }
                }
                break;
            // fallStep is called without bounce, so the landing branch always ends the fall. Air
            // steering uses applyInput without the ledge check.
            case 6:
                if (fallStep(index, false)) {
                    setState(index, 0, 0);
                    break;
                }
                if (index == playerIndex) {
                    applyInput(index, input, false);
                }
                break;
            case 16:
                spriteData[index][2] = 2;
                break;
            case 17:
                if ((input & 0x100008) == 0) {
                    spriteData[index][2] = 0;
                }
                break;
            // State 18 makes this sprite the controlled one.
            case 18:
                playerIndex = index;
                facing = 0;
                setState(index, 0, 4);
                break;
            // Dying: once the animation sets field 29 bit 0x10 the sprite is launched upward. With
            // flag 0x80000, control passes to the next sprite straight away.
            case 30:
                if ((spriteData[index][29] & 0x10) != 0) {
                    spriteData[index][18] = 0;
                    spriteData[index][19] = -2048;
                    spriteData[index][2] = 31;
                    if (index == playerIndex && (gameFlags & 0x80000) != 0) {
                        cyclePlayer();
                    }
                }
                break;
            case 31:
                spriteData[index][5] += spriteData[index][19];
                spriteData[index][19] += 256;
                if ((spriteData[index][5] >> 9) - focusY > screenHeight * 3 / 2) {
                    spriteData[index][9] |= 1;
                    if (index == playerIndex) {
                        cyclePlayer();
                    }
                }
                break;
            default:
                break;
        }
        // A sprite carrying a 0x200 load other than type 14 is counted twice toward its region, so
        // one such carrier alone is enough to start a collapse.
        spriteData[index][10]++;
        spriteData[index][20] = zoneIndex(index);
        markTileVisited(index);
        if (spriteData[index][2] == 4 || spriteData[index][2] == 5) {
            int carried = spriteData[index][16];
            if ((spriteData[carried][9] & 0x200) != 0 && spriteData[carried][0] != 14) {
                markTileVisited(index);
            }
        }
        checkZones(index);
        if (index == playerIndex) {
            int state;
            if ((state = spriteData[index][2]) == 2) {
                setState(index, 0, 4);
            }
            // The camera look-ahead direction follows facing only while walking, carrying or
            // falling.
            if (state == 0 || state == 4 || state == 6) {
                facing = (spriteData[index][9] & 0x20) != 0 ? -1 : 1;
            }
        } else {
            // Uncontrolled sprites in state 0 drop to state 2.
            if (spriteData[index][2] == 0) {
                setState(index, 2, 3);
            }
            if (spriteData[index][2] == 15) {
                setAnimation(index, 3);
            }
        }
        // The animation choice below compares raw animation numbers (field 22), not numbers
        // relative to the type's base. Animations stay as they are while moving, except numbers 1,
        // 9 and 22, which map to linked variants.
        if ((spriteData[index][9] & 0x100000) != 0) {
            switch (spriteData[index][22]) {
                case 1:
                    setAnimationLinked(index, 12);
                    return;
                case 9:
                    setAnimationLinked(index, 9);
                    break;
                case 22:
                    setAnimationLinked(index, 22);
                    return;
                default:
                    break;
            }
            return;
        }
        switch (spriteData[index][22]) {
            case 10:
                setAnimationLinked(index, 8);
                break;
            case 13:
                setAnimationLinked(index, 0);
                return;
            case 23:
                setAnimationLinked(index, 21);
                return;
            default:
                break;
        }
    }

    /**
     * Steps types 11 to 14. It handles falls, walking, ledge and wall turns, climbing (type 13),
     * carried-object fuses (type 14), jumps, the exit animation of state 13 and death, then
     * updates zones and region counts.
     */
    private static void updateEnemy(int index) {
        int[] data;
        int spriteType = (data = spriteData[index])[0];
        // A falling one that lands goes to state 0 with animation 12, unless it died in the air,
        // and is then pushed clear of walls.
        if (data[2] == 6 || data[2] == 7) {
            focusOnSprite(index);
            findNearestPartner(index);
            if (!stepGravity(index)) {
                if (data[2] != 30) {
                    setState(index, 0, 12);
                }
                snapToWalls(index);
            }
        }
        // With no controlled sprite the camera follows each of these sprites in turn; the last one
        // updated wins.
        if (playerIndex == -1) {
            focusOnSprite(index);
        }
        switch (data[2]) {
            case 0:
            case 4: {
                int maxvx;
                if ((data[9] & 0x20) == 0) {
                    maxvx = 256;
                } else {
                    maxvx = -256;
                }
                // Type 12 walks at 1.5 pixels per tick and jumps (state 9) instead of walking off
                // a ledge.
                if (spriteType == 12) {
                    if (moveSprite(index, true, maxvx * 3)) {
                        data[10] = 0;
                        setState(index, 9, 19);
                    }
                } else if (spriteType == 14) {
                    if (data[2] != 4) {
                        if (spriteData[index][22] == 112) {
                            startAnimation(index, 100);
                        }
                        if (moveSprite(index, true, maxvx)) {
                            data[10] = 0;
                            setState(index, 9, 19);
                        }
                        // Only the first type-38 or type-21 sprite in the live list is considered.
                        // If it is visible in the same row and more than a tile away on the side
                        // the sprite is not facing, the sprite turns toward it.
                        int other = spriteHead;
                        while (other != -1) {
                            if (spriteData[other][0] != 38 && spriteData[other][0] != 21) {
                                other = spriteData[other][3];
                                continue;
                            }
                            if (canReach(index, other)) {
                                if (data[4] - 4096 > spriteData[other][4] && (data[9] & 0x20) == 0) {
                                    data[9] |= 0x20;
                                    break;
                                }
                                if (data[4] + 4096 < spriteData[other][4] && (data[9] & 0x20) != 0) {
                                    data[9] &= ~0x20;
                                }
                            }
                            break;
                        }
                    } else {
                        // Field 30 of the carried sprite is a 60-tick hold timer. At zero the load
                        // is dropped or handled by type, and the carrier returns to walking.
                        int carried = spriteData[index][16];
                        if (spriteData[carried][30] == 0) {
                            spriteData[carried][30] = 60;
                        }
                        if (--spriteData[carried][30] <= 0) {
                            switch (spriteData[carried][0]) {
                                case 16:
                                    releasePartner(index);
                                    break;
                                // Type 19 explodes, and every type 10 to 13 and 15 on the level is
                                // killed regardless of distance before the load is removed.
                                case 19:
                                    releasePartner(index);
                                    triggerExplosion(carried);
                                    startAnimation(index, 256);
                                    for (int other = spriteHead; other != -1; other = spriteData[other][3]) {
                                        switch (spriteData[other][0]) {
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 13:
                                                setState(other, 30, 16);
                                                break;
                                            case 15:
                                                setState(other, 30, 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    removeSprite(carried);
                                    break;
                                case 38:
                                    releasePartner(index);
                                    removeSprite(carried);
                                    triggerFlags(carried, 1);
                                    addBubble(index, 100);
                                    break;
                                default:
                                    releasePartner(index);
                                    break;
                            }
                            setState(index, 0, 12);
                        } else if (spriteData[carried][0] == 38 || spriteData[carried][0] == 19) {
                            int seconds = spriteData[carried][30] / 20;
                            if (spriteData[carried][30] % 20 == 0) {
                                short counter = spawnSprite(35, spriteData[index][4], spriteData[index][5] - 2560);
                                spriteData[counter][1] = seconds;
                            }
                        }
                    }
                } else {
                    // Type 13 walks twice as fast.
                    if (spriteType == 13) {
                        maxvx <<= 1;
                    }
                    if (moveSprite(index, true, maxvx)) {
                        data[9] ^= 0x20;
                        if (data[17] == 0) {
                            setAnimation(index, 13);
                        }
                    }
                }
                if ((data[9] & 0x8000) != 0) {
                    data[9] &= ~0x8000;
                    data[9] ^= 0x20;
                }
                int subX;
                // Type 13 starts climbing after more than 6 ticks in the state, when x lies in the
                // middle of its tile (offset 6 to 10 of 16 half-pixel steps). It prefers going
                // down (field 6 128) when the cell below is climbable and otherwise goes up (field
                // 6 0).
                if (spriteType == 13 && data[17] == 0 && data[10]++ > 6 && (subX = data[4] >> 8 & 0xf) >= 6 && subX <= 10) {
                    if ((tileAt(data[4], data[5] + 256) & 0x10) != 0) {
                        setState(index, 3, 19);
                        data[6] = 128;
                        data[5] += 512;
                        data[4] = (data[4] & ~0xfff) + 2048;
                    } else if ((tileAt(data[4], data[5]) & 0x10) != 0) {
                        setState(index, 3, 19);
                        data[6] = 0;
                        data[5] -= 512;
                        data[4] = (data[4] & ~0xfff) + 2048;
                    }
                }
                if (currentAnimation(index) == 0) {
                    setAnimation(index, 12);
                }
                break;
            }
            // Climbing moves one pixel per tick. Leaving climbable cells returns to walking.
            case 3:
                if (data[6] == 0) {
                    data[5] -= 512;
                    if ((tileAt(data[4], data[5]) & 0x10) == 0) {
                        setState(index, 0, 12);
                        data[10] = 0;
                    }
                } else if ((tileAt(data[4], data[5] + 512) & 0x10) == 0) {
                    setState(index, 0, 12);
                    data[10] = 0;
                } else {
                    data[5] += 512;
                }
                // After climbing off, it keeps its direction only if the next cell has floor below
                // and no wall; otherwise it turns around.
                if (data[2] == 0) {
                    int tx = data[4] >> 12;
                    int ty = data[5] >> 12;
                    if ((data[9] & 0x20) != 0) {
                        tx--;
                    } else {
                        tx++;
                    }
                    if ((tileFlags[tx][ty + 1] & 1) != 0 && (tileFlags[tx][ty] & 1) == 0) {
                        break;
                    }
                    data[9] ^= 0x20;
                }
                break;
            // Type 14 keeps moving for 21 ticks instead of 7 before the fall starts at tick 16.
            case 9: {
                int jumpFrames = 7;
                if (spriteType == 14) {
                    jumpFrames = 21;
                }
                if (data[10] < jumpFrames) {
                    int vx;
                    if ((data[9] & 0x20) == 0) {
                        vx = 256;
                    } else {
                        vx = -256;
                    }
                    if (spriteType == 12) {
                        vx *= 3;
                    }
                    moveSprite(index, false, vx);
                }
                if (data[10]++ >= 16) {
                    setState(index, 6, 2);
                    data[19] = 0;
                    data[18] = 0;
                }
                break;
            }
            // When the state-13 animation ends, the sprite raises flag 64, is removed and play
            // resumes. remainingCount drops, and zero ends the level in success. Otherwise a count
            // message is shown unless flags 0x830000 suppress it.
            case 13: {
                focusOnSprite(index);
                if (data[22] == 0) {
                    triggerFlags(index, 64);
                    data[9] |= 1;
                    inputState &= ~0x20;
                    if (--remainingCount == 0) {
                        endLevel(true);
                        break;
                    }
                    if ((gameFlags & 0x830000) == 0) {
                        if (remainingCount == 1) {
                            showMessage(ResourceLoader.getString(65));
                            break;
                        }
                        String suffix = ResourceLoader.getString(66);
                        tempText = "";
                        tempText = tempText + remainingCount;
                        showMessage(tempText = tempText + suffix);
                    }
                    break;
                }
                // Until then it glides 1.5 pixels per tick on each axis toward the sprite in field
                // 14.
                int target;
                if ((target = data[14]) != -1) {
                    data[4] = approach(data[4], spriteData[target][4]);
                    data[5] = approach(data[5], spriteData[target][5]);
                }
                break;
            }
            // The death launch is counted in lostCount, which turns on the HUD indicator.
            case 30:
                focusOnSprite(index);
                if ((data[29] & 0x10) != 0) {
                    data[18] = 0;
                    data[19] = -2048;
                    data[2] = 31;
                    lostCount++;
                }
                break;
            case 31:
                data[5] += data[19];
                data[19] += 256;
                if ((data[5] >> 9) - focusY > screenHeight * 3 / 2) {
                    triggerFlags(index, 8192);
                    data[9] |= 1;
                }
                break;
            default:
                break;
        }
        checkZones(index);
        markTileVisited(index);
    }

    /**
     * Places a carried sprite relative to its carrier. The default offset is 1.5 pixels to one
     * side and 6.5 pixels up; sprites flagged 0x200 sit 10 pixels straight up. Some animations
     * change the offset or glide there with approach instead of snapping. The offset is subtracted
     * when the carrier faces right and added when it faces left.
     */
    private static void followParent(int index) {
        int[] data;
        int parentIndex = (data = spriteData[index])[16];
        int[] parent = spriteData[parentIndex];
        boolean smooth = false;
        int offsetY = 3328;
        int offsetX = 768;
        if ((data[9] & 0x200) != 0) {
            offsetY = 5120;
            offsetX = 0;
        }
        switch (currentAnimation(index)) {
            case 3:
            case 10:
                smooth = true;
                break;
            case 7:
                smooth = true;
                offsetY = 0;
                break;
            case 8:
            case 9:
                offsetY = 0;
                offsetX = 3072;
                break;
            default:
                break;
        }
        if ((parent[9] & 0x20) != 0) {
            offsetX = -offsetX;
        }
        if (smooth) {
            data[4] = approach(data[4], parent[4] - offsetX);
            data[5] = approach(data[5], parent[5] - offsetY);
        } else {
            data[4] = parent[4] - offsetX;
            data[5] = parent[5] - offsetY;
        }
        data[9] = data[9] & ~0x20 | parent[9] & 0x20;
    }

    /**
     * Entering a fall records the start height in field 11 for fall-distance checks. Entering
     * state 30 shields the sprite from collisions and makes types 10 and 13 drop their load. The
     * state is written again afterwards because releasePartner resets the carrier to state 0.
     */
    private static void setState(int index, int newState, int animation) {
        spriteData[index][2] = newState;
        if (newState == 6 || newState == 7) {
            spriteData[index][11] = spriteData[index][5];
            spriteData[index][10] = 0;
        }
        if (newState == 30) {
            spriteData[index][9] |= 0x400;
            if (spriteData[index][0] == 10 || spriteData[index][0] == 13) {
                releasePartner(index);
                spriteData[index][2] = newState;
            }
        }
        // The animation argument is relative to the type's base animation in objectTypes[type][5].
        if ((spriteData[index][9] & 0x100) != 0) {
            startAnimation(index, GameScreen.objectTypes[spriteData[index][0]][5] + animation);
        }
    }

    /**
     * While carrying, some carrier animations also switch the carried sprite to a matching
     * animation.
     */
    private static void setAnimationLinked(int index, int animation) {
        setAnimation(index, animation);
        if (spriteData[index][2] == 4) {
            int partner = spriteData[index][16];
            switch (animation) {
                case 8:
                    setAnimation(partner, 8);
                    return;
                case 9:
                    setAnimation(partner, 9);
                    break;
                case 21:
                    setAnimation(partner, 4);
                    return;
                case 22:
                    setAnimation(partner, 5);
                    return;
                default:
                    break;
            }
        }
    }

    private static void setAnimation(int index, int animation) {
        startAnimation(index, GameScreen.objectTypes[spriteData[index][0]][5] + animation);
    }

    /**
     * Returns the running animation relative to the type's base, so 0 can mean the base animation
     * or a stopped one if the base is 0.
     */
    private static int currentAnimation(int index) {
        return spriteData[index][22] - GameScreen.objectTypes[spriteData[index][0]][5];
    }

    /**
     * Each tick with a direction held accelerates by a quarter pixel up to 2 pixels per tick.
     * Without input the speed decays by half a pixel per tick. Example from rest: 128, 256, ...,
     * 1024 after 8 ticks; on release: 768, 512, 256, 0. Flag 0x100000 marks movement for the
     * animation code.
     */
    private static boolean applyInput(int index, int inputFlags, boolean checkEdge) {
        spriteData[index][9] &= ~0x100000;
        if ((inputState & 2) == 0) {
            // Left sets the facing bit 0x20 along with the movement flag; right clears it.
            if ((inputFlags & 0x10001) != 0) {
                spriteData[index][9] |= 0x100020;
                spriteData[index][18] = clampValue(spriteData[index][18] - 128, -1024, 0);
                return moveSprite(index, checkEdge, spriteData[index][18]);
            }
            if ((inputFlags & 0x40002) != 0) {
                spriteData[index][9] |= 0x100000;
                spriteData[index][9] &= ~0x20;
                spriteData[index][18] = clampValue(spriteData[index][18] + 128, 0, 1024);
                return moveSprite(index, checkEdge, spriteData[index][18]);
            }
        }
        // The decay still calls moveSprite, so a sprite can slide off a ledge after the key is
        // released.
        if (spriteData[index][18] != 0) {
            if (spriteData[index][18] > 0) {
                spriteData[index][18] = clampValue(spriteData[index][18] - 256, 0, 1024);
            } else {
                spriteData[index][18] = clampValue(spriteData[index][18] + 256, -1024, 0);
            }
            return moveSprite(index, checkEdge, spriteData[index][18]);
        }
        return false;
    }

    // returns true when the sprite walked off a ledge
    private static boolean moveSprite(int index, boolean checkEdge, int dx) {
        // Field 29 bit 4 pins the sprite in place. resolvePair sets it for lever-like type 27
        // interactions.
        if ((spriteData[index][29] & 4) != 0) {
            return false;
        }
        spriteData[index][4] += dx;
        // The body spans 2 pixels either side of x, and both edges are tested at the sprite's own
        // y.
        int leftX = spriteData[index][4] - 1024;
        int rightX = spriteData[index][4] + 1024;
        if (leftX >= 0 && rightX < mapWidthUnits) {
            short leftTile = tileAt(leftX, spriteData[index][5]);
            short rightTile = tileAt(rightX, spriteData[index][5]);
            int mask = 1;
            // Type 14 is also blocked by breakable (0x40) cells.
            if (spriteData[index][0] == 14) {
                mask = 65;
            }
            if (((leftTile | rightTile) & mask) != 0) {
                snapSide(index, dx, 1024);
                spriteData[index][9] |= 0x8000;
                return false;
            }
            // The ledge check looks half a pixel below the leading edge. A missing floor there
            // snaps the sprite back and reports true so callers can start a fall or jump.
            if (checkEdge) {
                if (dx < 0) {
                    if ((tileAt(leftX, spriteData[index][5] + 256) & mask) == 0) {
                        snapSide(index, dx, 1024);
                        return true;
                    }
                } else if ((tileAt(rightX, spriteData[index][5] + 256) & mask) == 0) {
                    snapSide(index, dx, 1024);
                    return true;
                }
            }
            return false;
        }
        snapSide(index, dx, 1024);
        spriteData[index][9] |= 0x8000;
        return false;
    }

    /**
     * Pushes the sprite against the edge of the tile it occupied before the move, margin units
     * inside. Example: moving right from 0x5800 gives 0x5fff - 1024 = 0x5bff.
     */
    private static void snapSide(int index, int dx, int margin) {
        int x = spriteData[index][4] - dx;
        int snapped;
        if (dx > 0) {
            snapped = (x & ~0xfff | 0xfff) - margin;
        } else {
            snapped = (x & ~0xfff) + margin;
        }
        spriteData[index][4] = snapped;
    }

    /**
     * Applies one tick of gravity (128 units per tick, capped at 3840) and resolves landing,
     * breakable floors, bounce cells, fatal falls and the bottom of the map. It returns true when
     * the sprite has stopped or landed and sets transitionCode for path simulation.
     */
    private static boolean fallStep(int index, boolean bounce) {
        int startX = spriteData[index][4];
        int startY = spriteData[index][5];
        // Flag 0x80 lets a sprite break floors unless it is merely being dropped (state 7).
        boolean breaksTiles = (spriteData[index][9] & 0x80) != 0 && spriteData[index][2] != 7;
        int typeFlags = spriteData[index][9];
        // The cursor uses the carried type's flags so the simulated arc behaves like the real
        // throw.
        if (spriteData[index][0] == 1) {
            typeFlags = GameScreen.objectTypes[spriteData[index][17]][6];
        }
        spriteData[index][5] += spriteData[index][19];
        spriteData[index][19] += 128;
        if (spriteData[index][19] > 3840) {
            spriteData[index][19] = 3840;
        }
        int newY = spriteData[index][5];
        // Field 11 follows the highest point reached, so fall distance is measured from the top of
        // the arc, not from the launch point.
        if (spriteData[index][5] < spriteData[index][11]) {
            spriteData[index][11] = spriteData[index][5];
        }
        if (spriteData[index][5] < 0) {
            spriteData[index][5] = 0;
        } else if (spriteData[index][5] >= mapHeightUnits) {
            if (spriteData[index][0] == 10) {
                spriteData[index][19] = 0;
                setState(index, 30, 15);
                return false;
            }
            if ((typeFlags & 0x200) != 0) {
                spriteData[index][19] = 0;
                if (spriteData[index][0] != 1) {
                    setState(index, 30, 15);
                }
                transitionCode = 8;
                return false;
            }
            if (spriteData[index][0] != 1) {
                spriteData[index][9] |= 1;
            }
            transitionCode = 8;
            return false;
        }
        // The cursor passes through breakable cells unless it simulates a type-14 load.
        int checkY = spriteData[index][5];
        short tile;
        if (((tile = tileAt(startX, spriteData[index][5])) & 1) != 0
                && !(spriteData[index][0] == 1 && (tile & 0x40) != 0 && spriteData[index][17] != 14)) {
            if (breaksTiles && isBreakable(startX, checkY)) {
                if (spriteData[index][0] == 19) {
                    armTimer(index);
                    return true;
                }
                if (spriteData[index][0] == 1 && spriteData[index][17] == 19) {
                    transitionCode = 5;
                    return true;
                }
                return false;
            }
            // A slow contact (less than 128) is treated as resting: the sprite returns to the
            // previous y and stops. Types 18 and 19 and cursor loads of those types report
            // landing.
            if (spriteData[index][19] < 128) {
                spriteData[index][5] = startY;
                spriteData[index][19] = 0;
                if (spriteData[index][0] == 18) {
                    return true;
                }
                if (spriteData[index][0] == 19) {
                    armTimer(index);
                    return true;
                }
                int carried;
                if (spriteData[index][0] == 1 && ((carried = spriteData[index][17]) == 18 || carried == 19)) {
                    transitionCode = 5;
                    return true;
                }
                return false;
            }
            if (breaksTiles && isBreakable(startX, checkY)) {
                if (spriteData[index][0] == 19) {
                    armTimer(index);
                    return true;
                }
                if (spriteData[index][0] == 1 && spriteData[index][17] == 19) {
                    transitionCode = 5;
                    return true;
                }
                return false;
            }
            // The cursor walks down to the first solid cell and then up through solid,
            // non-breakable cells so it rests on top. Other sprites use snapToFloor.
            landing: {
                if (spriteData[index][0] == 1 && spriteData[index][17] != 14) {
                    int[] data = spriteData[index];
                    do {
                        if ((tileAt(data[4], data[5]) & 1) != 0) {
                            boolean done = false;
                            while (!done) {
                                short above;
                                if (((above = tileAt(data[4], data[5])) & 1) != 0 && (above & 0x40) == 0) {
                                    data[5] -= 256;
                                    if (data[5] >= 0) {
                                        continue;
                                    }
                                }
                                done = true;
                            }
                            break landing;
                        }
                        data[5] += 256;
                    } while (data[5] < mapHeightUnits);
                    data[5] -= 256;
                } else {
                    snapToFloor(index);
                }
            }
            // Bounce cells: 0x400 always bounces, and 0x100 only when falling at 1280 or more. A
            // sprite owner of the cell plays its animation 1 unless the lander is the cursor or
            // type 2.
            if ((tile & 0x500) != 0) {
                if ((tile & 0x100) != 0) {
                    bounce = spriteData[index][19] >= 1280;
                }
                if ((tile & 0x400) != 0) {
                    bounce = true;
                }
                byte owner;
                if (spriteData[index][0] != 1 && spriteData[index][0] != 2 && ((owner = ownerAt(startX, newY)) & 0x80) != 0) {
                    setAnimation(owner & 0x7f, 1);
                }
            }
            // 20224 units is just under five tiles. Type 14, or a cursor carrying it, gets a
            // 1-pixel sideways push in its facing direction after such a fall.
            int fallHeight = spriteData[index][5] - spriteData[index][11];
            if ((spriteData[index][0] == 14 || spriteData[index][17] == 14) && fallHeight >= 20224) {
                if ((spriteData[index][9] & 0x20) != 0) {
                    spriteData[index][18] = -512;
                } else {
                    spriteData[index][18] = 512;
                }
            }
            // Flag 0x2000000 marks the bounce for one tick. updateSprites clears it.
            if (bounce) {
                spriteData[index][9] |= 0x2000000;
                // A 0x200 sprite dies on a plain floor after falling more than 20224 units, but
                // bounce cells save it. Otherwise its fall start resets to the landing height.
                if ((typeFlags & 0x200) != 0) {
                    if (fallHeight > 20224 && (tile & 0x500) == 0 && spriteData[index][0] != 14 && spriteData[index][17] != 14) {
                        spriteData[index][19] = 0;
                        if (spriteData[index][0] != 1) {
                            setState(index, 30, 15);
                        }
                        transitionCode = 8;
                        return true;
                    }
                    spriteData[index][11] = spriteData[index][5];
                }
                // Strong bounce cells reflect with a small loss: vy 2048 becomes -1792. The other
                // bounce cells always launch at -768.
                if ((tile & 0x400) != 0 && spriteData[index][2] != 7) {
                    spriteData[index][19] = 256 - spriteData[index][19];
                    if (spriteData[index][0] != 1) {
                        GameCanvas.playSound(23);
                    }
                } else if ((tile & 0x100) != 0 && spriteData[index][2] != 7) {
                    spriteData[index][19] = -768;
                } else {
                    // Type 21 keeps half its speed and always rebounds at least 2 pixels per tick
                    // upward. Example: 3000 gives -1500, 1200 gives -1024.
                    if (spriteData[index][0] == 21 && spriteData[index][2] == 6 || spriteData[index][0] == 1 && spriteData[index][17] == 21) {
                        int velY;
                        if ((velY = -(spriteData[index][19] >> 1)) > -1024) {
                            velY = -1024;
                        }
                        spriteData[index][19] = velY;
                        return false;
                    }
                    // Plain floors keep a quarter of the speed: 2048 becomes -512. Type 14 after a
                    // long fall keeps half.
                    if (spriteData[index][0] != 14 && spriteData[index][17] != 14 || fallHeight < 20224) {
                        spriteData[index][19] = -(spriteData[index][19] >> 2);
                    } else {
                        spriteData[index][19] = -(spriteData[index][19] / 2);
                    }
                }
                // Rebounds weaker than half a pixel stop the sprite as landed (transitionCode 1).
                // Type 19 arms its timer on plain floors.
                if (spriteData[index][19] > -256) {
                    spriteData[index][19] = 0;
                    transitionCode = 1;
                    if (spriteData[index][0] == 19 && spriteData[index][2] != 7 && (tile & 0x500) == 0) {
                        armTimer(index);
                    }
                    return true;
                }
                if ((tile & 0x500) == 0) {
                    if (spriteData[index][0] == 19 && spriteData[index][2] != 7) {
                        armTimer(index);
                        return true;
                    }
                    if (spriteData[index][0] == 1 && spriteData[index][17] == 19) {
                        transitionCode = 6;
                        return true;
                    }
                }
                return false;
            }
            // The non-bounce path always lands: vy is at least 128 here, so the reflected speed is
            // 0 or negative and below 256.
            spriteData[index][19] = -(spriteData[index][19] - 128 >> 2);
            if (spriteData[index][19] < 256) {
                spriteData[index][19] = 0;
                transitionCode = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * True when both sprites are in the same tile row and no solid cell lies between their
     * columns, inclusive. A target in state 30 or above 30 is never reachable.
     */
    private static boolean canReach(int spriteA, int spriteB) {
        if (spriteData[spriteB][2] == 30) {
            return false;
        }
        int row = spriteData[spriteA][5] >> 12;
        if (row != spriteData[spriteB][5] >> 12) {
            return false;
        }
        int colA = spriteData[spriteA][4] >> 12;
        int colB = spriteData[spriteB][4] >> 12;
        int firstCol;
        int lastCol;
        // Type 15 only looks ahead, so a target behind it gives an empty range.
        if (spriteData[spriteA][0] == 15) {
            // only looks in the facing direction
            if ((spriteData[spriteA][9] & 0x20) != 0) {
                firstCol = colB;
                lastCol = colA;
            } else {
                firstCol = colA;
                lastCol = colB;
            }
            if (firstCol > lastCol) {
                return false;
            }
        } else if (colA < colB) {
            firstCol = colA;
            lastCol = colB;
        } else {
            firstCol = colB;
            lastCol = colA;
        }
        // The range is clamped to the map, so sprites partly off the edge are still tested.
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastCol > mapCols) {
            lastCol = mapCols - 1;
        }
        for (; firstCol <= lastCol; firstCol++) {
            if ((tileFlags[firstCol][row] & 1) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the fuse once per sprite: field 30 if positive, else 200 ticks for type 17, 60 for type
     * 18 and 1 otherwise. Resets the seconds display field so the first count appears at once.
     */
    private static void armTimer(int index) {
        // Ignored during the first 4 frames, so sprites settling at level start do not arm.
        if (frameCount < 4) {
            return;
        }
        int[] data;
        if (((data = spriteData[index])[9] & 0x10000) == 0) {
            data[9] |= 0x10000;
            int delay = 1;
            if (data[30] > 0) {
                delay = data[30];
            } else {
                switch (data[0]) {
                    case 17:
                        delay = 200;
                        break;
                    case 18:
                        delay = 60;
                        break;
                    default:
                        break;
                }
            }
            data[6] = delay;
            data[8] = 0;
        }
    }

    private static void setScrollTarget(int x, int y) {
        scrollTargetX = x;
        scrollTargetY = y;
    }

    private static void focusOnSprite(int index) {
        setScrollTarget(spriteData[index][4], spriteData[index][5]);
    }

    /**
     * Clears regions and affects sprites within 1.5 tiles. Players and types 11 to 14 are killed,
     * type 15 gets its own death, and types 17 to 19 have their fuses zeroed so they explode on
     * the next update, which chains explosions. Any other sprite flagged 0x10000000 is disabled.
     */
    private static void triggerExplosion(int index) {
        int[] data = spriteData[index];
        if (spriteData[index][0] != 15) {
            spriteData[index][9] |= 1;
        }
        int x = data[4];
        int y = data[5];
        focusOnSprite(index);
        GameCanvas.playSound(19);
        // The cleared area is the 3 rows around the centre and the columns within 6144 units,
        // clamped to the map.
        int firstCol = x - 6144 >> 12;
        int lastCol = x + 6144 >> 12;
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastCol >= mapCols) {
            lastCol = mapCols - 1;
        }
        int centerRow;
        // Only region-owned cells (owner without bit 0x80) of the special kinds are cleared, and
        // each region is then marked inactive.
        for (int row = (centerRow = y >> 12) - 1; row <= centerRow + 1; row++) {
            if (row >= 0 && row < mapRows) {
                for (int col = firstCol; col <= lastCol; col++) {
                    byte region;
                    if ((tileFlags[col][row] & 0x860) != 0 && ((region = tileOwners[col][row]) & 0x80) == 0) {
                        clearRegion(region);
                        tileRegions[region][0] &= ~1;
                    }
                }
            }
        }
        // Only sprites flagged 0x10000000, still in states below 30, inside a 12-pixel box around
        // the blast are affected.
        for (int other = spriteHead; other != -1; other = spriteData[other][3]) {
            int dx;
            int dy;
            if (index != other && (spriteData[other][9] & 0x10000000) != 0 && spriteData[other][2] < 30 && (dx = spriteData[other][4] - x) > -6144
                    && dx < 6144 && (dy = spriteData[other][5] - y) > -6144 && dy < 6144) {
                switch (spriteData[other][0]) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        setState(other, 30, 16);
                        break;
                    case 15:
                        setState(other, 30, 1);
                        break;
                    case 17:
                    case 18:
                    case 19:
                        spriteData[other][9] |= 0x10000;
                        spriteData[other][6] = 0;
                        break;
                    default:
                        disableSprite(other);
                        break;
                }
            }
        }
    }

    /**
     * Moves down in half-pixel steps until the sprite's cell is solid or special (mask 0x61), then
     * back up until it is not. If no floor exists the sprite stays at the bottom row of the map.
     */
    private static void snapToFloor(int index) {
        int[] data = spriteData[index];
        while ((tileAt(data[4], data[5]) & 0x61) == 0) {
            data[5] += 256;
            if (data[5] >= mapHeightUnits) {
                data[5] -= 256;
                return;
            }
        }
        // Stops above y 0 so a sprite inside a solid column cannot climb past the top of the map.
        while ((tileAt(data[4], data[5]) & 0x61) != 0) {
            data[5] -= 256;
            if (data[5] < 0) {
                break;
            }
        }
    }

    /**
     * Keeps the sprite 2 pixels inside the map edges and steps it half a pixel at a time out of
     * walls touching either side.
     */
    private static void snapToWalls(int index) {
        if (spriteData[index][4] < 1024) {
            spriteData[index][4] = 1024;
        } else if (spriteData[index][4] >= mapWidthUnits - 1024) {
            spriteData[index][4] = mapWidthUnits - 1024 - 256;
        }
        while ((tileAt(spriteData[index][4] - 1024, spriteData[index][5]) & 1) != 0) {
            spriteData[index][4] += 256;
        }
        while ((tileAt(spriteData[index][4] + 1024, spriteData[index][5]) & 1) != 0) {
            spriteData[index][4] -= 256;
        }
    }

    /**
     * Coordinates outside the map are clamped to the nearest edge cell, so the border cells extend
     * outward for collision.
     */
    private static short tileAt(int x, int y) {
        int col = x >> 12;
        int row = y >> 12;
        if (col < 0) {
            col = 0;
        }
        if (col >= mapCols) {
            col = mapCols - 1;
        }
        if (row < 0) {
            row = 0;
        }
        if (row >= mapRows) {
            row = mapRows - 1;
        }
        return tileFlags[col][row];
    }

    /**
     * Returns -1 outside the map. Its bit 0x80 is set, so callers treat it like a sprite owner and
     * skip region handling.
     */
    private static byte ownerAt(int x, int y) {
        int col = x >> 12;
        int row = y >> 12;
        if (col >= 0 && col < mapCols) {
            if (row >= 0 && row < mapRows) {
                return tileOwners[col][row];
            }
            return -1;
        }
        return -1;
    }

    /**
     * Writes the bits into the sprite's cell and one neighbour: the cell to the left for types 8
     * and 9, the cell above for others.
     */
    private static void setTile(int index, int bits) {
        int col = spriteData[index][4] >> 12;
        int row = spriteData[index][5] >> 12;
        if (col >= 0 && row >= 0 && col <= tileFlags.length && row <= tileFlags[col].length) {
            int type;
            boolean horizontal = (type = spriteData[index][0]) == 8 || type == 9;
            tileFlags[col][row] = (short) bits;
            if (horizontal) {
                tileFlags[col - 1][row] = (short) bits;
                return;
            }
            tileFlags[col][row - 1] = (short) bits;
        }
    }

    /**
     * Each active zone fires once. The first sprite inside raises flag 256 << k for its group and
     * disables the zone.
     */
    private static void checkZones(int index) {
        int cellX = spriteData[index][4] >> 8;
        int cellY = spriteData[index][5] >> 8;
        for (int k = 0; k < 3; k++) {
            if (zones[k][0] != -1 && cellX >= zones[k][0] && cellX <= zones[k][2] && cellY >= zones[k][1] && cellY <= zones[k][3]) {
                zones[k][0] = -1;
                triggerFlags(index, 256 << k);
            }
        }
    }

    /**
     * Returns the first active zone containing the sprite, or -1.
     */
    private static int zoneIndex(int index) {
        int cellX = spriteData[index][4] >> 8;
        int cellY = spriteData[index][5] >> 8;
        for (int k = 0; k < 3; k++) {
            if (zones[k][0] != -1 && cellX >= zones[k][0] && cellX <= zones[k][2] && cellY >= zones[k][1] && cellY <= zones[k][3]) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Tallies live and dead-list sprites per script group. Field 13 must stay below 16 to index
     * groupCounts.
     */
    private static void countSpritesPerGroup() {
        for (int j = 0; j < 16; j++) {
            groupCounts[j] = 0;
        }
        for (int i = spriteHead; i != -1; i = spriteData[i][3]) {
            groupCounts[spriteData[i][13]]++;
        }
        for (int i = deadHead; i != -1; i = spriteData[i][3]) {
            groupCounts[spriteData[i][13]]++;
        }
    }

    /**
     * Tests each unordered pair of unshielded live sprites once for overlap. The lower type number
     * decides the reaction. Pairs involving type 10 are queued and resolved after the scan, in
     * pairTypes priority first and then in queue order.
     */
    private static void resolveCollisions() {
        hitPlayer = false;
        for (int first = spriteHead; first != -1; first = spriteData[first][3]) {
            if ((spriteData[first][9] & 0x400) != 0) {
                continue;
            }
            for (int second = spriteData[first][3]; second != -1; second = spriteData[second][3]) {
                if ((spriteData[second][9] & 0x400) != 0) {
                    continue;
                }
                int ax = spriteData[first][4];
                int ay = spriteData[first][5];
                int bx = spriteData[second][4];
                int by = spriteData[second][5];
                // Horizontal reach is the sum of both types' half widths. y is the sprite's foot,
                // so vertical overlap means each foot lies below the other's top.
                int reach = GameScreen.objectTypes[spriteData[first][0]][0] + GameScreen.objectTypes[spriteData[second][0]][0] << 8;
                int heightA = GameScreen.objectTypes[spriteData[first][0]][1] << 8;
                int heightB = GameScreen.objectTypes[spriteData[second][0]][1] << 8;
                // A carried sprite is tested at its carrier's position with 2.5 extra pixels of
                // reach.
                if (spriteData[first][2] == 8) {
                    int carrier = spriteData[first][16];
                    ax = spriteData[carrier][4];
                    ay = spriteData[carrier][5];
                    reach += 1280;
                }
                if (spriteData[second][2] == 8) {
                    int carrier = spriteData[second][16];
                    bx = spriteData[carrier][4];
                    by = spriteData[carrier][5];
                    reach += 1280;
                }
                int dx;
                if ((dx = ax - bx) > -reach && dx < reach && ay > by - heightB && by > ay - heightA) {
                    int lower;
                    int higher;
                    // Ordering by type means each case only needs to handle partners of a higher
                    // type.
                    if (spriteData[first][0] < spriteData[second][0]) {
                        lower = first;
                        higher = second;
                    } else {
                        lower = second;
                        higher = first;
                    }
                    int[] a = spriteData[lower];
                    int[] b = spriteData[higher];
                    switch (a[0]) {
                        case 10:
                            pairPlayers.add(lower);
                            pairOthers.add(higher);
                            break;
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            switch (b[0]) {
                                // A type-15 sprite that is patrolling or chasing kills the walker
                                // and goes into its 10-tick stun.
                                case 15: {
                                    int state;
                                    if ((state = b[2]) != 0 && state != 11) {
                                        break;
                                    }
                                    setState(lower, 30, 18);
                                    setState(higher, 12, 7);
                                    break;
                                }
                                case 16:
                                case 20: {
                                    // Only idle, empty-handed types 13 and 14 pick these up,
                                    // within one pixel vertically, and type 14 starts extra pickup
                                    // animations.
                                    if (a[0] != 13 && a[0] != 14 || a[2] != 0 || a[17] != 0 || b[2] != 0) {
                                        break;
                                    }
                                    int dy;
                                    if ((dy = ay - by) < 0) {
                                        dy = -dy;
                                    }
                                    if (dy <= 512) {
                                        if (a[0] == 14) {
                                            if (b[0] == 16) {
                                                if (playerIndex == -1) {
                                                    setScrollTarget(a[4], a[5]);
                                                }
                                                linkSprites(lower, higher);
                                                startAnimation(lower, 110);
                                                startAnimation(higher, 270);
                                            } else if (b[0] == 20) {
                                                if (playerIndex == -1) {
                                                    setScrollTarget(a[4], a[5]);
                                                }
                                                linkSprites(lower, higher);
                                                startAnimation(higher, 269);
                                            } else {
                                                linkSprites(lower, higher);
                                            }
                                        } else {
                                            if (playerIndex == -1) {
                                                setScrollTarget(a[4], a[5]);
                                            }
                                            linkSprites(lower, higher);
                                        }
                                    }
                                    break;
                                }
                                // Type 14 grabs type 19 unless another sprite already carries it.
                                case 19:
                                    if (a[0] == 14 && a[2] == 0 && b[2] != 8) {
                                        linkSprites(lower, higher);
                                        startAnimation(higher, 254);
                                    }
                                    break;
                                // Touching idle type 28 turns a walker around with a reaction
                                // animation. A climber is pushed one pixel away vertically and a
                                // faller dies. A falling type 28 kills the walker.
                                case 28:
                                    if (b[2] == 0) {
                                        if (a[2] != 0 && a[2] != 4) {
                                            if (a[2] == 3) {
                                                if (a[5] > b[5]) {
                                                    a[6] = 128;
                                                    a[5] += 512;
                                                } else {
                                                    a[6] = 0;
                                                    a[5] -= 512;
                                                }
                                            } else if (a[2] == 6) {
                                                setState(lower, 30, 16);
                                                setAnimation(higher, 4);
                                            }
                                        } else {
                                            int ahead = a[4] - b[4];
                                            if ((a[9] & 0x20) != 0) {
                                                ahead = -ahead;
                                            }
                                            if (ahead < 0) {
                                                a[9] ^= 0x20;
                                                if (a[17] == 0) {
                                                    setAnimation(lower, 14);
                                                }
                                                setAnimation(higher, 3);
                                                if ((a[9] & 0x20) != 0) {
                                                    b[9] &= ~0x20;
                                                } else {
                                                    b[9] |= 0x20;
                                                }
                                            }
                                        }
                                    }
                                    if (b[2] == 6) {
                                        setState(lower, 30, 16);
                                    }
                                    break;
                                // Meeting idle type 29 puts both into state 13 and pauses other
                                // sprites. The walker targets it and, unless it is type 14, faces
                                // the player.
                                case 29:
                                    if (a[2] == 0 && b[2] == 0) {
                                        releasePartner(lower);
                                        setState(lower, 13, 1);
                                        a[14] = higher;
                                        if (playerIndex != -1 && a[0] != 14) {
                                            int face = a[4] < spriteData[playerIndex][4] ? 32 : 0;
                                            a[9] = a[9] & ~0x20 | face;
                                        }
                                        setState(higher, 13, 1);
                                        inputState |= 0x20;
                                    }
                                    break;
                                // Type 14 picks up idle type 38 within one pixel vertically.
                                case 38:
                                    if (a[0] == 14 && a[2] == 0 && a[17] == 0 && b[2] == 0) {
                                        int dy;
                                        if ((dy = ay - by) < 0) {
                                            dy = -dy;
                                        }
                                        if (dy <= 512) {
                                            if (playerIndex == -1) {
                                                setScrollTarget(a[4], a[5]);
                                            }
                                            linkSprites(lower, higher);
                                            startAnimation(lower, 111);
                                            startAnimation(higher, 267);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Type 16 destroys an idle type 28 and is disabled itself.
                        case 16:
                            if (b[0] == 28 && b[2] == 0) {
                                disableSprite(lower);
                                setState(higher, 30, 1);
                                GameCanvas.playSound(20);
                            }
                            break;
                        // Type 20 opens an idle, unopened type 26 and clears its blocking tiles.
                        // The cursor state is reset so the arc is recomputed.
                        case 20:
                            if (b[0] == 26 && b[2] == 0 && b[1] != 1) {
                                disableSprite(lower);
                                setState(higher, 10, 1);
                                setTile(higher, 0);
                                b[9] |= 0x400;
                                spriteData[cursorSprite][2] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // Any contact with type 23 arms its timer.
                    if (b[0] == 23) {
                        armTimer(higher);
                    }
                }
            }
        }
        // With several player pairs queued, each pass checks the pair at the front against one
        // priority type. A match is resolved and removed; a miss leaves it for the next type or
        // for the final loop.
        if (pairOthers.items.size() > 1) {
            for (int t = 0; t < pairTypes.length; t++) {
                for (int n = 0; n < pairOthers.items.size(); n++) {
                    int other = pairOthers.getInt(0);
                    if (spriteData[other][0] == pairTypes[t]) {
                        int fallHeight = spriteData[other][5] - spriteData[other][11];
                        if (!pairMustAlign[t] || pairMustAlign[t] && fallHeight > 20224) {
                            int player = pairPlayers.getInt(0);
                            resolvePair(player, other, spriteData[player][5], spriteData[other][5], spriteData[player], spriteData[other]);
                            pairPlayers.removeFirst();
                            pairOthers.removeFirst();
                        }
                    }
                }
                if (pairOthers.items.size() <= 1) {
                    break;
                }
            }
        }
        // Remaining pairs are resolved in the order found.
        while (pairOthers.items.size() > 0) {
            int player = pairPlayers.getInt(0);
            int other = pairOthers.getInt(0);
            resolvePair(player, other, spriteData[player][5], spriteData[other][5], spriteData[player], spriteData[other]);
            pairPlayers.removeFirst();
            pairOthers.removeFirst();
        }
    }

    /**
     * Applies a type-10 sprite's contact with another sprite: catching falling catchable (0x800)
     * objects, picking up with up, hazard pushes and deaths from type 28, operating type 27, and
     * being killed by type 15.
     */
    private static void resolvePair(int player, int other, int playerY, int otherY, int[] a, int[] b) {
        // The catch only happens while the player stands idle (state 0 or 2) and the object is
        // still above its feet.
        if ((b[9] & 0x800) != 0 && (a[2] == 0 || a[2] == 2)) {
            if (b[2] == 6 && b[5] < a[5]) {
                boolean catches = true;
                // A sprite still flagged 0x800000 is not caught by the sprite that threw it.
                if (b[14] == player && (b[9] & 0x800000) != 0) {
                    catches = false;
                }
                if (catches) {
                    if (player == playerIndex) {
                        hitPlayer = true;
                    }
                    // Catching hands control to the catcher unless a direction or action key (mask
                    // 0x15400f) is held.
                    if ((GameCanvas.heldKeys & 0x15400f) == 0) {
                        playerIndex = player;
                        facing = 0;
                    }
                    linkSprites(player, other);
                    if ((b[9] & 0x200) != 0) {
                        addBubble(player, 98);
                    }
                }
            } else if (player == playerIndex) {
                // A standing pickup requires the controlled sprite and feet within one pixel of
                // the object's. hitPlayer is set even without a key press, which blocks climbing
                // next tick.
                int dy;
                if ((dy = playerY - otherY) < 0) {
                    dy = -dy;
                }
                if (dy <= 512 && (b[2] == 4 || b[2] == 0)) {
                    hitPlayer = true;
                    // If the object already carries something, that load is taken instead of the
                    // object itself.
                    if ((GameCanvas.pressedKeys & 0x4004) != 0) {
                        int picked;
                        if ((picked = releasePartner(other)) != -1) {
                            linkSprites(player, picked);
                        } else {
                            linkSprites(player, other);
                            picked = other;
                        }
                        // Picking up type 17 arms it. Picking up type 19 disarms its fuse.
                        if (spriteData[picked][0] == 17) {
                            armTimer(picked);
                        } else if (spriteData[picked][0] == 19) {
                            spriteData[picked][9] &= ~0x10000;
                            spriteData[picked][30] = 0;
                        }
                        GameCanvas.pressedKeys = 0;
                    }
                }
            }
        }
        // Idle type 28 kills a falling player, nudges a climber 1.5 pixels and pushes a walker 2
        // pixels back against its motion or facing. A falling type 28 kills the player and raises
        // flag 8192.
        if (b[0] == 28) {
            if (b[2] == 0) {
                if (a[2] == 6) {
                    setState(player, 30, 16);
                    setAnimation(other, 4);
                }
                if (a[2] == 3) {
                    if (a[5] > b[5]) {
                        a[5] += 768;
                    } else {
                        a[5] -= 768;
                    }
                }
                // The push uses moveSprite, so walls still stop it.
                if (a[2] != 30) {
                    if (a[18] > 0) {
                        moveSprite(player, true, -1024);
                    } else if (a[18] < 0) {
                        moveSprite(player, true, 1024);
                    } else if ((a[9] & 0x20) == 0) {
                        moveSprite(player, true, -1024);
                    } else {
                        moveSprite(player, true, 1024);
                    }
                }
            }
            if (b[2] == 6) {
                setState(player, 30, 16);
                triggerFlags(player, 8192);
            }
        }
        // Up on a linked type 27 pins the player (field 29 bit 4), puts the other sprite in state
        // 19 and records the player in its field 16. The key is consumed.
        if (b[0] == 27 && (a[2] == 0 || a[2] == 4) && player == playerIndex && (GameCanvas.pressedKeys & 0x4004) != 0
                && b[14] != -1) {
            GameCanvas.pressedKeys &= ~0x4004;
            a[29] |= 4;
            setState(other, 19, 1);
            b[16] = player;
        }
        int state;
        if (b[0] == 15 && ((state = b[2]) == 0 || state == 11)) {
            setState(player, 30, 18);
            setState(other, 12, 7);
        }
    }

    // traces the throw arc with the cursor sprite and draws it as dots
    private static void simulatePath(int tool) {
        // Steps a copy of the throw on the cursor sprite and draws every fourth step as a dot. The
        // dots shift with frameCount, so the pattern crawls along the arc. Position, velocity and
        // flags are restored at the end; fields 1, 2, 8, 10 and 11 keep the results between
        // paints.
        int dotPhase = -frameCount & 3;
        int savedX = spriteData[cursorSprite][4];
        int savedY = spriteData[cursorSprite][5];
        int savedVx = spriteData[cursorSprite][18];
        int savedVy = spriteData[cursorSprite][19];
        int savedFlags = spriteData[cursorSprite][9];
        // Field 10 is the number of steps drawn in range. Field 8 is how many steps earlier paints
        // have already checked for hits.
        int limit = spriteData[cursorSprite][10];
        spriteData[cursorSprite][11] = spriteData[cursorSprite][5];
        boolean done = false;
        int step = 0;
        // The loop ends on a stop, a hit, the end of the in-range part once a result is known, or
        // timeoutFrames steps past the limit.
        while (!done) {
            boolean moving = stepGravity(cursorSprite);
            step++;
            int carriedType = spriteData[cursorSprite][17];
            int toolX = spriteData[tool][4];
            int toolY = spriteData[tool][5];
            int carriedW = GameScreen.objectTypes[carriedType][0];
            int carriedH = GameScreen.objectTypes[carriedType][1];
            // State 5 searches only steps not checked before. Once a result is found, state 10
            // stores the result code, the final step as the new limit and the hit sprite.
            if (spriteData[cursorSprite][2] == 5) {
                if (step > spriteData[cursorSprite][8] && step <= limit) {
                    int hit = -1;
                    if (!moving) {
                        done = true;
                        spriteData[cursorSprite][1] = transitionCode;
                    } else {
                        int targetType = -1;
                        boolean explosive = false;
                        // Type 20 loads look for type 26 and type 16 loads for type 28. Loads
                        // flagged 0x200 also look for type 28 and end on the type-30 and type-31
                        // sprites.
                        if (carriedType == 20) {
                            targetType = 26;
                        } else if (carriedType == 16) {
                            targetType = 28;
                        } else if ((GameScreen.objectTypes[carriedType][6] & 0x200) != 0) {
                            explosive = true;
                            targetType = 28;
                        }
                        // Hits are tested at the position of the sprite passed as tool, with the
                        // carried type's size and the same overlap rule as resolveCollisions.
                        for (int o = spriteHead; o != -1; o = spriteData[o][3]) {
                            int[] data;
                            int otherType = (data = spriteData[o])[0];
                            if (explosive && (otherType == 31 || otherType == 30)) {
                                if (otherType == 30) {
                                    if (toolY > data[5]) {
                                        transitionCode = 9;
                                        done = true;
                                    }
                                } else if (otherType == 31 && toolX < data[4]) {
                                    transitionCode = 9;
                                    done = true;
                                }
                            }
                            // A type-10 target only counts if it is not the thrower and is
                            // standing or idle (states 0, 2 or 15).
                            if ((data[9] & 0x400) == 0 && (otherType == 10 || otherType == targetType)) {
                                int ox = data[4];
                                int oy = data[5];
                                int reach = carriedW + GameScreen.objectTypes[otherType][0] << 8;
                                int dx;
                                if ((dx = toolX - ox) > -reach && dx < reach && oy > toolY - carriedH
                                        && toolY > oy - (GameScreen.objectTypes[otherType][1] << 8)) {
                                    // Result codes: 4 lands on a player, 9 for a 0x200 load
                                    // reaching a target, 5 for other targets.
                                    if (otherType == 10) {
                                        if (o == spriteData[cursorSprite][14] || data[2] != 0 && data[2] != 2 && data[2] != 15) {
                                            continue;
                                        }
                                        transitionCode = 4;
                                    } else if ((GameScreen.objectTypes[carriedType][6] & 0x200) != 0) {
                                        transitionCode = 9;
                                    } else {
                                        transitionCode = 5;
                                    }
                                    hit = o;
                                    done = true;
                                    break;
                                }
                            }
                        }
                    }
                    spriteData[cursorSprite][8] = step;
                    if (done) {
                        spriteData[cursorSprite][1] = transitionCode;
                        spriteData[cursorSprite][10] = step;
                        spriteData[cursorSprite][2] = 10;
                        pathTarget = hit;
                        if (hit != -1) {
                            pathTargetState = spriteData[hit][2];
                        }
                    }
                }
            } else if (step >= limit) {
                // When the known path had a result, its end becomes the aim point. If the hit
                // sprite has changed state since, the cursor drops to state 0 so the path is
                // recomputed.
                if ((transitionCode = spriteData[cursorSprite][1]) != 0) {
                    aimX = spriteData[cursorSprite][4];
                    aimY = spriteData[cursorSprite][5];
                    if (pathTarget != -1 && spriteData[pathTarget][2] != pathTargetState) {
                        spriteData[cursorSprite][2] = 0;
                    }
                }
                done = true;
            }
            // A stop reported by stepGravity always ends the simulation, even before the limit.
            if (!moving) {
                done = true;
            }
            if (step >= limit + timeoutFrames) {
                done = true;
            }
            // Out-of-range steps are drawn as grey hollow squares. In-range steps are filled, red
            // when the result code is 8 or more and green otherwise, with a black outline.
            if ((dotPhase++ & 3) == 0 && !done) {
                boolean strong = spriteData[cursorSprite][1] >= 8;
                boolean inRange = step <= limit;
                int dotX = (spriteData[cursorSprite][4] >> 9) - focusX;
                int dotY = (spriteData[cursorSprite][5] >> 9) - focusY;
                if (!inRange) {
                    graphics.setColor(-8355712);
                    graphics.fillRect(dotX, dotY - 1, 2, 1);
                    graphics.fillRect(dotX, dotY + 2, 2, 1);
                    graphics.fillRect(dotX - 1, dotY, 1, 2);
                    graphics.fillRect(dotX + 2, dotY, 1, 2);
                    continue;
                }
                int color = 65280;
                if (strong) {
                    color = 16711680;
                }
                graphics.setColor(0xff000000 | color);
                graphics.fillRect(dotX, dotY, 2, 2);
                graphics.setColor(-16777216);
                graphics.fillRect(dotX, dotY - 1, 2, 1);
                graphics.fillRect(dotX, dotY + 2, 2, 1);
                graphics.fillRect(dotX - 1, dotY, 1, 2);
                graphics.fillRect(dotX + 2, dotY, 1, 2);
            }
        }
        // Only the motion fields and flags are restored; the result fields written above keep
        // their values for the next paint and update.
        spriteData[cursorSprite][4] = savedX;
        spriteData[cursorSprite][5] = savedY;
        spriteData[cursorSprite][18] = savedVx;
        spriteData[cursorSprite][19] = savedVy;
        spriteData[cursorSprite][9] = savedFlags;
    }

    /**
     * Derives launch velocity from power by linear interpolation between adjacent table entries.
     * Example: power 36 gives step 4 and fraction 4, so speed (32*4 + 31*4) >> 2 = 63 and angle
     * (32*4 + 36*4) >> 3 = 34. -1 means use the source's field 6.
     */
    private static void setupVelocity(int from, int to, int strength) {
        int power = strength;
        if (strength == -1) {
            power = spriteData[from][6];
        }
        // The speed sum carries weight 8 but is shifted by only 2, so speed is twice the
        // interpolated table value. The angle sum is shifted by 3 and gives the plain
        // interpolation.
        int step = power >> 3;
        int speed = speedTable[step] * (8 - (power & 7)) + speedTable[step + 1] * (power & 7) >> 2;
        int angle = angleTable[step] * (8 - (power & 7)) + angleTable[step + 1] * (power & 7) >> 3;
        spriteData[to][4] = spriteData[from][4];
        spriteData[to][5] = spriteData[from][5];
        spriteData[to][18] = sineLookup(angle) * speed >> 3;
        spriteData[to][19] = sineLookup(angle + 192) * speed >> 3;
        // The source's facing bit mirrors the horizontal velocity.
        if ((spriteData[from][9] & 0x20) != 0) {
            spriteData[to][18] = -spriteData[to][18];
        }
    }

    /**
     * One tick of flight: gravity via fallStep, then horizontal motion. Returns false when the
     * sprite has stopped (landed, fuse armed or load result set) and true while it is still
     * moving.
     */
    private static boolean stepGravity(int index) {
        if (fallStep(index, true)) {
            return false;
        }
        int[] data = spriteData[index];
        // Map edges reflect the horizontal velocity and clamp x inside the map.
        data[4] += data[18];
        if (data[4] < 0) {
            data[18] = -data[18];
            data[4] = 0;
        } else if (data[4] >= mapWidthUnits) {
            data[18] = -data[18];
            data[4] = mapWidthUnits - 1;
        }
        short tile = tileAt(data[4], data[5]);
        // The cursor keeps moving through breakable cells unless it simulates a type-14 load.
        if (data[0] == 1 && (tile & 0x40) != 0 && data[17] != 14) {
            return true;
        }
        // Breaking a floor clears the cell for this step. Type 19 arms and stops, and a cursor
        // carrying 19 reports result 5.
        if ((data[9] & 0x80) != 0 && isBreakable(data[4], data[5])) {
            tile = 0;
            if (data[0] == 19) {
                armTimer(index);
                return false;
            }
            if (data[0] == 1 && data[17] == 19) {
                transitionCode = 5;
                return false;
            }
        }
        // A wall puts the sprite flush against the tile edge, reverses its velocity and points its
        // facing along the new direction. Types 18 and 19, and cursor loads of those types, stop
        // here.
        if ((tile & 1) != 0) {
            snapSide(index, data[18], 0);
            data[18] = -data[18];
            if (data[18] < 0) {
                data[9] |= 0x20;
            } else {
                data[9] &= ~0x20;
            }
            if (data[0] == 18) {
                return false;
            }
            if (data[0] == 19) {
                armTimer(index);
                return false;
            }
            int carried;
            if (data[0] == 1 && ((carried = data[17]) == 18 || carried == 19)) {
                transitionCode = 5;
                return false;
            }
        }
        return true;
    }

    /**
     * Links both sides through field 16, records the carried type in the carrier's field 17 and
     * raises flag 8 for the carried sprite's group. The carrier's group also gets flag 4 when the
     * load is flagged 0x200.
     */
    private static void linkSprites(int carrier, int carried) {
        spriteData[carrier][16] = carried;
        spriteData[carrier][17] = spriteData[carried][0];
        setState(carrier, 4, 20);
        spriteData[carried][16] = carrier;
        setState(carried, 8, 3);
        triggerFlags(carried, 8);
        if ((spriteData[carried][9] & 0x200) != 0) {
            triggerFlags(carrier, 4);
        }
    }

    /**
     * A carried sprite first frees its carrier. The sprite is then set to state 30 with flags
     * 0x401, shielding it from collisions and queueing it for removal.
     */
    private static void disableSprite(int index) {
        if (spriteData[index][2] == 8) {
            int carrier = spriteData[index][16];
            spriteData[carrier][16] = -1;
            spriteData[carrier][17] = 0;
            setState(carrier, 0, 0);
            spriteData[index][16] = -1;
        }
        spriteData[index][2] = 30;
        spriteData[index][9] |= 0x401;
    }

    /**
     * Returns the released partner, or -1 when nothing is carried. Type 14 throws the load at
     * power 32 unless it is type 38, 16 or 19. Other carriers drop the load straight down in state
     * 7 with flag 16. Dead partners are unlinked only. The carrier returns to walking.
     */
    private static int releasePartner(int index) {
        if (spriteData[index][17] == 0) {
            return -1;
        }
        int partner;
        if ((partner = spriteData[index][16]) == -1) {
            return -1;
        }
        spriteData[partner][16] = -1;
        // A partner already in state 30 or above is left as it is except for the cleared link.
        if (spriteData[partner][2] < 30) {
            if (spriteData[index][0] == 14 && spriteData[partner][0] != 38 && spriteData[partner][0] != 16 && spriteData[partner][0] != 19) {
                setState(partner, 6, 11);
                spriteData[index][16] = -1;
                spriteData[index][17] = 0;
                spriteData[partner][16] = -1;
                spriteData[partner][9] |= 0x800000;
                spriteData[partner][14] = index;
                setupVelocity(index, partner, 32);
                triggerFlags(partner, 16384);
            } else {
                setState(partner, 7, 6);
                spriteData[partner][19] = 0;
                spriteData[partner][18] = 0;
                triggerFlags(partner, 16);
            }
        }
        spriteData[index][16] = -1;
        spriteData[index][17] = 0;
        setState(index, 0, 23);
        return partner;
    }

    /**
     * Searches slot numbers after the current player, wrapping around, for a type-10 sprite in a
     * state below 30 and not 15. Freed slots keep state 32, so they never match. The first match
     * becomes the player and raises flag 2.
     */
    private static boolean cyclePlayer() {
        int next;
        if ((next = playerIndex + 1) >= 64) {
            next = 0;
        }
        // With no current player the search starts at slot 0 and gives up after slot 63.
        while (next != playerIndex) {
            int state;
            if (spriteData[next][0] == 10 && (state = spriteData[next][2]) < 30 && state != 15) {
                highlightTimer = 16;
                highlightTarget = next;
                playerIndex = next;
                facing = 0;
                triggerFlags(playerIndex, 2);
                return true;
            }
            if (++next >= 64) {
                if (playerIndex == -1) {
                    return false;
                }
                next = 0;
            }
        }
        // If no other candidate exists the current player stays in control, unless it is dying.
        if (spriteData[playerIndex][2] >= 30) {
            playerIndex = -1;
            return false;
        }
        return true;
    }

    /**
     * For a falling object inside a zone, makes the nearest idle type-10 sprite in that zone the
     * player, measured as squared distance in half-pixel units. A change of nearest sprite also
     * starts a 16-tick highlight and world freeze.
     */
    private static void findNearestPartner(int index) {
        int bestDistance = 9999999;
        int nearest = -1;
        int x = spriteData[index][4];
        int y = spriteData[index][5];
        // The object's zone is stored in field 20, which player sprites also refresh each update.
        // Outside every zone nothing changes.
        int zone = zoneIndex(index);
        spriteData[index][20] = zone;
        if (zone == -1) {
            return;
        }
        for (int other = spriteHead; other != -1; other = spriteData[other][3]) {
            if (spriteData[other][0] == 10 && spriteData[other][2] == 0 && spriteData[other][20] == zone) {
                int dx = spriteData[other][4] - x >> 8;
                int dy = spriteData[other][5] - y >> 8;
                int distance;
                if ((distance = dx * dx + dy * dy) < bestDistance) {
                    bestDistance = distance;
                    nearest = other;
                    playerIndex = other;
                    facing = 0;
                }
            }
        }
        // The freeze and highlight only start when a previous target existed, so the first choice
        // is silent.
        if (nearest != highlightTarget & nearest != -1) {
            if (highlightTarget != -1) {
                highlightTimer = 16;
                cooldown = 16;
            }
            highlightTarget = nearest;
        }
    }

    /**
     * Starts the 83-tick end countdown once; later calls do nothing. On success every type-10
     * sprite plays its state-13 animation. Free look is closed and the camera returns to the
     * player.
     */
    private static void endLevel(boolean success) {
        if (exitDelay == 0) {
            exitDelay = 83;
            if ((gameFlags & 0x800000) != 0) {
                return;
            }
            if (success) {
                for (int i = spriteHead; i != -1; i = spriteData[i][3]) {
                    if (spriteData[i][0] == 10) {
                        setState(i, 13, 1);
                    }
                }
            }
            if (freeLook) {
                freeLook = false;
                GameCanvas.pressedKeys = 0;
                if (playerIndex != -1) {
                    focusOnSprite(playerIndex);
                }
            }
        }
    }

    private static int getLevelIndex() {
        return levelIndex;
    }

    /**
     * Counts down the lock and slow timers, starts at most one queued script per call (oldest
     * first in the ring), and runs script words from scriptPos until the end of the script.
     */
    private static void runCommands() {
        if (lockTimer > 0 && --lockTimer == 0) {
            renderFlags |= 2;
        }
        if (slowTimer > 0 && --slowTimer == 0) {
            triggerFlags(playerIndex, -32768);
        }
        // Scanning starts at queueIndex, the next slot to be written, so the oldest waiting entry
        // is found first.
        int slot = queueIndex;
        for (int n = 0; n < 16; n++) {
            if (queuedScripts[slot] == -1) {
                slot = slot + 1 & 0xf;
                continue;
            }
            // Mode 1 pushes the current position and a zero flag onto the return stack before
            // jumping.
            if (queuedFlags[slot] == 1) {
                returnFlags[returnCount] = 0;
                returnPos[returnCount] = scriptPos;
                returnCount++;
            }
            scriptPos = queuedScripts[slot];
            queuedScripts[slot] = -1;
            break;
        }
        while (scriptPos < scriptLength) {
            short command;
            // Command values below 39 spawn a sprite of that type. They are followed by x, y and
            // group words, with coordinates in half-pixel units.
            if ((command = script[scriptPos++]) < 39) {
                short x = script[scriptPos++];
                short y = script[scriptPos++];
                // x of -2 places the spawn at the position of the sprite that last raised a
                // trigger flag.
                if (x == -2) {
                    x = (short) (spawnX >> 8);
                    y = (short) (spawnY >> 8);
                }
                short group;
                // Before spawning into a group, its old pending records are freed so their slots
                // can be reused.
                if ((group = script[scriptPos++]) != 0) {
                    releaseLinkedSprites(group);
                }
                lastSpawn = spawnSprite(command, x << 8, y << 8);
                spriteData[lastSpawn][13] = group;
                // Sprites flagged 0x200 are counted in remainingCount; the level succeeds when all
                // of them have finished.
                if ((spriteData[lastSpawn][9] & 0x200) != 0) {
                    remainingCount++;
                }
                continue;
            }
            // Any other word is reported and skipped. The loop continues with the next word.
            System.out.println("unknown script command " + command);
        }
        // renderFlags is cleared after every script run, which also drops the lock-timer bit set
        // at the top.
        renderFlags = 0;
    }

    /**
     * Raises a flag for a sprite's script group, updates the group's "any" and "all" flag sets,
     * and queues the script of every trigger row whose conditions now hold. Sprites in group 0
     * never raise flags.
     */
    private static void triggerFlags(int index, int flag) {
        int group = spriteData[index][13];
        boolean complete = true;
        if (group == 0) {
            return;
        }
        // Spawn position for x = -2 script commands is taken from the sprite raising the flag.
        spriteData[index][15] |= flag;
        flagSets[group][0] |= flag;
        spawnX = spriteData[index][4];
        spawnY = spriteData[index][5];
        // The "all" bit is set only when no member on the live, dead or pending list lacks the
        // flag. Removed members on the pending list still count.
        for (int i = spriteHead; i != -1; i = spriteData[i][3]) {
            if (spriteData[i][13] == group && (spriteData[i][15] & flag) == 0) {
                complete = false;
                break;
            }
        }
        if (complete) {
            for (int i = deadHead; i != -1; i = spriteData[i][3]) {
                if (spriteData[i][13] == group && (spriteData[i][15] & flag) == 0) {
                    complete = false;
                    break;
                }
            }
        }
        if (complete) {
            for (int i = pendingHead; i != -1; i = spriteData[i][3]) {
                if (spriteData[i][13] == group && (spriteData[i][15] & flag) == 0) {
                    complete = false;
                    break;
                }
            }
        }
        if (complete) {
            flagSets[group][1] |= flag;
        }
        // each trigger row: count, mode, script position, then (group, mask, set) triples
        for (int t = 0; t < 9; t++) {
            // A row with count 0 is inactive. Each condition checks set 1 ("all") or set 0 ("any")
            // of a group for every bit of its mask.
            if (triggerTable[t][0] != 0) {
                boolean satisfied = true;
                int offset = 0;
                for (int n = 0; n < triggerTable[t][0]; n++) {
                    short mask = triggerTable[t][offset + 4];
                    if (triggerTable[t][offset + 5] == 1) {
                        if ((flagSets[triggerTable[t][offset + 3]][1] & mask) != mask) {
                            satisfied = false;
                        }
                    } else if (triggerTable[t][offset + 5] == 0 && (flagSets[triggerTable[t][offset + 3]][0] & mask) != mask) {
                        satisfied = false;
                    }
                    offset += 3;
                }
                // Each satisfied row queues its script. Mode 1 clears the consumed bits so the row
                // can fire again later; other modes disable the row after one use.
                if (satisfied) {
                    short target = triggerTable[t][2];
                    short mode = triggerTable[t][1];
                    queuedScripts[queueIndex] = target;
                    queuedFlags[queueIndex] = mode;
                    queueIndex = queueIndex + 1 & 0xf;
                    if (triggerTable[t][1] == 1) {
                        int pos = 0;
                        for (int n = 0; n < triggerTable[t][0]; n++) {
                            flagSets[triggerTable[t][pos + 3]][triggerTable[t][pos + 5]] &= ~triggerTable[t][pos + 4];
                            pos += 3;
                        }
                    } else {
                        triggerTable[t][0] = 0;
                    }
                }
            }
        }
    }

    /**
     * One full turn is 256 steps, built from a 64-entry quarter table mirrored and negated.
     * Example: angle 100 reads entry 27, angle 200 reads entry 55 negated.
     */
    private static int sineLookup(int angle) {
        int a;
        if ((a = angle & 0xff) < 64) {
            return GameScreen.sineTable[a];
        }
        if (a < 128) {
            return GameScreen.sineTable[127 - a];
        }
        if (a < 192) {
            return -GameScreen.sineTable[a - 128];
        }
        return -GameScreen.sineTable[255 - a];
    }

    /**
     * Moves value toward target by at most 768 units (1.5 pixels) without overshooting. Example:
     * 1000 toward 0 gives 232, then 0.
     */
    private static int approach(int value, int target) {
        if (value > target && (value -= 768) < target) {
            value = target;
        }
        if (value < target) {
            value += 768;
            if (value > target) {
                value = target;
            }
        }
        return value;
    }

    private static int clampValue(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Removes the oldest cached bubbles until fewer than five remain. Nothing happens while input
     * state 0x800 is set and the game is not paused.
     */
    private static void trimBubbles() {
        if ((inputState & 0x800) != 0 && !GameCanvas.paused) {
            return;
        }
        while (bubbles.items.size() >= 5) {
            bubbles.removeFirst();
            bubbleCount--;
        }
    }

    /**
     * Reads the level map from m.dat: header values, column and row counts, then one byte per cell
     * for types and one for decor. It derives scroll limits, builds the collision grid from
     * tiledata.dat, and groups special cells into regions.
     */
    static void loadLevel() {
        int index = getLevelIndex();
        openDataFile("/m.dat", index);
        colorIndex = readCompressed();
        stageOffset = readCompressed();
        bonusOffset = readCompressed();
        bgIndex = readCompressed();
        // The background is chosen from the board level and the 0x20000 and 0x40000 flags, so the
        // header value read just above is replaced.
        bgIndex = BoardScreen.level - 1;
        if ((gameFlags & 0x20000) != 0) {
            bgIndex = 6;
        } else if ((gameFlags & 0x40000) != 0 && BoardScreen.level < 6) {
            bgIndex = 7;
        }
        // The colour and tile-set offsets read from the file are reset to 0 before the tile sets
        // are chosen.
        colorIndex = 0;
        stageOffset = 0;
        bonusOffset = 0;
        GameScreen.setRegion(11, 1 + colorIndex);
        GameScreen.setRegion(12, 2 + stageOffset);
        GameScreen.setRegion(13, 3 + bonusOffset);
        // mapRows and mapRowLimit are equal here. paint uses mapRowLimit and collision uses
        // mapRows.
        mapCols = readCompressed();
        mapRowLimit = mapRows = readCompressed();
        tileTypes = new byte[mapRows][mapCols];
        tileDecor = new byte[mapRows][mapCols];
        tileOwners = new byte[mapCols][mapRows];
        tileFlags = new short[mapCols][mapRows];
        mapWidthUnits = mapCols << 12;
        mapHeightUnits = mapRows << 12;
        mapWidthPx = mapCols << 3;
        mapHeightPx = mapRowLimit << 3;
        // Up to 12 pixels of a wider map stay hidden at each side. Example: 40 columns (320 px) on
        // a 176-pixel screen gives minScrollX 12 and maxScrollX 132.
        int marginX;
        if ((marginX = (mapWidthPx - screenWidth) / 2) < 0) {
            marginX = 0;
        }
        if (marginX > 12) {
            marginX = 12;
        }
        minScrollX = marginX;
        maxScrollX = mapWidthPx - screenWidth - marginX;
        // The view always starts at the top, and up to 8 pixels at the bottom stay hidden.
        int marginY;
        if ((marginY = mapHeightPx - screenHeight) < 0) {
            marginY = 0;
        }
        if (marginY > 8) {
            marginY = 8;
        }
        minScrollY = 0;
        maxScrollY = mapHeightPx - screenHeight - marginY;
        // A map smaller than the screen gets both limits set to their midpoint. Example: 160 px on
        // 176 gives min 0 and max -16, so both become -8, centring the map.
        if (maxScrollX < minScrollX) {
            maxScrollX = minScrollX = maxScrollX + minScrollX >> 1;
        }
        if (maxScrollY < minScrollY) {
            maxScrollY = minScrollY = maxScrollY + minScrollY >> 1;
        }
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                tileTypes[i][j] = (byte) readCompressed();
            }
        }
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                tileDecor[i][j] = (byte) readCompressed();
            }
        }
        closeDataFile();
        openDataFile("/tiledata.dat", 0);
        // Entries are byte-swapped to their little-endian values like the script words. Entry 31
        // is then forced solid.
        for (int i = 0; i < 208; i++) {
            tileTypeFlags[i] = swapBytes((short) readShort());
        }
        closeDataFile();
        tileTypeFlags[31] = 1;
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                // The low 14 bits of the type and decor flags are combined. The top bit of the
                // type entry becomes 0x4000 and the top bit of the decor entry becomes 0x8000.
                short typeBits = tileTypeFlags[tileTypes[i][j] & 0x7f];
                short decorBits = tileTypeFlags[tileDecor[i][j] & 0x7f];
                int bits = (typeBits | decorBits) & 0x3fff;
                if ((typeBits & 0x8000) != 0) {
                    bits |= 0x4000;
                }
                if ((decorBits & 0x8000) != 0) {
                    bits |= 0x8000;
                }
                tileFlags[j][i] = (short) bits;
            }
        }
        // All owners start as -1 so the region scan can tell unclaimed special cells apart.
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                tileOwners[j][i] = -1;
            }
        }
        // group connected special tiles into rectangular regions
        regionCount = 0;
        // Each unclaimed special cell starts a rectangle. Its width is the run along the row and
        // its height the run down its first column, and every cell inside is claimed. Up to 32
        // regions fit in tileRegions.
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                int kind = tileFlags[j][i] & 0x860;
                if (tileOwners[j][i] == -1 && kind != 0) {
                    tileRegions[regionCount][0] = kind | 1;
                    if ((kind & 0x20) != 0) {
                        GameScreen.loadImage(46);
                        GameScreen.loadImage(47);
                    } else if ((kind & 0x40) != 0) {
                        GameScreen.loadImage(43);
                        GameScreen.loadImage(44);
                    } else {
                        GameScreen.loadImage(45);
                    }
                    tileRegions[regionCount][1] = j;
                    tileRegions[regionCount][2] = i;
                    int width;
                    // The sheets needed to draw each region kind are queued as regions are found.
                    for (width = 0; j + width < mapCols && (tileFlags[j + width][i] & kind) != 0; width++) {
                        tileOwners[j + width][i] = (byte) regionCount;
                    }
                    tileRegions[regionCount][3] = width;
                    int height;
                    for (height = 0; i + height < mapRows && (tileFlags[j][i + height] & kind) != 0; height++) {
                        for (int k = 0; k < width; k++) {
                            tileOwners[j + k][i + height] = (byte) regionCount;
                        }
                    }
                    tileRegions[regionCount][4] = height;
                    tileRegions[regionCount][5] = 0;
                    tileRegions[regionCount][6] = 0;
                    // If any cell just above the region has bit 8, that row is claimed too and the
                    // region grows upward by one row, flagged 8.
                    if (i > 0) {
                        boolean flag = false;
                        for (int k = 0; k < width; k++) {
                            if ((tileFlags[j + k][i - 1] & 8) != 0) {
                                flag = true;
                            }
                        }
                        if (flag) {
                            for (int k = 0; k < width; k++) {
                                tileOwners[j + k][i - 1] = (byte) regionCount;
                            }
                            tileRegions[regionCount][0] |= 8;
                            tileRegions[regionCount][2]--;
                            tileRegions[regionCount][4]++;
                        }
                    }
                    regionCount++;
                }
            }
        }
        for (int i = 0; i < mapRows; i++) {
            String line = ":";
            for (int j = 0; j < mapCols; j++) {
                if (tileOwners[j][i] == -1) {
                    line = line + ".";
                } else {
                    line = line + "X";
                }
            }
        }
    }

    /**
     * Standing counts start from zero each tick before sprites report where they stand.
     */
    private static void clearRegionCounts() {
        for (int i = 0; i < regionCount; i++) {
            tileRegions[i][5] = 0;
        }
    }

    /**
     * Counts a sprite standing on a region: the cell half a pixel below its feet must be
     * region-owned. Falling, dead and type-14 sprites are not counted.
     */
    private static void markTileVisited(int index) {
        int state;
        if ((state = spriteData[index][2]) != 6 && state < 30) {
            if (spriteData[index][0] == 14) {
                return;
            }
            byte region;
            if (((region = ownerAt(spriteData[index][4], spriteData[index][5] + 256)) & 0x80) == 0) {
                tileRegions[region][5]++;
            }
        }
    }

    /**
     * A crumbling region (kind 0x20, still active) starts its timer once two or more sprites stand
     * on it. It collapses 15 ticks later even if they step off.
     */
    private static void updateRegionTimers() {
        for (int i = 0; i < regionCount; i++) {
            if ((tileRegions[i][0] & 0x21) == 0x21) {
                // The timer starts at 1 and is bumped to 2 in the same tick, so clearing happens
                // when it reaches 16.
                if (tileRegions[i][5] >= 2 && tileRegions[i][6] == 0) {
                    tileRegions[i][6] = 1;
                }
                if (tileRegions[i][6] > 0) {
                    tileRegions[i][6]++;
                    if (tileRegions[i][6] >= 16) {
                        clearRegion(i);
                        tileRegions[i][0] &= ~1;
                    }
                }
            }
        }
    }

    /**
     * Breaking needs a 0x40 cell whose region has kind 0x40. The whole region is removed at once
     * with a sound, and true is returned.
     */
    private static boolean isBreakable(int x, int y) {
        if ((tileAt(x, y) & 0x40) == 0) {
            return false;
        }
        byte region;
        if (((region = tileOwners[x >> 12][y >> 12]) & 0x80) == 0 && (tileRegions[region][0] & 0x40) != 0) {
            GameCanvas.playSound(22);
            clearRegion(region);
            tileRegions[region][0] &= ~1;
            return true;
        }
        return false;
    }

    /**
     * Removes every cell of the region that still matches its kind with the active bit set. For
     * regions grown upward, the top row must carry exactly bit 8. Then every flagged standing
     * sprite that lost its floor starts falling.
     */
    private static void clearRegion(int regionIndex) {
        int flags;
        short match = (short) ((flags = tileRegions[regionIndex][0]) & 0x860 | 1);
        int left = tileRegions[regionIndex][1];
        int top = tileRegions[regionIndex][2];
        for (int r = 0; r < tileRegions[regionIndex][4]; r++) {
            short expected = match;
            if (r == 0 && (flags & 8) != 0) {
                expected = 8;
            }
            for (int c = 0; c < tileRegions[regionIndex][3]; c++) {
                // The mask 0x869 covers the kind bits, bit 8 and the active bit, so only untouched
                // cells of this region are cleared. The old decor value is kept in the owner grid
                // with 0x80 set.
                if ((tileFlags[left + c][top + r] & 0x869) == expected) {
                    tileOwners[left + c][top + r] = (byte) (tileDecor[top + r][left + c] | 0x80);
                    tileDecor[top + r][left + c] = 0;
                    tileFlags[left + c][top + r] = 0;
                }
            }
        }
        // Sprites flagged 0x20000000 that are standing, idle or carrying (states 0, 2, 4, 5) fall
        // when the cell below their feet is no longer solid. A type 18 with a running fuse is
        // excluded.
        for (int i = spriteHead; i != -1; i = spriteData[i][3]) {
            int state;
            if ((spriteData[i][9] & 0x20000000) != 0 && (tileAt(spriteData[i][4], spriteData[i][5] + 256) & 1) == 0
                    && ((state = spriteData[i][2]) == 0 || state == 2 || state == 4 || state == 5)
                    && (spriteData[i][0] != 18 || (spriteData[i][9] & 0x10000) == 0)) {
                // A carrier drops its load, which pops up half a pixel per tick, before falling
                // itself. Type 17 arms as it falls.
                if (state == 4 || state == 5) {
                    int carried;
                    setState(carried = releasePartner(i), 6, 2);
                    spriteData[carried][18] = 0;
                    spriteData[carried][19] = -256;
                }
                setState(i, 6, 2);
                spriteData[i][19] = 0;
                spriteData[i][18] = 0;
                if (spriteData[i][0] == 17) {
                    armTimer(i);
                }
            }
        }
        // The arc may have crossed the removed cells, so the cursor state is reset and the path is
        // simulated again.
        spriteData[cursorSprite][2] = 0;
    }

    /**
     * Restarting the animation that is already playing does nothing. -1 means no animation.
     * Otherwise position, delay and animation flags restart and the first step runs at once.
     */
    private static void startAnimation(int index, int animIndex) {
        if (animIndex == -1) {
            return;
        }
        if (spriteData[index][22] != animIndex) {
            spriteData[index][22] = animIndex;
            spriteData[index][23] = 0;
            spriteData[index][28] = 0;
            spriteData[index][29] = 0;
            runAnimation(index);
        }
    }

    /**
     * Interprets an animation as a list of shorts. A non-negative word starts a five-word frame
     * entry; negative words are opcodes, most of which run the next step immediately. Field 28
     * counts ticks until the next entry, and animation 0 means stopped. Any exception, such as
     * reading past the end, leaves the sprite as it is.
     */
    private static void runAnimation(int index) {
        try {
            int animIndex;
            if ((animIndex = spriteData[index][22]) == 0) {
                return;
            }
            // The next entry is read only when the delay has run out. A delay of 1 holds the
            // current frame for one more tick.
            if (spriteData[index][28]-- <= 0) {
                short word;
                if ((word = animations[animIndex][spriteData[index][23]++]) < 0) {
                    switch (word) {
                        // -13 and -12 do nothing but continue with the next word.
                        case -13:
                            runAnimation(index);
                            break;
                        case -12:
                            runAnimation(index);
                            break;
                        // -11 and -10 clear or set bits in field 29, which other code reads for
                        // mirroring, layering, movement lock, hiding and the death launch signal.
                        case -11:
                            spriteData[index][29] &= ~animations[animIndex][spriteData[index][23]++];
                            runAnimation(index);
                            break;
                        case -10:
                            spriteData[index][29] |= animations[animIndex][spriteData[index][23]++];
                            runAnimation(index);
                            break;
                        case -9:
                            GameCanvas.playSound(animations[animIndex][spriteData[index][23]++]);
                            runAnimation(index);
                            break;
                        // The operand is read without advancing. Position moves back operand + 2
                        // words from it, which is operand + 1 words before the opcode.
                        case -7:
                            spriteData[index][23] -= animations[animIndex][spriteData[index][23]] + 2;
                            runAnimation(index);
                            break;
                        // -6 and -5 step the frame down or up by one and wait for the given delay
                        // without reading a new entry.
                        case -6:
                            spriteData[index][28] = animations[animIndex][spriteData[index][23]++];
                            spriteData[index][25]--;
                            break;
                        case -5:
                            spriteData[index][28] = animations[animIndex][spriteData[index][23]++];
                            spriteData[index][25]++;
                            break;
                        // -4 switches to another animation from its start and clears field 29.
                        case -4:
                            spriteData[index][22] = animations[animIndex][spriteData[index][23]++];
                            spriteData[index][23] = 0;
                            spriteData[index][29] = 0;
                            runAnimation(index);
                            break;
                        case -3:
                            spriteData[index][23] = 0;
                            runAnimation(index);
                            break;
                        // -2 waits 99 ticks and then reads itself again, so the current frame
                        // holds until another animation is started.
                        case -2:
                            spriteData[index][28] = 99;
                            spriteData[index][23]--;
                            break;
                        // -1 stops the animation. Callers read field 22 == 0 as "animation
                        // finished".
                        case -1:
                            spriteData[index][22] = 0;
                            break;
                        default:
                            break;
                    }
                } else {
                    // frame entry: sprite set, frame, width, height, duration
                    spriteData[index][24] = word;
                    // The entry's words are sprite set, frame, width, height and delay, and the
                    // position moves past all of them.
                    int pos = spriteData[index][23];
                    spriteData[index][25] = animations[animIndex][pos];
                    spriteData[index][26] = animations[animIndex][pos + 1];
                    spriteData[index][27] = animations[animIndex][pos + 2];
                    spriteData[index][28] = animations[animIndex][pos + 3];
                    spriteData[index][23] = pos + 4;
                }
            }
            // Field 29 bit 0x40 requests one sound, which plays and is cleared on the next step.
            if ((spriteData[index][29] & 0x40) != 0) {
                spriteData[index][29] &= ~0x40;
                GameCanvas.playSound(19);
            }
            return;
        } catch (Throwable ex) {
            return;
        }
    }

    /**
     * Wraps the text to seven eighths of the screen width and shows it for 40 paints.
     */
    private static void showMessage(String s) {
        messageTimer = 40;
        messageLines = new ItemCache();
        MenuScreen.wrapText(s, screenWidth * 7 >> 3, messageLines);
    }

    /**
     * Lines are centred horizontally, starting a quarter of the way down the screen.
     */
    private static void paintMessage() {
        if (messageTimer > 0) {
            int lineHeight = fonts[0].getLineHeight();
            int y = centerY >> 1;
            for (int i = 0; i < messageLines.items.size(); i++) {
                fonts[0].drawWaved(graphics, messageLines.getBytes(i), centerX, y, Graphics.TOP | Graphics.HCENTER, null, 0, 0);
                y += lineHeight;
            }
            messageTimer--;
        }
    }

    /**
     * Resets the decoder and opens the named resource. It reads the 4-byte offset at index * 4 and
     * skips forward to it. Example: index 3 reads bytes 12 to 15, then skips offset - 16 bytes.
     * Failures are printed, and later reads then take the embedded-data path.
     */
    private static void openDataFile(String name, int index) {
        decodeRun[0] = 0;
        decodeValue[0] = 0;
        try {
            if ((dataStream = ResourceLoader.openStream(name)) == null) {
                throw new Exception("cannot find data file " + name);
            }
            dataReader = new DataInputStream(dataStream);
            // the file starts with a table of little-endian offsets, one per entry
            int tablePos = index << 2;
            dataReader.skip(tablePos);
            // The four bytes are assembled low byte first.
            int offset = dataReader.read() | dataReader.read() << 8 | dataReader.read() << 16 | dataReader.read() << 24;
            dataReader.skip(offset - tablePos - 4);
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Both streams are closed, ignoring errors, and cleared. readByte switches to embeddedData
     * afterwards.
     */
    private static void closeDataFile() {
        try {
            dataReader.close();
        } catch (Exception ex) {
        }
        try {
            dataStream.close();
        } catch (Exception ex) {
        }
        dataReader = null;
        dataStream = null;
    }

    /**
     * Combines two decoded bytes high byte first. Callers swap them when the file stores
     * little-endian words.
     */
    private static int readShort() {
        return readCompressed() << 8 | readCompressed();
    }

    // run-length decoding: a count byte >= 128 repeats the next byte, otherwise that many literal bytes follow
    private static int readCompressed() {
        // A count of 128 or more repeats the next byte (count - 128 + 3) times, so 130 gives five
        // copies. A count below 128 yields count + 1 literal bytes, so 2 gives three. Positive
        // decodeRun counts remaining repeats, and negative counts remaining literals.
        if (decodeRun[0] == 0) {
            int count;
            if ((count = readByte()) >= 128) {
                decodeRun[0] = count - 128 + 3;
                decodeValue[0] = readByte();
            } else {
                decodeRun[0] = -count - 1;
            }
        }
        if (decodeRun[0] > 0) {
            decodeRun[0]--;
            return decodeValue[0];
        }
        decodeRun[0]++;
        return readByte();
    }

    /**
     * Bytes from the stream or from embedded data are returned as 0 to 255. End of stream (-1) is
     * read as 255.
     */
    private static int readByte() {
        int value = 0;
        if (dataReader != null) {
            try {
                value = dataReader.read();
            } catch (Exception ex) {
            }
        } else {
            value = embeddedData[0][embeddedPos[0]];
            embeddedPos[0]++;
        }
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Exchanges the two bytes of a 16-bit value, so 0x1234 becomes 0x3412.
     */
    private static short swapBytes(short value) {
        return (short) ((value >> 8 & 0xff) + (value << 8 & 0xff00));
    }
}
