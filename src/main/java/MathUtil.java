/*
 * Provides static helpers for random numbers, fixed-point sine, eased interpolation and vertical
 * gradients, plus two ItemCache instances. sine and oscillate work on a 4096-step period with
 * results scaled by 1024. Both are built on the interpolated quarter-wave table, which
 * interpolate's easing modes also read. drawGradient reads screenWidth and screenHeight, so these
 * must be set before it is called.
 */
import javax.microedition.lcdui.Graphics;

public final class MathUtil {

    // Linear congruential RNG seed (64-bit)
    private static long randomSeed = System.currentTimeMillis();

    // 5-bit resolution quarter-wave sine table (33 entries covering 0–1024)
    private static int[] sineTable = new int[]{
        0, 50, 100, 150, 200, 249, 297, 345, 392, 438, 483, 526, 569, 610, 650, 688,
        724, 759, 792, 822, 851, 878, 903, 926, 946, 964, 980, 993, 1004, 1013, 1019, 1023, 1024
    };

    /**
     * Both caches stay null until initCaches runs; clearCaches checks for that.
     */
    private static ItemCache pageCache;
    private static ItemCache tempCache;

    static int screenHeight;
    static int screenWidth;

    static void initCaches() {
        pageCache = new ItemCache(50);
        tempCache = new ItemCache(50);
    }

    static void clearCaches() {
        if (tempCache != null) {
            tempCache.items.removeAllElements();
        }
        if (pageCache != null) {
            pageCache.items.removeAllElements();
        }
    }

    // LCG: seed = seed * 279470273 mod (2^32 - 5)
    static int nextRandom() {
        // The cast keeps only the seed's low 32 bits, so the result may be negative.
        randomSeed = randomSeed * 279470273L % 4294967291L;
        return (int) randomSeed;
    }

    static int randomInt(int max) {
        if (max == 0) {
            return 0;
        }
        // The mask keeps 27 low bits, so the value is non-negative and the result lies in 0..max-1
        // for a positive max.
        return (nextRandom() & 0x7FFFFFF) % max;
    }

    static int randomRange(int min, int max) {
        // Both bounds are inclusive: randomRange(3, 5) adds 3 to randomInt(3), which gives 0–2.
        return randomInt(max - min + 1) + min;
    }

    static int randomSigned(int max) {
        return randomRange(-max, max);
    }

    // Produces a sine oscillation value
    // Returns sine * amplitude >> 10, handling phases beyond quarter-wave
    static int oscillate(int time, int period, int amplitude) {
        int t = (time << 12) / period; // normalize to 0–4096 range
        int sign = 1;
        // The second half is shifted back and negated, and a t past 1024 is mirrored; a quarter
        // period gives t = 1024 and the full amplitude.
        if (t > 2048) {
            t -= 2048;
            sign = -1;
        }
        if (t > 1024) {
            t = 2048 - t;
        }
        return sign * (sine(t) * amplitude >> 10);
    }

    static int interpolate(int start, int end, int current, int total, int flags) {
        if (current < 0) {
            current = 0;
        }
        if (current > total) {
            current = total;
        }
        int range = end - start;
        int factor = (current << 10) / total; // progress 0–1024

        // Flag 0x10: reverse direction
        if ((flags & 0x10) > 0) {
            factor = 1024 - factor;
        }
        if (current <= 0) {
            return (flags & 0x10) > 0 ? end : start;
        }
        if (current >= total) {
            return (flags & 0x10) > 0 ? start : end;
        }
        // The low four bits pick the curve: 2 eases in, 3 eases out, 4 eases both ways around 512,
        // 5 and 6 add a fading wobble, and other values stay linear. Factor 512 with range 100
        // gives 29 in mode 2 and 70 in mode 3.
        switch (flags & 0xF) {
            case 2:
                factor = 1024 - sineLookup(1024 - factor);
                break;
            case 3:
                factor = sineLookup(factor);
                break;
            case 4:
                if (factor >= 512) {
                    factor = 512 + (sineLookup(factor - 512 << 1) >> 1);
                } else {
                    factor = 512 - (sineLookup(512 - factor << 1) >> 1);
                }
                break;
            // factor * 14 spans 3.5 sine periods, and the wobble, at most about a fifth of 1024,
            // shrinks to 0 as factor reaches 1024.
            case 5:
                // Damped oscillation curve
                factor += sine(factor * 14) / 5 * (1024 - factor) >> 10;
                break;
            case 6:
                // Damped oscillation curve, absolute value
                factor += Math.abs(sine(factor * 14) / 5 * (1024 - factor) >> 10);
                break;
        }
        return start + (range * factor >> 10);
    }

    // Draw a vertical gradient band
    static void drawGradient(Graphics g, int y, int height, int colorTop, int colorBottom) {
        if (colorTop == colorBottom) {
            g.setColor(colorTop);
            g.fillRect(0, y, MathUtil.screenWidth, height);
        } else {
            int r1 = colorTop >> 16 & 0xFF;
            int g1 = colorTop >> 8 & 0xFF;
            int b1 = colorTop & 0xFF;
            int r2 = colorBottom >> 16 & 0xFF;
            int g2 = colorBottom >> 8 & 0xFF;
            int b2 = colorBottom & 0xFF;

            g.setClip(0, y, MathUtil.screenWidth, height);
            // Bands are 3 pixels tall; bands starting above 0 are skipped, and the loop stops once
            // a band passes screenHeight.
            for (int offset = 0; offset < height; offset += 3) {
                if (offset + y >= 0) {
                    g.setColor(interpolate(r1, r2, offset, height, 1) * 255 >> 8,
                            interpolate(g1, g2, offset, height, 1) * 255 >> 8,
                            interpolate(b1, b2, offset, height, 1) * 255 >> 8);
                    g.fillRect(0, offset + y, MathUtil.screenWidth, 3);
                }
                if (offset + y + 3 > MathUtil.screenHeight) {
                    break;
                }
            }
            // The clip is reset to the full screen afterwards.
            g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        }
    }

    // Full sine in fixed-point: 12-bit precision (4096 = one full period)
    // Returns value in range [-1024, 1024]
    static int sine(int x) {
        while (x < 0) {
            x += 4096;
        }
        while (x >= 4096) {
            x -= 4096;
        }
        // The four quadrants rise, mirror, negate and negate-mirror; sine(3000) is
        // -sineLookup(952) = -1017.
        if (x < 1024) {
            return sineLookup(x);
        }
        if (x < 2048) {
            return sineLookup(2048 - x);
        }
        if (x < 3072) {
            return -sineLookup(x - 2048);
        }
        return -sineLookup(4096 - x);
    }

    // Linear interpolation into quarter-wave table; x in 0–1024
    private static int sineLookup(int x) {
        int index = x >> 5; // table index
        int frac = x & 31;  // fractional part (0–31)
        int val = sineTable[index];
        // At x = 1024 the index is 32 with no fraction, so this check keeps index + 1 from reading
        // past the table.
        if (frac > 0) {
            val += (sineTable[index + 1] - val) * frac >> 5;
        }
        return val;
    }
}
