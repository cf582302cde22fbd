package CommonLibrary.Collections;

/**
 * FilteredIterator skips the elements for which excludes returns true.
 */
public interface ElementFilter<T> {
    boolean excludes(T element);
}
