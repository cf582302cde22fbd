/*
 * An ArrayList that refuses duplicates, judged by equals at insertion. add returns false or does
 * nothing when the element is already present, and each check scans the whole list. addAll adds
 * every new element and returns true only when none was a duplicate.
 */
package CommonLibrary.Collections;

import CommonLibrary.Exceptions.NotImplementedYetException;

import java.util.Collection;

public class UniqueList<T> extends java.util.ArrayList<T> {
    public UniqueList(int initialCapacity) {
        super(initialCapacity);
    }

    public UniqueList() {
        super();
    }

    @Override
    public boolean add(T t) {
        if (contains(t))
            return false;
        else
            return super.add(t);
    }

    @Override
    public void add(int index, T element) {
        if (contains(element))
            return;
        else
            super.add(index, element);
    }

    public void addAllArray(T[] tArray) {
        for (T t : tArray)
            this.add(t);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        // Starts as true, so an empty collection returns true.
        boolean result = true;
        for (T t : collection) {
            if (!add(t)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        throw new NotImplementedYetException();
    }

}
