/*
 * Visits each element of a BoundedList once, from the current position, wrapping to 0 past the
 * end. iterator marks every flag unread, next clears the flag at position and advances, and
 * hasNext stops at the first slot already read. start must come first, and the flag array only
 * grows.
 */
package CommonLibrary.Collections;

import java.util.Arrays;
import java.util.Iterator;

public class RoundRobinIterator<T> implements Iterable<T>, Iterator<T> {
    BoundedList<T> source;
    private int position;
    boolean[] unread = new boolean[2];

    public void start(BoundedList<T> source) {
        this.source = source;
        position = 0;
        if (source.getSize() > unread.length)
            unread = new boolean[source.getSize()];
    }

    @Override
    public boolean hasNext() {
        return unread[position];
    }

    @Override
    public T next() {
        T result = source.get(position);
        unread[position] = false;
        position = advance(position);
        return result;
    }

    @Override
    public java.util.Iterator<T> iterator() {
        Arrays.fill(unread, true);
        return this;
    }

    private int advance(int i) {
        i++;
        if (i >= source.getSize())
            i = 0;
        return i;
    }
}
