/*
 * Keeps the key and text value given at construction and returns them unchanged. Its subclasses
 * convert other value types to text before calling this constructor.
 */
package CommonLibrary.logging;

/**
 * A log field whose value is kept as text.
 */
class StringLogField implements LogField {
    private final String key;
    private final String value;

    StringLogField(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }
}
