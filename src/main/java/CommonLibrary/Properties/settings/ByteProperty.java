/*
 * Holds a byte setting with optional bounds; setValue and loadValue run the same range check, but
 * only setValue notifies listeners.
 */
package CommonLibrary.Properties.settings;

import CommonLibrary.Properties.PropertyStore;
import CommonLibrary.Properties.PropertyField;

public class ByteProperty extends PropertyField {

    byte value;
    short min;
    short max;

    public ByteProperty(PropertyStore store, String name) {
        super(store, name, true);
    }

    public ByteProperty(PropertyStore store, String name, byte value) {
        super(store, name, false);
        this.value = value;
    }

    public byte getValue() { return this.value; }

    public void setValue(byte value) {
        if (hasRange()) {
            if (isOutOfRange(value))
                throw new IllegalArgumentException();
        }
        this.value = value;
        notifyChanged();
    }

    @Override
    public void loadValue(String source) {
        // Byte.parseByte throws NumberFormatException for text outside -128..127, such as "200",
        // before any range check runs.
        byte parsed = Byte.parseByte(source);
        if (hasRange()) {
            if (isOutOfRange(parsed))
                throw new IllegalArgumentException();
        }
        this.value = parsed;
    }

    @Override
    public String describe() {
        return "" + this.value;
    }

    private boolean isOutOfRange(short value) {
        return value < min || value > max;
    }

    private boolean hasRange() {
        // A range counts only when both bounds are non-zero, so bounds of 0 and 50 leave values
        // unchecked.
        return (min != 0) && (max != 0);
    }

    public boolean isInRange() {
        // Compares against min and max directly without hasRange, so with both bounds at 0 only a
        // value of 0 counts as in range.
        return !isOutOfRange(value);
    }
}
