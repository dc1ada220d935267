/*
 * Adapts an ArrayList to the libbox iterator interfaces for both network interfaces and strings,
 * walking the list once with a single cursor. The caller picks the element type by calling next or
 * next_2; each call casts the current item and advances position, while len always reports the
 * full list size, however far the cursor has moved.
 */
package app.support;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.util.ArrayList;

public final class ArrayIterator implements NetworkInterfaceIterator, StringIterator {

    private final ArrayList items;
    private int position;
    private final int mode;

    public ArrayIterator(ArrayList items, int mode) {
        this.mode = mode;
        this.items = items;
    }

    @Override public final boolean hasNext() {
        switch (mode) {
            case 0:
            default:
                return position < items.size();
        }
    }

    @Override public int len() {
        return items.size();
    }

    /**
     * The cast is unchecked, so calling this on a list of NetworkInterface items throws
     * ClassCastException, and calling it past the end throws IndexOutOfBoundsException.
     */
    @Override public String next_2() {
        return (String) items.get(position++);
    }

    @Override public NetworkInterface next() {
        return (NetworkInterface) items.get(position++);
    }
}
