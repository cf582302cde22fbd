/*
 * Keeps up to a fixed number of elements in an array filled from index 0, with size marking the
 * end. Elements are appended at the end and removed only by truncate, which clears the slots past
 * the kept prefix. Iteration goes through a single FilteredIterator owned by the list, which reads
 * size and filter directly and skips the elements the filter excludes.
 */
package CommonLibrary.Collections;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

//TODO further optimize by providing functions to get data around the cursor, and get cursor
public class BoundedList<T> implements Iterable<T> {
    private final Object[] elements;
    int size;
    ElementFilter<T> filter;
    private final FilteredIterator cursor;

    public BoundedList(int capacity) {
        filter = new NoneFilter<T>();
        cursor = new FilteredIterator(this);
        elements = new Initializer[capacity];
    }

    public int getSize() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Scans from slot 0 and stops at the first empty slot, which counts as a match only when o is
     * null.
     */
    public boolean contains(Object o) {
        for (Object current : elements) {
            if (current == null)
                return o == null;
            if (current.equals(o))
                return true;
        }
        return false;
    }

    @Override
    public Iterator<T> iterator() {
        // Every call resets and returns the same cursor, so two iterations over one list at the
        // same time share one position.
        cursor.reset();
        return cursor;
    }

    public void clear() {
        truncate(false);
    }

    public void setFilter(ElementFilter<T> filter) {
        this.filter = filter;
    }

    public void truncate(boolean keepFirst) {
        int from = (keepFirst ? 1 : 0);
        for (int i = from; i < size; i++) {
            elements[i] = null;
        }
        size = from;
    }

    public void add(T object) {
        elements[size] = object;
        size++;
    }

    public T first() {
        return get(0);
    }

    public T last() {
        return get(size - 1);
    }

    public T get(int position) {
        return (T) elements[position];
    }

    public T set(int position, T value) {
        elements[position] = value;
        return value;
    }

    public int indexOf(T element) {
        for (int i = 0; i < size; i++) {
            if (elements[i] == element)
                return i;
        }
        return -1;
    }

    public void sort(Comparator<? super T> comparator) {
        Arrays.sort((T[]) elements, 0, size, comparator);
    }
}
