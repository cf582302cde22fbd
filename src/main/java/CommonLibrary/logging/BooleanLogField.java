/*
 * A log field that stores the boolean as the text "true" or "false".
 */
package CommonLibrary.logging;

final class BooleanLogField extends StringLogField {
    BooleanLogField(String key, boolean value) {
        super(key, Boolean.toString(value));
    }
}
