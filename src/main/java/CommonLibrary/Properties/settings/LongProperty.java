/*
 * Holds a long setting with optional inclusive bounds, switched on only by the five-argument
 * constructor. setValue checks the bounds, keeps the replaced value for restorePrevious and
 * notifies; loadValue parses and checks but neither records a previous value nor notifies.
 */
package CommonLibrary.Properties.settings;

import CommonLibrary.Properties.PropertyStore;
import CommonLibrary.Properties.PropertyField;

public class LongProperty extends PropertyField {

    long value;
    long previousValue;
    long min;
    long max;
    private boolean rangeEnabled;

    @SuppressWarnings("SameParameterValue")
    public LongProperty(PropertyStore store, String name) {
        super(store, name, true);
    }

    @SuppressWarnings("SameParameterValue")
    public LongProperty(PropertyStore store, String name, long value) {
        super(store, name, false);
        this.value = value;
    }

    public LongProperty(PropertyStore store, String name, long value, long min, long max) {
        super(store, name, false);
        this.value = value;
        this.min = min;
        this.max = max;
        // The bounds take effect only here; the other constructors leave min and max at 0 and the
        // check off.
        rangeEnabled = true;
    }

    public long getValue() { return this.value; }

    public void restorePrevious() {
        // Goes through setValue, so the bounds are checked again and current and previous swap;
        // two calls in a row return to the starting value.
        setValue(previousValue);
    }


    public void setValue(long value) {
        if (hasRange()) {
            if (isOutOfRange(value))
                throw new IllegalArgumentException();
        }
        previousValue = this.value;
        this.value = value;
        notifyChanged();
    }

    private boolean isOutOfRange(long value) {
        // Bounds are inclusive: with min 1 and max 10, 10 passes and 11 throws
        // IllegalArgumentException.
        return value < min || value > max;
    }

    private boolean hasRange() {
        return rangeEnabled;
    }


    @Override
    public void loadValue(String line) {
        long value = Long.parseLong(line);
        if (hasRange()) {
            if (isOutOfRange(value))
                throw new IllegalArgumentException();
        }
        this.value = value;
    }

    @Override
    public String describe() {
        return "" + this.value;
    }

    public long getPreviousValue() {
        return previousValue;
    }


    public boolean isInRange() {
        // Ignores rangeEnabled, so without a range both bounds are 0 and only a value of 0 is in
        // range.
        return !isOutOfRange(this.value);
    }
}
