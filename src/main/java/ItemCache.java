import java.util.Vector;

// A list of menu lines, board cells, level messages and pairs; ints are kept as Integer (CLDC has no autoboxing)
public final class ItemCache {
    Vector items;

    ItemCache() {
        items = new Vector();
    }

    ItemCache(int capacity) {
        items = new Vector(capacity);
    }

    void add(Object item) {
        items.addElement(item);
    }

    void add(int value) {
        items.addElement(new Integer(value));
    }

    int[] get(int index) {
        return (int[]) items.elementAt(index);
    }

    byte[] getBytes(int index) {
        return (byte[]) items.elementAt(index);
    }

    int getInt(int index) {
        return ((Integer) items.elementAt(index)).intValue();
    }

    void removeFirst() {
        items.removeElementAt(0);
    }
}
