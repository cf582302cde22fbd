/*
 * Holds an int setting guarded by an IntMatcher chosen at construction: AcceptAll, an IntRange
 * built from min and max, or a caller-supplied filter. setValue validates, remembers the old value
 * for restorePrevious and notifies; loadValue validates but neither records a previous value nor
 * notifies.
 */
package CommonLibrary.Properties.settings;

import CommonLibrary.Properties.PropertyStore;
import CommonLibrary.Properties.PropertyField;
import CommonLibrary.Properties.intfilters.IntMatcher;
import CommonLibrary.Properties.intfilters.IntRange;
import CommonLibrary.Properties.intfilters.always.AcceptAll;

public class IntProperty extends PropertyField {

    int value;
    /**
     * Starts at 0 and changes only in setValue.
     */
    int previousValue;

    final IntMatcher validator;

    public IntProperty(PropertyStore store, String name) {
        super(store, name, true);
        this.validator = new AcceptAll();
    }

    public IntProperty(PropertyStore store, String name, int value) {
        super(store, name, false);
        this.value = value;
        this.validator = new AcceptAll();
    }

    public IntProperty(PropertyStore store, String name, int value, int min, int max) {
        super(store, name, false);
        this.value = value;
        this.validator = new IntRange(min, max);
    }

    public IntProperty(PropertyStore store, String name, int value, IntMatcher filter) {
        super(store, name, false);
        this.value = value;
        this.validator = filter;
    }

    public int getValue() { return this.value; }

    public void restorePrevious() {
        // Goes through setValue, so the restored value is validated again and the current one
        // becomes previous: after setting 5 over 3, this sets 3 and a second call returns to 5.
        setValue(previousValue);
    }

    public void setValue(int value) {
        if (!validator.test(value))
            throw new IllegalArgumentException();

        this.previousValue = this.value;
        this.value = value;
        notifyChanged();
    }

    @Override
    public void loadValue(String source) {
        int input = Integer.parseInt(source);
        if (!validator.test(input))
            throw new IllegalArgumentException();

        this.value = input;
    }

    @Override
    public String describe() {
        return "" + this.value;
    }

    public int getPreviousValue() {
        return previousValue;
    }

    /**
     * Constructor values are never tested against the validator, so this can be false right after
     * construction.
     */
    public boolean isValueAccepted() { return validator.test(this.value); }
}
