package CommonLibrary.Collections;

/**
 * FilteredIterator skips the elements for which accepts returns true.
 */
public interface ElementFilter<T> {
    boolean accepts(T element);
}
