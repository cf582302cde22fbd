/*
 * Declares a single count method returning an int.
 */
package CommonLibrary.Collections;

public interface Countable {
    int count();
}
