/*
 * A key and a string value that Logger appends as key=value; each of overload picks an
 * implementation by the value's type.
 */
package CommonLibrary.logging;

public interface LogField {
    String getKey();
    String getValue();

    static LogField of(String key, String value) {
        return new StringLogField(key, value);
    }

    static LogField of(String key, long value) {
        return new LongLogField(key, value);
    }

    static LogField of(String key, boolean value) {
        return new BooleanLogField(key, value);
    }
}
