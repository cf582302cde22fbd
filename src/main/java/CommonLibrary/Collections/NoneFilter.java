package CommonLibrary.Collections;

/**
 * Excludes nothing, so no element is skipped; this is BoundedList's default filter.
 */
class NoneFilter<F> implements ElementFilter<F> {
    @Override
    public boolean excludes(F element) {
        return false;
    }
}
