/*
 * An IntMatcher whose test returns true for every int value.
 */
package CommonLibrary.Properties.intfilters.always;

import CommonLibrary.Properties.intfilters.IntMatcher;

public class AcceptAll implements IntMatcher {
    @Override
    public boolean test(int i) {
        return true;
    }
}
