/*
 * Static helpers for building growable lists and searching string arrays; the private constructor
 * throws, so the class is never instantiated.
 */
package CommonLibrary.Functions;

import CommonLibrary.Exceptions.CommonException;

import java.util.ArrayList;
import java.util.Arrays;

public class ArrayUtils2 {

    private ArrayUtils2() {
        throw new CommonException("shouldn't call this");
    }

    @SafeVarargs
    public static <E> ArrayList<E> asArrayList(E... elements) {
        // Arrays.asList is a fixed-size view, so copying it into a new ArrayList gives a list that
        // can grow and that the caller owns.
        return new ArrayList<>(Arrays.asList(elements));
    }

    /**
     * True when the array holds value; a null value is false. The array is left as it is.
     */
    public static boolean contains(String value, String[] array) {
        if (value == null)
            return false;
        // Null elements are passed over because equals is called on value, not on the element; a
        // null array throws.
        for (String s : array)
            if (value.equals(s))
                return true;
        return false;
    }
}
