/*
 * Immutable two-value holder whose equality and hash cover both components.
 */
package CommonLibrary;

import java.util.Objects;

public class Pair<T1, T2> {

    public final T1 first;
    public final T2 second;

    public Pair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        // Any Pair matches whatever its type arguments are, and a null component equals only a
        // null component.
        if (other instanceof Pair<?, ?> that) {
            return Objects.equals(first, that.first)
                    && Objects.equals(second, that.second);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

}
