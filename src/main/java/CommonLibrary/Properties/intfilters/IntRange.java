/*
 * Matches an int between min and max with both ends included; if min exceeds max, nothing matches.
 */
package CommonLibrary.Properties.intfilters;

public class IntRange implements IntMatcher {
    final int min, max;

    public IntRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean test(int v) {
        return v >= min && v <= max;
    }
}
