/*
 * Walks a BoundedList from index 0 up to its current size, skipping the elements the list's filter
 * excludes. hasNext moves index forward to the next kept element, so next must follow hasNext for
 * excluded elements to be skipped. remove is not supported.
 */
package CommonLibrary.Collections;

import CommonLibrary.Exceptions.NotAllowedException;

class FilteredIterator implements java.util.Iterator {
    int index;
    final BoundedList owner;

    FilteredIterator(BoundedList owner) {
        this.owner = owner;
    }

    @Override
    public boolean hasNext() {
        // Steps past the elements the filter excludes and stops on the first one it keeps.
        while (index < owner.size) {
            Object obj = owner.get(index);
            if (!owner.filter.excludes(obj))
                break;
            index++;
        }
        return index < owner.size;
    }

    @Override
    public Object next() {
        return owner.get(index++);
    }

    public void reset() {
        index = 0;
    }

    @Override
    public void remove() {
        throw new NotAllowedException();
    }
}
