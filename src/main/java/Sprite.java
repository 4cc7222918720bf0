/*
 * Turns run-length encoded, palette-indexed frame data read through DataFile into ARGB pixel
 * arrays or Images, then draws them with anchoring, stored per-frame offsets, flips and clip
 * culling. loadIndex must run first: it reads palette sizes, computes palette offsets and
 * allocates the static per-entry tables that every instance shares. create then calls load for one
 * entry, which may decode and re-encode the frame data with decodeRuns, encodeRuns and
 * appendFrameBytes, resolve colors through getPalette, and apply checkerboard or flip options in
 * place. finalizeFrames then either adds mirrored frame variants or converts the frames to Images,
 * and draw picks the matching frame, offset and transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Indexed by bits 9 to 12 of the draw options, shifted down, to get the transform argument
     * passed to Graphics.drawRegion.
     */
    private static int[] transforms = {
        0, 2, 1, 3, 5, 7, 4, 6, 3, 1, 2, 0, 6, 4, 7, 5
    };
    /**
     * Per-entry frame bytes built by appendFrameBytes after re-encoding, or the raw entry bytes
     * kept for a deferred sprite.
     */
    private static byte[][] encodedFrames = null;
    /**
     * After loadIndex decrements each stored byte, the unsigned value is the number of two-byte
     * colors on file; getPalette builds one more entry, with index 0 set to zero.
     */
    private static byte[] paletteSizes;
    /**
     * Per-entry map from 4-bit frame values to palette indices, filled by load for formats below
     * 8.
     */
    private static byte[][] colorMaps = null;
    /**
     * True when load allocated the entry's color map, so createInternal may drop it once pixels
     * are built.
     */
    private static boolean[] colorMapOwned = null;
    /**
     * File offset of each palette's color data, computed in loadIndex and stored as a short.
     */
    private static short[] paletteOffsets = null;
    /**
     * Width and height pairs: just one pair when flags[0] says all frames share a size, otherwise
     * one pair per frame, followed by a sheet-size pair when flags[12] is set.
     */
    private short[] frameSizes = null;
    /**
     * Raw offset bytes per entry: two signed bytes per offset, or three packed bytes when flags[6]
     * is set.
     */
    private static byte[][] frameOffsets = null;
    /**
     * Start of each frame inside the entry's frame data, used by load when decoding pixels.
     */
    private static int[][] framePositions = null;
    /**
     * Bytes from the entry start to its frame data; only the per-frame-size path of load writes
     * it.
     */
    private static short[] headerLengths = null;
    /**
     * Decoded ARGB palettes by slot; loadIndex allocates a single slot.
     */
    private static int[][] paletteCache;
    /**
     * One ARGB array per frame; finalizeFrames may enlarge it to hold mirrored copies and sets it
     * to null once frames become Images.
     */
    private int[][] pixels = null;
    /**
     * Pending clip size set by setClip; it only takes effect when applyClip copies it into
     * clipWidth and clipHeight.
     */
    private static int nextClipWidth = 120;
    private static int nextClipHeight = 130;
    /**
     * Per-slot descriptor: [0] age stamp, [5] palette id, [1] to [4] fixed values that
     * isPaletteCached checks.
     */
    private static int[][] paletteSlots;
    private Image[] images = null;
    /**
     * Index into the DataFile tables and into every static per-entry array.
     */
    private int entry;
    /**
     * Slots used: 0 frame count, 1 creation options, 2 data mode for decodeRuns, 6 palette slot
     * used, 8 to 10 start indexes of mirrored variants in pixels, 11 palette slot requested.
     */
    private short[] params = new short[12];
    /**
     * Slots used: 0 uniform frame size, 2 deferred pixel building, 4 build Images, 5 finalized, 6
     * wide offsets, 7 mask data present, 8 color map present, 9 re-encoded, 10 per-frame offsets,
     * 11 single offset, 12 sheet size present.
     */
    private boolean[] flags = new boolean[14];
    /**
     * Queued operations as short triples; createInternal queues op code 1 for deferred sprites and
     * finalizeFrames consumes op code 5.
     */
    private short[][] pendingOps = null;
    /**
     * Current clip bounds used by draw to skip sprites that lie wholly outside.
     */
    private static int clipWidth = 120;
    private static int clipHeight = 130;
    /**
     * Set by getPalette to the slot it used on a fallback hit or a fresh load; load resets it to
     * -1 beforehand to tell whether it changed.
     */
    private static int lastPaletteSlot = -1;
    /**
     * Counter that stamps palette slots on each use; nextPaletteAge keeps it below 128.
     */
    private static byte paletteAge = 0;

    static {
        byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 0, 0, 0, 8, 8, 3, 0, 0, 0,
            -13, -47, 78, -71, 0, 0, 0, 90, 80, 76, 84, 69, -127, 0, -127
        };
        byte[] pngTrailer = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        int[] thresholds = {368640, 217620, 114985, 58368, 29297, 14663, 7333, 3667, 1833, 917, 458, 229};
    }

    /**
     * Skips a 6-byte header plus 4 bytes per entry, reads one size byte per palette, and computes
     * where each palette's colors begin. For example, with 10 entries and 3 palettes the first
     * palette starts at 6 + 40 + 3 = 49; a stored size of 16 becomes 15, so the next palette
     * starts at 49 + 30 = 79.
     */
    static void loadIndex(String name) {
        DataFile.open(name);
        DataFile.seek(6 + 4 * DataFile.entryCount);
        paletteSizes = new byte[DataFile.paletteCount];
        paletteOffsets = new short[DataFile.paletteCount];
        DataFile.read(paletteSizes);
        int offset = 6 + (DataFile.entryCount << 2) + DataFile.paletteCount;
        for (int i = 0; i < DataFile.paletteCount; i++) {
            // The stored count includes the reserved index 0, which has no bytes on file; a stored
            // 0 becomes 255 when read unsigned.
            paletteSizes[i]--;
            paletteOffsets[i] = (short)offset;
            offset += DataFile.unsigned(paletteSizes[i]) << 1;
        }
        // Allocating these tables again discards any frame data, maps and offsets already held for
        // earlier entries.
        colorMaps = new byte[DataFile.entryCount][];
        colorMapOwned = new boolean[DataFile.entryCount];
        encodedFrames = new byte[DataFile.entryCount][];
        frameOffsets = new byte[DataFile.entryCount][];
        framePositions = new int[DataFile.entryCount][];
        headerLengths = new short[DataFile.entryCount];
        DataFile.close();
        paletteCache = new int[1][];
        paletteSlots = new int[1][];
    }

    /**
     * Reads one entry's header, sizes, offsets and frame data, then, unless the sprite is
     * deferred, decodes each frame to ARGB pixels through the color map, palette and mask.
     * DataFile must already point at an open file holding the entry.
     */
    private void load() {
        int start = DataFile.entryOffsets[this.entry];
        DataFile.seek(DataFile.entryOffsets[this.entry]);
        int header;
        // The low 4 bits give the format; the higher bits are flags for the mask, the offset
        // layout, the compression mode and per-frame sizes.
        int format = (header = DataFile.readShort()) & 0xf;
        int multiSize = (header & 0x400) > 0 ? 1 : 0;
        boolean hasMask = (header & 0x80) > 0;
        boolean perFrameOffsets = (header & 0x20) > 0;
        boolean singleOffset = (header & 0x10) > 0;
        boolean wideOffsets = (header & 0x40) > 0;
        int compression = (header & 0x300) >> 8;
        boolean hasSheetSize = (header & 0x800) > 0;
        this.params[2] = (short)compression;
        this.flags[0] = multiSize == 0;
        this.flags[7] = hasMask;
        this.flags[10] = perFrameOffsets;
        this.flags[11] = singleOffset;
        this.flags[6] = wideOffsets;
        this.flags[12] = hasSheetSize;
        int nibbles = 0;
        // Formats below 8 hold 4-bit values plus a color map read right after the header; an
        // existing map for this entry is refilled rather than replaced, and is then marked as not
        // owned.
        if (format < 8) {
            this.flags[8] = true;
            nibbles = 1;
            int mapSize = DataFile.readByte();
            if (colorMaps[this.entry] == null) {
                colorMaps[this.entry] = new byte[mapSize];
                colorMapOwned[this.entry] = true;
            } else {
                colorMapOwned[this.entry] = false;
            }
            DataFile.read(colorMaps[this.entry]);
        }
        int frameCount = DataFile.readShort();
        this.params[0] = (short)frameCount;
        int offsetCount = 0;
        // When both offset flags are set, a single offset wins because it is tested last.
        if (perFrameOffsets)
            offsetCount = frameCount;
        if (singleOffset)
            offsetCount = 1;
        if (offsetCount > 0) {
            int offsetBytes;
            if (wideOffsets)
                offsetBytes = offsetCount * 3;
            else
                offsetBytes = offsetCount << 1;
            frameOffsets[this.entry] = new byte[offsetBytes];
            DataFile.read(frameOffsets[this.entry]);
        }
        byte[] data = null;
        framePositions[this.entry] = new int[frameCount];
        // A clear 0x400 bit means every frame has the same size, so all frames are decoded as one
        // block and then encoded again one frame at a time.
        if (multiSize == 0) {
            // all frames share one size: decode everything and re-encode frame by frame
            this.flags[0] = true;
            this.frameSizes = new short[2];
            short[] size;
            DataFile.readBytes(size = new short[3]);
            // Three bytes give the size: the low 8 bits of width and height, then one byte with
            // the high 4 bits of each. For example, bytes 0x20, 0x10, 0x21 give width 32 + 256 =
            // 288 and height 16 + 512 = 528.
            this.frameSizes[0] = (short)(size[0] + ((size[2] & 0xf) << 8));
            this.frameSizes[1] = (short)(size[1] + ((size[2] & 0xf0) << 4));
            encodedFrames[this.entry] = null;
            byte[] raw = null;
            int rawStart = DataFile.position;
            // Outside memory mode the rest of the entry is read into raw and decoding starts at
            // index 0; otherwise rawStart keeps the file position.
            if (!BoxALMidlet.memoryMode) {
                DataFile.read(raw = new byte[nextEntryOffset() - DataFile.position]);
                rawStart = 0;
            }
            int frameSize;
            int totalSize;
            // The extra trailing byte covers encodeRuns, which compares up to two elements past
            // its current position and so can read one element past the last frame.
            byte[] decoded = new byte[(totalSize = (frameSize = this.frameSizes[0] * this.frameSizes[1]) * frameCount) + 1];
            // Values are decoded one per byte even in 4-bit mode; the returned position is where
            // the mask bytes begin.
            int maskPos = decodeRuns(raw, totalSize, decoded, rawStart, null, nibbles, this.params[2]);
            // Room for encoder output, which can be longer than the frame when values seldom
            // repeat.
            byte[] encoded = new byte[(frameSize >> 1) * 3 + 8];
            int position = 0;
            for (int i = 0; i < frameCount; i++) {
                // Each frame is encoded on its own so that framePositions can address it directly.
                int length = encodeRuns(decoded, encoded, frameSize * i, frameSize, nibbles);
                framePositions[this.entry][i] = position;
                position += length;
                appendFrameBytes(this.entry, encoded, 0, length);
                if (this.flags[7]) {
                    int maskLength = 0;
                    // Each frame's mask is a run of bytes ending in 0xFF (-1). The scan starts one
                    // byte in, so the first mask byte is never taken as the end. For example, 3,
                    // 5, -1 gives a length of 3, terminator included.
                    do {
                        maskLength++;
                    } while (raw[maskLength + maskPos] != -1);
                    maskLength++;
                    appendFrameBytes(this.entry, raw, maskPos, maskLength);
                    maskPos += maskLength;
                    position += maskLength;
                }
            }
            data = encodedFrames[this.entry];
            // Mode 1 tells decodeRuns that the data is now run-length encoded.
            this.params[2] = 1;
            this.flags[9] = true;
        } else {
            // Per-frame sizes come as 6-byte records: low width, low height, high nibbles, then a
            // 24-bit value. An optional 3-byte sheet size is read before them.
            int sheetWidth = 0;
            int sheetHeight = 0;
            if (hasSheetSize) {
                int widthLow = DataFile.readByte();
                int heightLow = DataFile.readByte();
                int high = DataFile.readByte();
                sheetWidth = widthLow + ((high & 0xf) << 8);
                sheetHeight = heightLow + ((high & 0xf0) << 4);
                // The two extra slots hold the sheet size at index frameCount * 2, where
                // sheetWidth and sheetHeight read it.
                this.frameSizes = new short[(frameCount << 1) + 2];
            } else {
                this.frameSizes = new short[frameCount << 1];
            }
            this.flags[0] = false;
            short[] record = new short[6];
            int index = 0;
            int position = 0;
            for (int i = 0; i < frameCount; i++) {
                DataFile.readBytes(record);
                this.frameSizes[index++] = (short)(record[0] + ((record[2] & 0xf) << 8));
                this.frameSizes[index++] = (short)(record[1] + ((record[2] & 0xf0) << 4));
                // Each position is the running sum of the 24-bit values up to and including the
                // current record; values 0, 40, 25 give positions 0, 40, 65.
                position += record[3] + (record[4] << 8) + (record[5] << 16);
                framePositions[this.entry][i] = position;
            }
            if (hasSheetSize) {
                this.frameSizes[index++] = (short)sheetWidth;
                this.frameSizes[index] = (short)sheetHeight;
            }
            headerLengths[this.entry] = (short)(DataFile.position - start);
            if (!BoxALMidlet.memoryMode || this.flags[9]) {
                encodedFrames[this.entry] = null;
                if (encodedFrames[this.entry] == null) {
                    // Reads the rest of the entry, up to the next entry's offset or the end of the
                    // file.
                    DataFile.read(data = new byte[nextEntryOffset() - DataFile.position]);
                    // Deferred sprites keep the bytes per entry. Mode 0 data is stored plain, so
                    // each frame with a non-zero area is decoded and encoded again, and
                    // framePositions is rebuilt against the new buffer, with each frame's mask
                    // appended after it.
                    if (this.flags[2]) {
                        encodedFrames[this.entry] = data;
                        if (this.params[2] == 0) {
                            encodedFrames[this.entry] = null;
                            int newPosition = 0;
                            for (int i = 0; i < frameCount; i++) {
                                int frameSize;
                                if ((frameSize = this.frameSizes[i << 1] * this.frameSizes[1 + (i << 1)]) != 0) {
                                    byte[] decoded = new byte[frameSize + 1];
                                    int maskPos = decodeRuns(data, frameSize, decoded, framePositions[this.entry][i], null, nibbles, this.params[2]);
                                    byte[] encoded = new byte[(frameSize >> 1) * 3 + 8];
                                    int length = encodeRuns(decoded, encoded, 0, frameSize, nibbles);
                                    framePositions[this.entry][i] = newPosition;
                                    newPosition += length;
                                    appendFrameBytes(this.entry, encoded, 0, length);
                                    if (this.flags[7]) {
                                        int maskLength = 0;
                                        do {
                                            maskLength++;
                                        } while (data[maskLength + maskPos] != -1);
                                        maskLength++;
                                        appendFrameBytes(this.entry, data, maskPos, maskLength);
                                        newPosition += maskLength;
                                    }
                                }
                            }
                            data = encodedFrames[this.entry];
                            this.params[2] = 1;
                        }
                    }
                } else {
                    data = encodedFrames[this.entry];
                }
            }
        }
        // The file is closed before the pixels are decoded, because all the data needed is now in
        // memory.
        DataFile.close();
        // Deferred sprites stop here without pixels; pendingOps records the creation options
        // instead.
        if (this.flags[2])
            return ;
        this.pixels = new int[frameCount][];
        lastPaletteSlot = -1;
        short slot = this.params[11];
        int[] palette = getPalette(DataFile.paletteIndices[this.entry], slot);
        // getPalette leaves lastPaletteSlot unchanged when the requested slot was already cached,
        // so params[6] only changes on a fallback hit or a fresh load.
        if (lastPaletteSlot >= 0)
            this.params[6] = (short)lastPaletteSlot;
        for (int i = 0; i < frameCount; i++) {
            int width = frameWidth(i);
            int height = frameHeight(i);
            int area = width * height;
            int frameStart;
            // maskPos starts at the frame start and becomes the position just after the frame's
            // pixel data once that data is decoded.
            int maskPos = frameStart = 0 + framePositions[this.entry][i];
            if (area > 0) {
                this.pixels[i] = new int[area];
                maskPos = decodeRuns(data, area, null, frameStart, this.pixels[i], nibbles, this.params[2]);
            }
            // Maps each 4-bit value through the entry's color map to a palette index, before the
            // palette lookup below.
            if (this.flags[8]) {
                int[] framePixels = this.pixels[i];
                byte[] map = colorMaps[this.entry];
                for (int j = width * height - 1; j >= 0; j--)
                    framePixels[j] = map[framePixels[j]] & 0xff;
            }
            int index = 0;
            int transparent = 1;
            int run = 0;
            // transparent starts at 1 and flips before the first run is read, so the first run is
            // opaque and the next one transparent. Zero-length runs just flip again. Pixels in
            // transparent runs have bit 24 cleared, which lowers the palette alpha from 0xFF to
            // 0xFE. For example, mask 3, 2 leaves three pixels unchanged and marks two.
            if (this.flags[7]) {
                // the mask is a sequence of run lengths alternating between opaque and transparent pixels
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int color = this.pixels[i][index];
                        this.pixels[i][index] = palette[color];
                        if (this.flags[7] && run != 255) {
                            do {
                                if (run <= 0) {
                                    transparent = transparent == 0 ? 1 : 0;
                                    run = DataFile.unsigned(data[maskPos]);
                                    maskPos++;
                                }
                            } while (run <= 0);
                            run--;
                            if (transparent != 0)
                                this.pixels[i][index] &= 0xfeffffff;
                        }
                        index++;
                    }
                }
            } else {
                // Without a mask, indexes map straight to palette colors; index 0 maps to 0, which
                // is fully transparent ARGB.
                int[] framePixels = this.pixels[i];
                int[] colors = palette;
                for (int j = width * height - 1; j >= 0; j--)
                    framePixels[j] = colors[framePixels[j]];
            }
        }
    }

    /**
     * Uses entry 92 with no options.
     */
    static Sprite create() {
        return createInternal(92, 0);
    }

    static Sprite create(int id, int options) {
        return createInternal(id, options);
    }

    /**
     * Always returns a Sprite: any exception during loading is caught, so the result can be partly
     * filled. Options bit 4 defers pixel building, 0x40 requests Images, and 0x100, 0x200 and
     * 0x400 apply a checkerboard, a horizontal flip and a vertical flip to the base frames.
     */
    private static Sprite createInternal(int id, int options) {
        DataFile.gc();
        Sprite sprite = new Sprite();
        try {
            sprite.flags[13] = false;
            sprite.params[3] = -1;
            sprite.params[1] = (short)options;
            if ((options & 4) > 0 && !BoxALMidlet.eagerLoad)
                sprite.flags[2] = true;
            // When select reports -2, no data is loaded and the sprite stays empty.
            int missing = DataFile.select(id) == -2 ? 1 : 0;
            sprite.entry = id;
            if (BoxALMidlet.imageMode || (options & 0x40) > 0)
                sprite.flags[4] = true;
            if (missing == 0) {
                sprite.load();
                if (sprite.flags[2]) {
                    // A new sprite has no pendingOps, so the first op goes into slot 0; the else
                    // branch grows the array by one and copies the old entries.
                    short[] op = new short[3];
                    op[0] = 1;
                    op[1] = 16384;
                    op[2] = (short)options;
                    int count = 0;
                    if (sprite.pendingOps == null) {
                        sprite.pendingOps = new short[1][];
                    } else {
                        short[][] grown = new short[(count = sprite.pendingOps.length) + 1][];
                        System.arraycopy(sprite.pendingOps, 0, grown, 0, count);
                        sprite.pendingOps = grown;
                        DataFile.gc();
                    }
                    sprite.pendingOps[count] = op;
                } else {
                    int last = sprite.params[0] - 1;
                    for (int i = 0; i <= last; i++) {
                        int[] framePixels = sprite.pixels[i];
                        int height = sprite.frameHeight(i);
                        int width = sprite.frameWidth(i);
                        boolean flipX = (options & 0x200) > 0;
                        boolean flipY = (options & 0x400) > 0;
                        if ((options & 0x100) > 0) {
                            // checkerboard: clear every other pixel
                            int index = 0;
                            for (int y = 0; y < height; y++) {
                                for (int x = 0; x < width; x++) {
                                    // Clears pixels where x + y is odd, to 0, which is
                                    // transparent; for example (1,0) and (0,1) are cleared and
                                    // (0,0) is kept.
                                    if ((x + y & 1) == 1)
                                        framePixels[index] = 0;
                                    index++;
                                }
                            }
                        }
                        if (flipX) {
                            int rowStart = 0;
                            // Only half the width is swapped per row, so on an odd width the
                            // middle column stays in place.
                            int half = width >> 1;
                            for (int y = 0; y < height; y++) {
                                int left = rowStart;
                                int right = rowStart + width - 1;
                                for (int k = 0; k < half; k++) {
                                    int swap = framePixels[left];
                                    framePixels[left] = framePixels[right];
                                    framePixels[right] = swap;
                                    left++;
                                    right--;
                                }
                                rowStart += width;
                            }
                        }
                        if (flipY) {
                            // lastRow is the index of the first pixel of the bottom row. Row k is
                            // swapped with row height - 1 - k in each column. For example, at
                            // width 4 and height 3, lastRow is 8, index x swaps with 8 + x, and
                            // the middle row is not touched.
                            int lastRow = width * (height - 1);
                            for (int x = 0; x < width; x++) {
                                int rowOffset = 0;
                                for (int k = 0; k < height >> 1; k++) {
                                    int swap = framePixels[rowOffset + x];
                                    framePixels[rowOffset + x] = framePixels[x + lastRow - rowOffset];
                                    framePixels[x + lastRow - rowOffset] = swap;
                                    rowOffset += width;
                                }
                            }
                        }
                    }
                }
                DataFile.gc();
                // Once pixels hold palette colors, an owned color map is no longer needed;
                // deferred sprites keep theirs for later decoding.
                if (!sprite.flags[2] && colorMapOwned[sprite.entry])
                    colorMaps[sprite.entry] = null;
            }
        } catch (Exception e) {}
        return sprite;
    }

    /**
     * Must run after create and before draw needs variants or Images. It marks the sprite
     * finalized and returns at once for deferred sprites. Otherwise it sets bit 24 on every
     * non-zero pixel, reserves and builds mirrored copies, or, in image mode, replaces all pixel
     * arrays with Images.
     */
    final void finalizeFrames() {
        this.flags[5] = true;
        if (this.flags[2])
            return ;
        if (this.flags[4]) {
            if (this.pendingOps != null) {
                for (int i = 0; i < this.pendingOps.length; i++) {
                    if (this.pendingOps[i] != null && this.pendingOps[i][0] == 5)
                        this.pendingOps[i] = null;
                }
            }
        }
        else {
            if (this.flags[2])
                return ;
            short count = this.params[0];
            for (int i = 0; i < count; i++) {
                // Frames with zero area have null pixel arrays; the exception they cause is caught
                // so the loop goes on to the next frame.
                try {
                    for (int j = 0; j < this.pixels[i].length; j++) {
                        if (this.pixels[i][j] != 0)
                            this.pixels[i][j] |= 0x1000000;
                    }
                }
                catch (Exception exception) {}
            }
            short options = this.params[1];
            if (!this.flags[4]) {
                short total = count;
                // Each variant gets a block of count slots after the base frames. For example,
                // with 5 frames and options 0x2000 | 0x4000, params[8] = 5 and params[9] = 10, and
                // because the 0x6000 test passes when either bit is set, params[10] = 15, for 20
                // slots in all.
                if ((options & 0x2000) > 0 || this.params[8] == -1) {
                    this.params[8] = count;
                    total = (short)(total + count);
                }
                if ((options & 0x4000) > 0 || this.params[9] == -1) {
                    this.params[9] = total;
                    total = (short)(total + count);
                }
                if ((options & 0x6000) > 0 || this.params[10] == -1) {
                    this.params[10] = total;
                    total = (short)(total + count);
                }
                // The new array takes over the base frames' arrays by reference; the variant slots
                // stay null until buildFlippedFrames fills them.
                int[][] frames = new int[total][];
                for (int j = 0; j < count; j++)
                    frames[j] = this.pixels[j];
                this.pixels = frames;
                for (int j = 0; j < count; j++)
                    buildFlippedFrames(j, options);
                // Op code 5 supplies a frame index and options for building more variants, and the
                // op is cleared once it is used.
                if (this.pendingOps != null)
                    for (int j = 0; j < this.pendingOps.length; j++) {
                        if (this.pendingOps[j] != null && this.pendingOps[j][0] == 5) {
                            buildFlippedFrames((int)this.pendingOps[j][1], (int)this.pendingOps[j][2]);
                            this.pendingOps[j] = null;
                        }
                    }
            }
        }
        if (this.flags[4]) {
            short count = this.params[0];
            this.images = new Image[count];
            for (int j = 0; j < count; j++) {
                Image image = null;
                int height = frameHeight(j), width;
                // Frames of zero size get a null Image, which draw then skips; each pixel array is
                // released as soon as its Image exists.
                if ((width = frameWidth(j)) > 0 && height > 0) {
                    image = Image.createRGBImage(this.pixels[j], width, height, true);
                    this.pixels[j] = null;
                    DataFile.gc();
                }
                this.images[j] = image;
            }
            this.pixels = null;
            DataFile.gc();
        }
        return ;
    }

    /**
     * Writes into the slots reserved by finalizeFrames at params[8], [9] and [10] plus the frame
     * index, so pixels must already be sized for them. The both-ways copy is a horizontal mirror
     * followed by a vertical one.
     */
    private void buildFlippedFrames(int frame, int options) {
        int width = frameWidth(frame);
        int height = frameHeight(frame);
        if ((options & 0x2000) > 0)
            this.pixels[this.params[8] + frame] = mirrorHorizontal(this.pixels[frame], width, height);
        if ((options & 0x4000) > 0)
            this.pixels[this.params[9] + frame] = mirrorVertical(this.pixels[frame], width, height);
        if ((options & 0x6000) > 0) {
            int[] mirrored = mirrorHorizontal(this.pixels[frame], width, height);
            this.pixels[this.params[10] + frame] = mirrorVertical(mirrored, width, height);
        }
    }

    /**
     * Returns a new array with each row reversed; for example, a row a, b, c becomes c, b, a.
     */
    private static int[] mirrorHorizontal(int[] source, int width, int height) {
        int[] result = new int[width * height];
        int rowStart = 0;
        for (int y = 0; y < height; y++) {
            int from = rowStart;
            int to = rowStart + width - 1;
            for (int x = 0; x < width; x++)
                result[to--] = source[from++];
            rowStart += width;
        }
        return result;
    }

    /**
     * Returns a new array with the rows in reverse order: the source's top row goes to the last
     * row and each later row one row higher.
     */
    private static int[] mirrorVertical(int[] source, int width, int height) {
        int size;
        int[] result = new int[size = width * height];
        int fromRow = 0;
        int toRow = size - width;
        for (int y = 0; y < height; y++) {
            int from = fromRow;
            int to = toRow;
            for (int x = 0; x < width; x++)
                result[to++] = source[from++];
            toRow -= width;
            fromRow += width;
        }
        return result;
    }

    /**
     * Draws frame 0, passing the anchor bits as the options.
     */
    final void draw(Graphics g, int x, int y, int anchor) {
        draw(g, x, y, 0, anchor);
        return ;
    }

    /**
     * Makes the size last given to setClip the bounds that draw uses for culling.
     */
    static void applyClip() {
        clipWidth = nextClipWidth;
        clipHeight = nextClipHeight;
    }

    /**
     * Only records the size; applyClip must be called before draw uses it.
     */
    static void setClip(int width, int height) {
        nextClipWidth = width;
        nextClipHeight = height;
    }

    /**
     * Options: anchor bits, flip and rotate bits 0x200 to 0x1000 combined with the sprite's own
     * options, 0x8000 to skip culling, and 0x40000000 to ignore offsets and draw from pixels.
     * Frames with zero width or height draw nothing.
     */
    final void draw(Graphics g, int x, int y, int frame, int options) {
        short width;
        if ((width = this.flags[0] ? this.frameSizes[0] : this.frameSizes[frame << 1]) == 0)
            return ;
        short height;
        if ((height = this.flags[0] ? this.frameSizes[1] : this.frameSizes[(frame << 1) + 1]) == 0)
            return ;
        int[] framePixels = null;
        Image image = null;
        boolean useImage = false;
        int sheetW = sheetWidth(frame);
        int sheetH = sheetHeight(frame);
        // 0x2b covers bits 1, 2, 8 and 0x20, the same values as Graphics HCENTER, VCENTER, RIGHT
        // and BOTTOM, measured against the sheet size. For example, sheet width 30 with HCENTER
        // moves x left by 15.
        if ((options & 0x2b) > 0) {
            if ((options & 1) > 0)
                x -= sheetW >> 1;
            else if ((options & 8) > 0)
                x -= sheetW;
            if ((options & 2) > 0)
                y -= sheetH >> 1;
            else if ((options & 0x20) > 0)
                y -= sheetH;
        }
        // Per-frame offsets win over a single offset because they are checked second.
        int offsetIndex = -1;
        if (this.flags[11])
            offsetIndex = 0;
        if (this.flags[10])
            offsetIndex = frame;
        if (offsetIndex >= 0 && (options & 0x40000000) == 0) {
            int dx;
            int dy;
            if (this.flags[6]) {
                // 12-bit signed offsets packed into three bytes
                int p = offsetIndex * 3;
                short xLow = DataFile.unsigned(frameOffsets[this.entry][p++]);
                short yLow = DataFile.unsigned(frameOffsets[this.entry][p++]);
                short high = DataFile.unsigned(frameOffsets[this.entry][p]);
                dx = xLow + ((high & 0xf) << 8);
                dy = yLow + ((high & 0xf0) << 4);
                if (dx > 2047)
                    dx -= 4096;
                if (dy > 2047)
                    dy -= 4096;
            }
            else {
                // Narrow offsets are plain Java bytes, so each lies between -128 and 127.
                int p = offsetIndex << 1;
                dx = frameOffsets[this.entry][p++];
                dy = frameOffsets[this.entry][p];
            }
            boolean flipX = (options & 0x200) > 0;
            boolean flipY = (options & 0x400) > 0;
            boolean rotate = (options & 0x1000) > 0;
            // Call options and the sprite's creation options are combined by toggling. 0x800 flips
            // both axes, and a rotation also toggles flipY before the offsets are mirrored.
            if ((options & 0x800) > 0) {
                flipX = !flipX;
                flipY = !flipY;
            }
            short spriteOptions = this.params[1];
            if ((spriteOptions & 0x1000) > 0)
                rotate = !rotate;
            if ((spriteOptions & 0x200) > 0)
                flipX = !flipX;
            if ((spriteOptions & 0x400) > 0)
                flipY = !flipY;
            if ((spriteOptions & 0x800) > 0) {
                flipX = !flipX;
                flipY = !flipY;
            }
            if (rotate)
                flipY = !flipY;
            // With a sheet size, an offset is mirrored inside the sheet, so sheet width 40, frame
            // width 10 and dx 5 give 25. Without one it is mirrored about the origin, giving -15.
            if (this.flags[12]) {
                if (flipX)
                    dx = sheetW - width - dx;
                if (flipY)
                    dy = sheetH - height - dy;
            } else {
                if (flipX)
                    dx = 0 - width - dx;
                if (flipY)
                    dy = 0 - height - dy;
            }
            // Rotation swaps the axes after mirroring, so dx and dy trade places.
            if (rotate) {
                int swap = dy;
                dy = dx;
                dx = swap;
            }
            x += dx;
            y += dy;
        }
        // Skips the draw when the sprite lies wholly right of or below the clip bounds, or wholly
        // left of or above the origin.
        if ((options & 0x8000) == 0) {
            if (x >= clipWidth)
                return ;
            if (y >= clipHeight)
                return ;
            if (x + sheetW <= 0)
                return ;
            if (y + sheetH <= 0)
                return ;
        }
        if (this.flags[4] && (options & 0x40000000) == 0) {
            useImage = true;
            image = this.images[frame];
        } else {
            // Bits 9 and 10 shifted down give 1, 2 or 3, which pick params[8], [9] or [10] as the
            // start of a mirrored copy. An unbuilt copy falls back to the base frame, and an index
            // past the array leaves nothing to draw.
            short variant = 0;
            if ((options & 0x600) != 0)
                variant = this.params[((options & 0x600) >> 9) + 7];
            int index;
            if ((index = variant + frame) < this.pixels.length) {
                if (this.pixels[index] != null)
                    framePixels = this.pixels[index];
                else
                    framePixels = this.pixels[frame];
            }
        }
        if (useImage) {
            if (image != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y already hold the top-left
                // corner.
                g.drawRegion(image, 0, 0, width, height, transforms[(options & 0x1e00) >> 9], x, y, 20);
                return ;
            }
        } else if (framePixels != null)
            g.drawRGB(framePixels, 0, width, x, y, width, height, true);
    }

    /**
     * Returns the cached palette if the requested slot holds it, otherwise tries slot 0,
     * refreshing the slot's age on a hit. On a miss it reads the colors from the file, stores them
     * in the least recently stamped slot and records that slot in lastPaletteSlot.
     */
    private static int[] getPalette(int paletteId, int slot) {
        int[] palette;
        if (slot < 0 || !isPaletteCached(slot, paletteId)) {
            int i = 0;
            while (true) {
                if (i > 0) {
                    palette = null;
                    break;
                }
                if (isPaletteCached(0, paletteId)) {
                    lastPaletteSlot = 0;
                    paletteSlots[0][0] = nextPaletteAge();
                    palette = paletteCache[0];
                    break;
                }
                i++;
            }
        } else {
            paletteSlots[slot][0] = nextPaletteAge();
            palette = paletteCache[slot];
        }
        if (palette != null)
            return palette;
        int pos = 0;
        byte[] raw = null;
        if (!BoxALMidlet.memoryMode) {
            DataFile.seek(paletteOffsets[paletteId]);
            byte[] buffer;
            DataFile.read(buffer = new byte[DataFile.unsigned(paletteSizes[paletteId]) << 1]);
            DataFile.close();
            raw = buffer;
            pos = 0;
        }
        int count;
        int[] colors;
        (colors = new int[count = DataFile.unsigned(paletteSizes[paletteId]) + 1])[0] = 0;
        for (int i = 1; i < count; i++) {
            // 15-bit color, five bits per channel
            int packed;
            // Two bytes form a little-endian 15-bit color: bits 0 to 4 become red, bits 5 to 9
            // green and bits 10 to 14 blue, each scaled by 8 plus 3. Subtracting 16777216 sets
            // alpha to 0xFF. For example, 0x7FFF gives 0xFFFBFBFB.
            int low = (((packed = DataFile.unsigned(raw[pos++]) + (DataFile.unsigned(raw[pos++]) << 8)) & 0x1f) << 3) + 3;
            colors[i] = ((packed >> 10 & 0x1f) << 3) + 3 + (((packed >> 5 & 0x1f) << 3) + 3 << 8) + (low << 16) - 16777216;
        }
        // Picks the slot to fill: a null slot wins, otherwise the slot with the lowest age below
        // zero; with a single slot the target is always 0.
        int target = 0;
        int oldest = 0;
        for (int i = 0; i <= 0; i++) {
            boolean older = false;
            if (paletteSlots[i] == null) {
                older = true;
                oldest = -2147483647;
            } else if (paletteSlots[i][0] < oldest) {
                older = true;
                oldest = paletteSlots[i][0];
            }
            if (older)
                target = i;
        }
        if (paletteSlots[target] == null)
            paletteSlots[target] = new int[6];
        paletteSlots[target][0] = nextPaletteAge();
        // The id and the fixed descriptor values must match exactly for isPaletteCached to report
        // a hit later.
        paletteSlots[target][5] = DataFile.toByte(paletteId);
        paletteSlots[target][1] = 256;
        paletteSlots[target][2] = 256;
        paletteSlots[target][3] = 256;
        paletteSlots[target][4] = 32;
        paletteCache[target] = colors;
        lastPaletteSlot = target;
        return colors;
    }

    /**
     * Reports a hit only when the slot exists, has a descriptor, holds the same palette id and
     * carries the fixed values 256, 256, 256 and 32.
     */
    private static boolean isPaletteCached(int slot, int paletteId) {
        if (paletteCache == null)
            return false;
        if (paletteCache.length <= slot)
            return false;
        int[] info;
        if ((info = paletteSlots[slot]) == null)
            return false;
        if (info[5] != paletteId)
            return false;
        if (info[1] != 256)
            return false;
        if (info[2] != 256)
            return false;
        if (info[3] != 256)
            return false;
        if (info[4] != 32)
            return false;
        return true;
    }

    /**
     * Counts up to 127. At that point slot 0's stamp is divided by four and the counter restarts
     * at 32, so new stamps stay above the scaled one; for example, a stamp of 127 becomes 31.
     */
    private static byte nextPaletteAge() {
        if (paletteAge >= 127) {
            for (int i = 0; i <= 0; i++) {
                if (paletteSlots[0] != null)
                    paletteSlots[0][0] >>= 2;
            }

            paletteAge = 32;
        } else {
            paletteAge++;
        }
        return paletteAge;
    }

    /**
     * Returns the largest frame width, or 0 when there are no frames.
     */
    final int getMaxWidth() {
        short count = this.params[0];
        int max = 0;
        for (int j = 0; j < count; j++) {
            if (max < frameWidth(j))
                max = frameWidth(j);
        }

        return max;
    }

    /**
     * Returns the largest frame height, or 0 when there are no frames.
     */
    final int getMaxHeight() {
        short count = this.params[0];
        int max = 0;
        for (int j = 0; j < count; j++) {
            if (max < frameHeight(j))
                max = frameHeight(j);
        }

        return max;
    }

    /**
     * Returns the sheet width when the entry has a sheet size, otherwise frame 0's width.
     */
    final int getWidth() {
        return sheetWidth(0);
    }

    final int getHeight() {
        return sheetHeight(0);
    }

    /**
     * The sheet-size pair sits after all the per-frame pairs, at index frameCount * 2.
     */
    private int sheetWidth(int frame) {
        if (this.flags[12])
            return this.frameSizes[this.params[0] << 1];
        return frameWidth(frame);
    }

    final int sheetHeight(int frame) {
        if (this.flags[12])
            return this.frameSizes[(this.params[0] << 1) + 1];
        return frameHeight(frame);
    }

    /**
     * Uniform-size sprites keep a single pair, so the frame index is ignored.
     */
    private int frameWidth(int frame) {
        if (this.flags[0])
            return this.frameSizes[0];
        return this.frameSizes[frame << 1];
    }

    private int frameHeight(int frame) {
        if (this.flags[0])
            return this.frameSizes[1];
        return this.frameSizes[(frame << 1) + 1];
    }

    final int getFrameCount() {
        return this.params[0];
    }

    /**
     * End of this entry's data: the next entry's offset, or the file length for the last entry.
     */
    private int nextEntryOffset() {
        if (this.entry >= DataFile.entryCount - 1)
            return DataFile.length;
        return DataFile.entryOffsets[this.entry + 1];
    }

    // Decodes run-length data into either a byte array or an int array; returns the position after the data read
    private static int decodeRuns(byte[] src, int count, byte[] dest, int offset, int[] out, int options, int mode) {
        int run = 0;
        int written = 0;
        int pos = offset;
        int literalBase = 127;
        int nibbles;
        if ((nibbles = (options & 1) > 0 ? 1 : 0) != 0) {
            pos = 0;
            literalBase = 7;
        }
        int toBytes = dest != null ? 1 : 0;
        // In mode 1 the first code is read before the loops, which then treat it as the current
        // run.
        if (mode == 1) {
            if (nibbles != 0) {
                pos++;
                if ((run = nibble(src, offset, 0)) == 15)
                    mode = 0;
            } else {
                pos++;
                if ((run = DataFile.unsigned(src[offset])) == 255)
                    mode = 0;
            }
        }
        if (mode == 0) {
            int remaining = count;
            if (toBytes == 0) {
                if (nibbles != 0) {
                    int index = offset + (pos >> 1);
                    // An odd starting nibble is the high half of its byte, so it is taken alone
                    // before the pairs are unpacked low nibble first.
                    if ((pos & 1) != 0 && count > 0) {
                        written++;
                        out[0] = src[index++] >> 4 & 0xf;
                        remaining--;
                    }
                    for (; remaining > 1; remaining -= 2) {
                        int value = src[index++] & 0xff;
                        out[written++] = value & 0xf;
                        out[written++] = value >> 4;
                    }
                    if (remaining > 0)
                        out[written] = src[index++] & 0xf;
                    // index is already an absolute byte position, so it is returned without
                    // rounding.
                    return index;
                }
                while (written < count)
                    out[written++] = src[pos++] & 0xff;
            } else if (nibbles != 0) {
                while (written < count)
                    dest[written++] = nibble(src, offset, pos++);
            } else {
                System.arraycopy(src, pos, dest, 0, count);
                pos += count;
            }
            if (nibbles != 0)
                return offset + (pos + 1 >> 1);
            return pos;
        }
decode:
        {
            if (toBytes == 0) {
                if (nibbles != 0) {
                    while (true) {
                        if (run > literalBase) {
                            // Literal blocks first align to a byte boundary, then unpack two
                            // values per byte, low nibble first; pos advances by the whole block
                            // in nibbles.
                            int index = offset + (pos >> 1);
                            int literals = run - literalBase;
                            if ((pos & 1) != 0) {
                                out[written++] = src[index++] >> 4 & 0xf;
                                literals--;
                                pos++;
                            }
                            pos += literals;
                            for (; literals > 1; literals -= 2) {
                                int value = src[index++] & 0xff;
                                out[written++] = value & 0xf;
                                out[written++] = value >> 4;
                            }
                            if (literals > 0)
                                out[written++] = src[index] & 0xf;
                        } else {
                            byte value = nibble(src, offset, pos++);
                            out[written++] = value;
                            out[written++] = value;
                            // Two copies are written first; an odd run adds one more, then pairs
                            // follow, so code 3 gives 5 copies in all.
                            if ((run & 1) > 0) {
                                out[written++] = value;
                                run--;
                            }
                            for (; run > 0; run -= 2) {
                                out[written++] = value;
                                out[written++] = value;
                            }
                        }
                        if (written == count)
                            break decode;
                        run = nibble(src, offset, pos++);
                    }
                } else {
                    while (true) {
                        if (run > literalBase) {
                            int literals = run - literalBase;
                            do {
                                out[written++] = src[pos++] & 0xff;
                            } while (--literals > 0);
                        } else {
                            int value = src[pos++] & 0xff;
                            out[written++] = value;
                            out[written++] = value;
                            for (; run > 0; run--)
                                out[written++] = value;
                        }
                        if (written == count)
                            break;
                        run = src[pos++] & 0xff;
                    }
                }
            } else {
                while (true) {
                    if (run > literalBase) {
                        int literals = run - literalBase;
                        if (nibbles != 0) {
                            do {
                                dest[written++] = nibble(src, offset, pos++);
                            } while (--literals > 0);
                        } else {
                            System.arraycopy(src, pos, dest, written, literals);
                            pos += literals;
                            written += literals;
                        }
                    } else {
                        // Adds 2 so that the do-while writes exactly code + 2 copies.
                        run += 2;
                        byte value;
                        if (nibbles != 0)
                            value = nibble(src, offset, pos++);
                        else
                            value = src[pos++];
                        do {
                            dest[written++] = value;
                        } while (--run > 0);
                    }
                    if (written == count)
                        break;
                    if (nibbles != 0) {
                        run = nibble(src, offset, pos++);
                        continue;
                    }
                    run = src[pos++] & 0xff;
                }
            }
        }
        if (nibbles != 0)
            return offset + (pos + 1 >> 1);
        return pos;
    }

    // Run-length encodes one frame; returns the number of bytes written
    private static int encodeRuns(byte[] src, byte[] dest, int offset, int length, int options) {
        if (length == 0)
            return 0;
        int literalBase = 127;
        if ((options & 1) > 0)
            literalBase = 7;
        int maxRun = literalBase + 2;
        int maxLiterals = literalBase;
        int pos = offset;
        int out = 0;
        int lastRun = 0;
        int end = length + offset;
        do {
            if (end - pos < 3) {
                dest[out++] = DataFile.toByte(literalBase + end - pos);
                do {
                    dest[out++] = src[pos++];
                } while (pos < end);
                break;
            }
            if (src[pos] != src[pos + 1]) {
                int header;
                int literals;
                // A two-value run just before a literal block is turned into literals: its code
                // byte becomes the block header and the value is written twice, which saves a
                // byte.
                if (lastRun == 2) {
                    // turn the preceding two-byte run into literals
                    header = out - 2;
                    dest[out] = dest[out - 1];
                    literals = 2;
                } else {
                    header = out;
                    literals = 0;
                }
                lastRun = 0;
                out++;
                do {
                    dest[out++] = src[pos++];
                } while (++literals < maxLiterals && pos < end && src[pos] != src[pos + 1] || literals + 1 < maxLiterals && pos + 1 < end && src[pos + 1] != src[pos + 2]);
                dest[header] = DataFile.toByte(literalBase + literals);
                maxLiterals = literalBase + 1;
            } else {
                int run = 1;
                // The run grows while values match, up to maxRun, and is stored as run - 2, so a
                // run of 5 is written as code 3 and the value.
                while (++run < maxRun && pos + run < end && src[pos] == src[pos + run]) {}
                pos += run;
                lastRun = run;
                run -= 2;
                dest[out++] = DataFile.toByte(run);
                dest[out++] = src[pos - 1];
            }
        } while (pos < end);
        // Packs two 4-bit entries per byte, low nibble first, to match nibble(); the zero written
        // first pads an odd count, so 3 entries take 2 bytes.
        if ((options & 1) > 0) {
            // pack two 4-bit values per byte
            dest[out] = 0;
            int read = 0;
            int packed = out + 1 >> 1;
            out = 0;
            for (int i = 0; i < packed; i++) {
                dest[out++] = (byte)(dest[read + 1] << 4 | dest[read] & 0xf);
                read += 2;
            }
        }
        return out;
    }

    /**
     * Appends bytes to an entry's frame data by allocating an array of the combined length and
     * copying the old contents and the new bytes into it.
     */
    private static void appendFrameBytes(int entry, byte[] src, int offset, int length) {
        int filled;
        if (encodedFrames[entry] != null) {
            filled = encodedFrames[entry].length;
            byte[] grown = new byte[length + filled];
            System.arraycopy(encodedFrames[entry], 0, grown, 0, filled);
            encodedFrames[entry] = grown;
        } else {
            filled = 0;
            encodedFrames[entry] = new byte[length];
        }
        for (int k = 0; k < length; k++)
            encodedFrames[entry][filled++] = src[k + offset];
        DataFile.gc();
    }

    /**
     * Even indexes take the low nibble and odd indexes the high one; for example, byte 0x3A gives
     * 0xA at index 0 and 3 at index 1. Adding 256 first makes a negative byte shift as 0 to 255.
     */
    private static byte nibble(byte[] data, int base, int index) {
        if ((index & 1) == 0)
            return (byte)(data[base + (index >> 1)] & 0xf);
        return (byte)(256 + data[base + (index >> 1)] >> 4 & 0xf);
    }

}
