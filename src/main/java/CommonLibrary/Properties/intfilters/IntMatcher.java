/*
 * A predicate on a primitive int value, implemented by the range and accept-all matchers.
 */
package CommonLibrary.Properties.intfilters;

public interface IntMatcher {
    boolean test(int i);
}
