// Reader of the sprite archive (/res.dat): the header, the entry table and random access to the bytes
public final class DataFile {
    static int entryCount;
    static int paletteCount;
    static int[] entryOffsets;
    static byte[] paletteIndices;
    static int length;
    static int position;
    private static byte[] data;

    static void open(String name) {
        try {
            data = ResourceLoader.readAll(ResourceLoader.openStream(name));
        } catch (Exception e) {
            data = new byte[6];
        }
        length = data.length;
        position = 0;
        entryCount = readShort();
        paletteCount = readShort();
        readShort();
        entryOffsets = new int[entryCount];
        paletteIndices = new byte[entryCount];
        for (int i = 0; i < entryCount; i++) {
            entryOffsets[i] = readByte() | readByte() << 8 | readByte() << 16;
            paletteIndices[i] = (byte) readByte();
        }
    }

    static void seek(int offset) {
        position = offset;
    }

    // Fills what it can; returns the count read
    static int read(byte[] buffer) {
        int count = Math.min(buffer.length, length - position);
        if (count <= 0) return 0;
        System.arraycopy(data, position, buffer, 0, count);
        position += count;
        return count;
    }

    static int readByte() {
        return position < length ? data[position++] & 0xff : 0;
    }

    static int readShort() {
        return readByte() | readByte() << 8;
    }

    static void readBytes(short[] values) {
        for (int i = 0; i < values.length; i++) values[i] = (short) readByte();
    }

    static short unsigned(byte value) {
        return (short) (value & 0xff);
    }

    static byte toByte(int value) {
        return (byte) value;
    }

    // -2 when the archive has no bytes for this sprite
    static int select(int id) {
        if (id < 0 || id >= entryCount) return -2;
        int end = id + 1 < entryCount ? entryOffsets[id + 1] : length;
        if (end <= entryOffsets[id]) return -2;
        position = entryOffsets[id];
        return id;
    }

    // Sprite calls this between large allocations; the host's collector runs by itself, and a forced
    // collection each time costs tens of milliseconds per sprite frame here
    static void gc() {
    }

    static void close() {
        position = 0;
    }
}
