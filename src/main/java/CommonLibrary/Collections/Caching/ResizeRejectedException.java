/*
 * Checked signal that a shrink found no free page for a buffer in use.
 */
package CommonLibrary.Collections.Caching;

public class ResizeRejectedException extends Exception {
}
