package CommonLibrary.Collections;

/**
 * Accepts nothing, so no element is skipped; this is BoundedList's default filter.
 */
class NoneFilter<F> implements ElementFilter<F> {
    @Override
    public boolean accepts(F element) {
        return false;
    }
}
