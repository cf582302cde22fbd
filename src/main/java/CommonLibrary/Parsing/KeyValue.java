/*
 * An immutable pair returned by the key/value parser; both fields are public and final and are set
 * once in the constructor.
 */
package CommonLibrary.Parsing;

/**
 * A key and its value as read from a "key = value" text by {@link TokenString#parseKeyValue()}.
 */
public class KeyValue {

    public final String key;
    public final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
