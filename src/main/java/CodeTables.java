/**
 * Holds static int and short lookup tables and has no methods; groupSprites gathers five private
 * lists into one indexable array, and a static block fills specialCodes.
 */
public final class CodeTables {

    // Flattened pairs: each key is followed by its value
    static int[] pairTable = { 76, 56, 77, 77, 78, 50, 79, 53, 80, 8, 81, 52, 82, 80, 83, 26, 84, 32, 85, 62, 86, 6,
            87, 86, 88, 63, 89, 41, 90, 43, 91, 58, 92, 27, 93, 4, 94, 42, 95, 61 };

    // The first five pairs of pairTable
    static int[] prefixTable = { 76, 56, 77, 77, 78, 50, 79, 53, 80, 8 };

    static int[] cursorOffsets = { -50, 27, 44, 20, 3, 36, -3, -9 };

    static short[] menuSprites = { 8, 125, 126 };
    static short[] shortSeq6 = { 6, 204 };
    static short[] shortSeq184 = { 184, 204 };
    static short[] shortSeq198 = { 198, 204 };
    static int[] boardSprites = { 8, 108 };

    private static int[] groupSelectSprites = { 166 };

    private static int[] group1Sprites = { 167, 172, 173, 166 };
    private static int[] group2Sprites = { 168, 172, 173 };
    private static int[] group3Sprites = { 170, 172, 173 };
    private static int[] group4Sprites = { 169, 172, 173 };
    /**
     * Row 0 is the one-element selection list and rows 1–4 are the group lists; the first group
     * list has four entries, and each of the other three has three.
     */
    static int[][] groupSprites = { groupSelectSprites, group1Sprites, group2Sprites, group3Sprites, group4Sprites };

    /**
     * A shared zero-length array, usable wherever an empty sequence is needed without allocating a
     * new one.
     */
    static short[] emptyShorts = new short[0];

    static short[] levelSprites = { 8, 41, 61, 187, 62, 192, 193, 194, 88, 89, 90, 91, 10, 42, 39, 18, 19, 50, 53, 54,
            144, 55, 156, 157, 158, 159, 49, 154, 155, 160, 204, 174, 175, 176, 177, 178, 179, 180 };

    static int[] specialCodes;

    static {
        int[] unusedIds = { 0, 143, 140, 141, 142 };
        int[] unusedCounts = { 0, 0, 0, 0, 0 };
        // specialCodes is assigned once, when the class is first initialised.
        specialCodes = new int[] { 166, 156, 157, 158, 159, 195, 196, 197, 205 };
    }
}
