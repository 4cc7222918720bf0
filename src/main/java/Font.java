/*
 * Loads a bitmap font from a resource, converts Java strings into a byte form it can lay out, and
 * draws that text onto a MIDP Graphics as filled rectangles. readFont, run by the constructor,
 * builds the glyph tables that every other method reads. Encoded text starts with four header
 * bytes: drawWrapped records the wrap width in bytes 0–1 and the line count in byte 2. The layout
 * and draw loops start at index 4.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Font {

    private int asciiCount;   // ASCII glyphs in use (0x20-0x7F maps to indices 0..count-1)
    private int highCharCount; // high-byte glyphs (0x80-0xFF maps to indices asciiCount..asciiCount+count-1)
    private int totalGlyphs;   // asciiCount + highCharCount
    private byte[] glyphAdvance;   // advance widths (per glyph, including kerned pair slots)
    private byte[] charWidths;     // width table indexed by encoded char code
    private byte[] glyphTops;      // top offset of each glyph image
    private byte[] glyphPixelCounts; // number of rectangles per glyph
    private byte[][] glyphRects;     // packed pixel rectangles per glyph
    private char[] glyphChars = null; // [unicode char, packed glyph pair] for each pair
    private int lineHeight;           // base line height
    private int glyphSpacing;         // spacing between glyphs
    private int glyphPairCount;       // number of high-byte character pairs
    int charGap;                      // extra gap added per character
    private int extraLineSpacing;     // extra spacing added to lineHeight
    private int textColor;            // current text RGB color
    private int colorMode;            // rendering mode (4 = draw glyph rectangles, 1 = fixed color)
    private int clipLeft, clipTop, clipWidth, clipHeight, clipRight, clipBottom;

    /**
     * Bit 24 asks for inversion and the low 24 bits carry RGB, so setColor(0x1FF0000) stores
     * 0xFF00FFFF. A negative argument is cut to its low 24 bits first, which also clears bit 24.
     * In colorMode 1 nothing changes.
     */
    final void setColor(int color) {
        if (color < 0) {
            color = (color & 0xFF) + ((color >> 8 & 0xFF) << 8) + ((color >> 16 & 0xFF) << 16);
        }
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        boolean inverted = (color & 0x1000000) > 0;
        if (colorMode != 1) {
            if (inverted) {
                r = 255 - r;
                g = 255 - g;
                b = 255 - b;
            }
            textColor = -16777216 + (r << 16) + (g << 8) + b;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Constructor">
    public Font(int resourceId) {
        new Random();
        textColor = 16777215;
        colorMode = -1;
        try {
            byte[] data = ResourceLoader.loadResource(resourceId);
            // The stream covers the slice named by ResourceLoader's offset and length fields after
            // loading. Any exception is dropped, which leaves tables that were not yet built as
            // null.
            readFont(new ByteArrayInputStream(data, ResourceLoader.resourceOffset, ResourceLoader.resourceLength));
        } catch (Exception ex) {
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Load font data from stream">
    private void readFont(InputStream stream) throws IOException {
        // Header layout: two skipped bytes, then a byte whose top three bits give colorMode, then
        // spacing, line height, ASCII glyph count, high glyph count and pair count, one byte each.
        stream.read(); stream.read(); // skip two header bytes
        colorMode = (stream.read() & 0xFF) >> 5;
        glyphSpacing = stream.read();
        lineHeight = stream.read();
        asciiCount = stream.read();
        highCharCount = stream.read();
        totalGlyphs = asciiCount + highCharCount;
        glyphPairCount = stream.read();
        glyphChars = new char[glyphPairCount << 1];
        // Each pair record is four bytes: a big-endian character code, then the left and right
        // glyph codes.
        byte[] pairData = new byte[glyphPairCount << 2];
        stream.read(pairData);

        glyphAdvance = new byte[totalGlyphs + glyphPairCount];
        stream.read(glyphAdvance, 0, totalGlyphs);

        glyphTops = new byte[totalGlyphs];
        stream.read(glyphTops, 0, totalGlyphs);

        glyphPixelCounts = new byte[totalGlyphs];
        glyphRects = new byte[totalGlyphs][];
        // A glyph with count n is followed by 2n rectangle bytes; a zero count leaves its
        // glyphRects entry null.
        for (int i = 0; i < totalGlyphs; i++) {
            int pixelCount = stream.read();
            glyphPixelCounts[i] = (byte) pixelCount;
            if (pixelCount > 0) {
                glyphRects[i] = new byte[pixelCount << 1];
                stream.read(glyphRects[i], 0, pixelCount << 1);
            }
        }

        int ci = 0;
        int ai = totalGlyphs;
        int src = 0;
        while (ci < (glyphPairCount << 1)) {
            char ch = (char) (((pairData[src++] & 0xFF) << 8) | (pairData[src++] & 0xFF));
            byte leftIdx = pairData[src++];
            byte rightIdx = pairData[src++];
            int w0 = glyphWidth(leftIdx);
            int w1 = glyphWidth(rightIdx);
            // glyphWidth adds glyphSpacing, so subtracting it leaves the larger advance; advances
            // 4 and 6 give a pair advance of 6, stored after the totalGlyphs real entries.
            glyphAdvance[ai++] = (byte) (Math.max(w0, w1) - glyphSpacing);
            glyphChars[ci++] = ch;
            glyphChars[ci++] = (char) (((leftIdx & 0xFF) << 8) | (rightIdx & 0xFF));
        }

        charWidths = new byte[255];
        // Codes from 128 up become negative bytes, which glyphWidth maps to asciiCount + (code -
        // 128), so codes past 128 + highCharCount read the pair advances. Entries below 32 stay 0.
        for (int i = 32; i < 128 + highCharCount + glyphPairCount; i++) {
            charWidths[i] = (byte) glyphWidth((byte) i);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Encode string to internal byte representation">
    public final byte[] encodeText(String str) {
        if (str == null) {
            return null;
        }
        int len = str.length();
        char[] chars = new char[len];
        // The header bytes stay zero. A character the font cannot show is left as 0, a control
        // code that the draw loops skip.
        byte[] result = new byte[len + 4];
        str.getChars(0, len, chars, 0);
        for (int i = 0; i < len; i++) {
            if (chars[i] >= 128) {
                // Two-byte char: high byte marker + two bytes
                chars[i] = (char) (0xC080 | ((chars[i] << 2) & 0x1F00) | (chars[i] & 0x3F));
                // The char now holds its two-byte UTF-8 form, e.g. U+00E9 becomes 0xC3A9, which is
                // the form pair codes take in the even slots of glyphChars.
                for (int p = 0; p < (glyphPairCount << 1); p += 2) {
                    if (chars[i] == glyphChars[p]) {
                        // Pair p/2 becomes unsigned code 128 + highCharCount + p/2; a non-ASCII
                        // character with no pair entry stays 0.
                        result[i + 4] = (byte) (-128 + (p >> 1) + highCharCount);
                        break;
                    }
                }
            } else if (chars[i] < 32 + asciiCount) {
                result[i + 4] = (byte) (chars[i] & 0x7F);
            }
        }
        return result;
    }
    // </editor-fold>

    private int glyphWidth(byte c) {
        if (c >= 0 && c < 32) {
            return 0;
        }
        if ((c & ~0x7F) == 0) {
            if (c - 32 >= asciiCount) {
                return 0;
            }
            return glyphAdvance[c - 32] + glyphSpacing;
        }
        // For a negative byte the XOR yields code - 128, e.g. (byte) 0x81 gives index asciiCount +
        // 1.
        return glyphAdvance[(c ^ 0xFFFFFF80) + asciiCount] + glyphSpacing;
    }

    public final int measureWidth(byte[] text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        int start = 4;
        int len = text.length;
        if (start >= len) {
            return 0;
        }
        for (int i = start; i < len; i++) {
            if (text[i] == 10 || text[i] == 13) {
                break;
            }
            int c = text[i] & 0xFF;
            width += charWidths[c] + charGap;
        }
        // charWidths entries include glyphSpacing and each step adds charGap, so the trailing pair
        // after the last glyph is removed: advances 5 and 6 with spacing 1 and gap 0 give 6 + 7 -
        // 1 = 12. Only the first line is measured.
        return width - (glyphSpacing + charGap);
    }

    public final int getLineHeight() {
        return lineHeight + extraLineSpacing;
    }

    private int measureHeight(byte[] text) {
        // The height is one line plus one per 10 or 13 byte, less the spacing under the last line:
        // two lines of height 10 with spacing 2 give 22.
        int height = lineHeight + extraLineSpacing;
        int start = 4;
        int len = text.length;
        if (start >= len) {
            return 0;
        }
        for (int i = start; i < len; i++) {
            if (text[i] == 10 || text[i] == 13) {
                height += lineHeight + extraLineSpacing;
            }
        }
        return height - extraLineSpacing;
    }

    public final int setLineSpacing(int spacing) {
        extraLineSpacing = spacing;
        return lineHeight + extraLineSpacing;
    }

    public final int drawTextWidth(Graphics g, String text, int x, int y) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        byte[] encoded = encodeText(text);
        // Align 33 is Graphics.HCENTER | Graphics.BOTTOM; only the width field of the packed
        // result is returned.
        return layoutAndDraw(g, encoded, x, y, -1, 33) >> 10 & 0x3FF;
    }

    public final int drawEncodedWidth(Graphics g, byte[] data, int x, int y, int align) {
        if (data == null) {
            return 0;
        }
        if (data.length == 0) {
            return 0;
        }
        return layoutAndDraw(g, data, x, y, -1, align) >> 10 & 0x3FF;
    }

    // Draw text wrapped to a max width, auto-inserting line breaks
    public final int drawWrapped(Graphics g, String text, int x, int y, int maxWidth, int align) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        byte[] encoded = encodeText(text);
        if (encoded != null && encoded.length > 4) {
            int lineCount = 0;
            int pos = 4;
            int lastBreak = 0;
            int lineStart = 0;
            int totalLen = encoded.length;
            int cachedWidth = ((encoded[0] & 0x7F) << 8) + (encoded[1] & 0xFF);
            // The high bit of byte 0 is masked off above. Breaks are recomputed only when this
            // width differs from maxWidth, and a buffer laid out for another non-zero width first
            // has every 13 turned back into a space.
            if (cachedWidth != maxWidth) {
                if (cachedWidth != 0) {
                    do {
                        if (encoded[pos] == 13) {
                            encoded[pos] = 32;
                        }
                    } while (++pos < totalLen);
                    pos = 4;
                }
                for (; pos < totalLen; ++pos) {
                    int lineWidth = 0;
                    // Adds widths until the line reaches maxWidth, the text ends or a hard break
                    // 10 comes up; spaces mark where a soft break may go.
                    while (lineWidth < maxWidth && pos < totalLen && encoded[pos] != 10) {
                        int c = encoded[pos] & 0xFF;
                        lineWidth += charWidths[c] + charGap;
                        if (encoded[pos] == 32) {
                            if (lineWidth >= maxWidth) {
                                // A space that fills the line is not broken at when one of !?;:@/-
                                // follows it, so the line does not break just before that
                                // punctuation.
                                if (pos + 1 < totalLen && "!?;:@/-".indexOf(encoded[pos + 1]) != -1) {
                                    ++pos;
                                } else {
                                    lastBreak = pos;
                                    break;
                                }
                            } else {
                                if (++pos < totalLen) {
                                    if ("!?;:@/-".indexOf(encoded[pos]) == -1) {
                                        // A space that still fits becomes the latest break
                                        // candidate, unless listed punctuation follows it.
                                        lastBreak = pos - 1;
                                    }
                                    continue;
                                }
                                ++pos;
                            }
                        } else {
                            ++pos;
                        }
                    }
                    // On overflow the last candidate becomes a 13 and scanning restarts there;
                    // with no candidate since lineStart, the word runs past maxWidth to the next
                    // space. With 6 per character and maxWidth 20, "ab cd" reaches 18 at the
                    // space, a candidate, then 24 at c, so that space becomes the break.
                    if (lineWidth >= maxWidth) {
                        if (lastBreak > lineStart) {
                            encoded[lastBreak] = 13;
                            pos = lastBreak;
                        } else {
                            for (; pos < totalLen && encoded[pos] != 32; ++pos) {
                            }
                            if (pos < totalLen) {
                                encoded[pos] = 13;
                                lastBreak = pos;
                            }
                        }
                    }
                    // The loop's ++pos steps over the break byte, so the next line starts right
                    // after it.
                    lineStart = pos;
                    ++lineCount;
                }
                encoded[0] = (byte) (maxWidth >> 8);
                encoded[1] = (byte) maxWidth;
                encoded[2] = (byte) lineCount;
            }
        }
        return layoutAndDraw(g, encoded, x, y, maxWidth, align);
    }

    private int layoutAndDraw(Graphics g, byte[] data, int drawX, int drawY, int wrapWidth, int align) {
        // Returns the total height in the low ten bits and the widest line shifted left by 10,
        // which callers unpack with >> 10 & 0x3FF.
        if (data == null) {
            return 0;
        }
        int left = drawX;
        int dataPos = 4;
        int totalLen = data.length;
        int posY = drawY;
        int yDelta = lineHeight + extraLineSpacing;
        int maxLineWidth = 0;
        if (dataPos >= totalLen) {
            return 0;
        }
        if (align == 0) {
            align = 20;
        }
        // Align uses Graphics anchor bits, with 0 treated as TOP | LEFT. BOTTOM or BASELINE (96)
        // lifts the text by its full height, and VCENTER (2) by half.
        if ((align & 96) != 0) {
            posY -= measureHeight(data);
        } else if ((align & 2) != 0) {
            posY -= measureHeight(data) >> 1;
        }
        int top = posY;
        updateClip(g);
        // The clip is narrowed to the current clip intersected with the wrap column, from posY
        // down by the old clip height, and it stays set on g after return.
        if (wrapWidth > 0) {
            if ((align & 8) != 0) {
                left = drawX - wrapWidth;
            } else if ((align & 1) != 0) {
                left = drawX - (wrapWidth >> 1);
            } else {
                left = drawX;
            }
            int clipH = this.clipHeight;
            int scx = left;
            int scw = left + wrapWidth;
            if (scx < this.clipLeft) {
                scx = this.clipLeft;
            }
            if (scw > this.clipRight) {
                scw = this.clipRight;
            }
            if (scw > scx) {
                int scy = posY;
                int sch = posY + clipH;
                if (scy < this.clipTop) {
                    scy = this.clipTop;
                }
                if (sch > this.clipBottom) {
                    sch = this.clipBottom;
                }
                if (sch > scy) {
                    g.setClip(scx, scy, scw - scx, sch - scy);
                }
            }
        } else {
            // This start is provisional: for HCENTER or RIGHT the measuring pass below sets left
            // before anything is drawn.
            if ((align & 8) != 0) {
                left = drawX - this.clipWidth;
            } else if ((align & 1) != 0) {
                left = drawX - (this.clipWidth >> 1);
            } else {
                left = drawX;
            }
        }

        updateClip(g);
        boolean inWord = false;
        boolean measuring = false;
        // For HCENTER or RIGHT a first pass only measures the first line to place its start, then
        // a second pass draws; left-aligned text is drawn in one pass.
        if ((align & 9) != 0) {
            inWord = true;
            measuring = true;
        }
        pass:
        while (true) {
            if (measuring) {
                while (dataPos < totalLen) {
                    int ch = data[dataPos] & 255;
                    // Spaces only advance by glyph 0's advance. Codes below 128 are ASCII glyphs,
                    // and codes from 128 up are high glyphs or, past highCharCount, pairs.
                    if (!inWord && ch >= 32) {
                        if (ch == 32) {
                            left += glyphAdvance[0] + (glyphSpacing + charGap);
                        } else if (ch < 128) {
                            int gw = drawGlyph(g, ch - 32, left, posY);
                            left += gw + (glyphSpacing + charGap);
                        } else {
                            ch -= 128;
                            if (ch < highCharCount) {
                                int gw = drawGlyph(g, ch + asciiCount, left, posY);
                                left += gw + (glyphSpacing + charGap);
                            } else {
                                int pairIdx = ch - highCharCount;
                                // Both glyph codes of a pair, left then right, are drawn at one
                                // pen position, each centred in the pair advance: pair advance 6
                                // and glyph advance 4 give offset 1. Codes below 32 draw nothing.
                                for (int b = 8; b >= 0; b -= 8) {
                                    int gIdx = glyphChars[(pairIdx << 1) + 1] >> b & 0xFF;
                                    if (gIdx >= 32) {
                                        if (gIdx < 128) {
                                            gIdx -= 32;
                                        } else {
                                            gIdx -= 128 - asciiCount;
                                        }
                                        if (gIdx < totalGlyphs) {
                                            // Offset by half the advance difference
                                            int offset = glyphAdvance[totalGlyphs + pairIdx]
                                                    - glyphAdvance[gIdx] >> 1;
                                            drawGlyph(g, gIdx, left + offset, posY);
                                        }
                                    }
                                }
                                int gw = glyphAdvance[totalGlyphs + pairIdx];
                                left += gw + (glyphSpacing + charGap);
                            }
                        }
                        ++dataPos;
                    } else if (!inWord && (ch != 10 && ch != 13)) {
                        // Other control character: skip it
                        ++dataPos;
                    } else {
                        if ((align & 4) == 0) {
                            // Center/right align: measure line width
                            int idx = dataPos;
                            // At a break byte the count starts at 0 from the next byte; in the
                            // measuring pass the current byte is counted first if it is printable.
                            int lineWidth = ch >= 32 ? (charWidths[data[idx] & 0xFF] + charGap) : 0;
                            ++idx;
                            while (idx < totalLen
                                    && data[idx] != 10
                                    && data[idx] != 13) {
                                lineWidth += charWidths[data[idx] & 0xFF] + charGap;
                                ++idx;
                            }
                            int trimmed = lineWidth - (glyphSpacing + charGap);
                            if (trimmed > maxLineWidth) {
                                maxLineWidth = trimmed;
                            }
                            if ((align & 8) != 0) {
                                left = drawX - trimmed;
                            } else if ((align & 1) != 0) {
                                left = drawX - (trimmed >> 1);
                            } else {
                                left = drawX;
                            }
                        } else {
                            // With LEFT the width comes from the pen position, so it includes the
                            // last glyph's trailing spacing.
                            int lineWidth = left - drawX;
                            if (lineWidth > maxLineWidth) {
                                maxLineWidth = lineWidth;
                            }
                            left = drawX;
                        }
                        if (inWord) {
                            // First line aligned: restart the pass to draw from the same position
                            measuring = false;
                            continue pass;
                        }
                        posY += yDelta;
                        ++dataPos;
                    }
                }
                // LEFT-aligned text measures its last line here, since no break follows it.
                if ((align & 4) != 0) {
                    int lineWidth = left - drawX;
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                }
                // posY is the top of the last line, so adding one line step gives the full height:
                // two lines of 12 give 24.
                int totalH = posY + yDelta - top;
                return totalH | (maxLineWidth << 10);
            }
            // The measuring pass did not advance dataPos, so drawing restarts at the first byte
            // with left already placed.
            measuring = true;
            inWord = false;
        }
    }

    /**
     * Draws encoded text in one pass, moving each glyph down by the next waveOffsets entry. The
     * index starts at waveStart, advances on every byte including spaces and breaks, and wraps to
     * 0 at waveLen. A null waveOffsets draws flat text.
     */
    public final void drawWaved(Graphics g, byte[] text, int x, int y, int align, int[] waveOffsets, int waveStart, int waveLen) {
        int left = x;
        int dataPos = 4;
        int totalLen = text.length;
        int posY = y;
        if (dataPos >= totalLen) {
            return;
        }
        if (align == 0) {
            align = 20;
        }
        if ((align & 96) != 0) {
            posY -= measureHeight(text);
        } else if ((align & 2) != 0) {
            posY -= measureHeight(text) >> 1;
        }
        updateClip(g);
        boolean hasAlign = (align & 9) != 0;
        if (hasAlign) {
            // Only the first line is measured here, and only without LEFT; later lines are placed
            // at each break.
            if ((align & 4) == 0) {
                int lineW = charWidths[text[dataPos] & 0xFF] + charGap;
                int idx = dataPos + 1;
                while (idx < totalLen && text[idx] != '\n' && text[idx] != '\r') {
                    lineW += charWidths[text[idx] & 0xFF] + charGap;
                    ++idx;
                }
                int trimmed = lineW - (glyphSpacing + charGap);
                if ((align & 8) != 0) {
                    left = x - trimmed;
                } else if ((align & 1) != 0) {
                    left = x - (trimmed >> 1);
                }
            }
        }
        int yOff = 0;
        int waveIdx = waveStart;
        if (dataPos < totalLen) {
            do {
                if (waveOffsets != null) {
                    yOff = waveOffsets[waveIdx++];
                    if (waveIdx >= waveLen) {
                        waveIdx = 0;
                    }
                }
                int ch = text[dataPos] & 255;
                if (ch < 32) {
                    // a line break starts the next line, aligned as the first; other control characters draw nothing
                    if (ch == 10 || ch == 13) {
                        posY += lineHeight + extraLineSpacing;
                        int lineW = 0;
                        for (int idx = dataPos + 1; idx < totalLen && text[idx] != '\n' && text[idx] != '\r'; idx++) {
                            lineW += charWidths[text[idx] & 0xFF] + charGap;
                        }
                        int trimmed = lineW - (glyphSpacing + charGap);
                        // Later lines use RIGHT only when LEFT is absent ((align & 12) == 8), and
                        // HCENTER only when neither LEFT nor RIGHT is set ((align & 13) == 1).
                        left = (align & 12) == 8 ? x - trimmed : (align & 13) == 1 ? x - (trimmed >> 1) : x;
                    }
                } else if (ch == 32) {
                    left += glyphAdvance[0] + (glyphSpacing + charGap);
                } else if (ch < 128) {
                    int gw = drawGlyph(g, ch - 32, left, posY + yOff);
                    left += gw + (glyphSpacing + charGap);
                } else {
                    ch -= 128;
                    if (ch < highCharCount) {
                        int gw = drawGlyph(g, ch + asciiCount, left, posY + yOff);
                        left += gw + (glyphSpacing + charGap);
                    } else {
                        int pairIdx = ch - highCharCount;
                        for (int b = 8; b >= 0; b -= 8) {
                            int gIdx = glyphChars[(pairIdx << 1) + 1] >> b & 0xFF;
                            if (gIdx >= 32) {
                                if (gIdx < 128) {
                                    gIdx -= 32;
                                } else {
                                    gIdx -= 128 - asciiCount;
                                }
                                if (gIdx < totalGlyphs) {
                                    int offset = glyphAdvance[totalGlyphs + pairIdx]
                                            - glyphAdvance[gIdx] >> 1;
                                    drawGlyph(g, gIdx, left + offset, posY + yOff);
                                }
                            }
                        }
                        int gw = glyphAdvance[totalGlyphs + pairIdx];
                        left += gw + (glyphSpacing + charGap);
                    }
                }
                ++dataPos;
            } while (dataPos < totalLen);
        }
    }

    /**
     * Returns the stored advance in every colour mode, so layout works even when nothing is
     * painted; only colorMode 4 paints.
     */
    private int drawGlyph(Graphics g, int glyphIndex, int x, int y) {
        int advance = glyphAdvance[glyphIndex];
        if (colorMode == 4 && glyphPixelCounts[glyphIndex] > 0) {
            int dy = y + glyphTops[glyphIndex];
            byte[] rect = glyphRects[glyphIndex];
            g.setColor(textColor);
            for (int p = 0; p < (glyphPixelCounts[glyphIndex] << 1); p += 2) {
                // Each rectangle is two bytes: x and y offsets in the nibbles of the first, width
                // - 1 and height - 1 in the nibbles of the second. For example, 0x21, 0x30 fills 4
                // by 1 pixels at (x + 2, dy + 1).
                int x1 = (rect[p] & 240) >> 4;
                int y1 = rect[p] & 15;
                int x2 = (rect[p + 1] & 240) >> 4;
                int y2 = rect[p + 1] & 15;
                g.fillRect(x + x1, dy + y1, x2 + 1, y2 + 1);
            }
        }
        return advance;
    }

    /**
     * layoutAndDraw and drawWaved call this before reading the clip fields.
     */
    private void updateClip(Graphics g) {
        clipLeft = g.getClipX();
        clipTop = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        clipRight = clipLeft + clipWidth;
        clipBottom = clipTop + clipHeight;
    }
}
