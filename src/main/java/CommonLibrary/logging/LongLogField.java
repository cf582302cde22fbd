/*
 * A log field that stores the long as its decimal text, so -5 becomes "-5".
 */
package CommonLibrary.logging;

final class LongLogField extends StringLogField {
    LongLogField(String key, long value) {
        super(key, Long.toString(value));
    }
}
