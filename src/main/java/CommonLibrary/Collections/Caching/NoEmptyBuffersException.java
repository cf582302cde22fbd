/*
 * Unchecked error thrown when no free page is left to hand out.
 */
package CommonLibrary.Collections.Caching;

public class NoEmptyBuffersException extends RuntimeException {
    private static final long serialVersionUID = 1L;

}
