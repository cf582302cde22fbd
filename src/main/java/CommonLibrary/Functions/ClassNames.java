/*
 * Reduces a class, an object's class or a dotted name to the piece after the last dot, so
 * java.util.List gives List.
 */
package CommonLibrary.Functions;

import CommonLibrary.Parsing.StringSplitter;

public class ClassNames {

    public static String simpleName(Class<?> cls) {
        return simpleName(cls.getName());
    }

    public static String simpleName(Object obj) {
        return simpleName(obj.getClass().getName());
    }

    public static String simpleName(String fullyQualified) {
        return StringSplitter.splitCharTrimmed(fullyQualified, '.').getLast();
    }
}
