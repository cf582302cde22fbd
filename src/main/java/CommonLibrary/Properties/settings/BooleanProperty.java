/*
 * Holds an on/off setting that changes through setValue or toggle, both of which call
 * notifyChanged, while loadValue parses stored text without notifying. describe writes "true" or
 * "false", the same two strings loadValue accepts, so a saved value reads back unchanged.
 */
package CommonLibrary.Properties.settings;

import CommonLibrary.Properties.PropertyStore;
import CommonLibrary.Properties.PropertyField;

public class BooleanProperty extends PropertyField {

    /**
     * Starts false when the two-argument constructor is used.
     */
    boolean value;

    @SuppressWarnings("SameParameterValue")
    public BooleanProperty(PropertyStore store, String name) {
        super(store, name, false);
    }

    @SuppressWarnings("SameParameterValue")
    public BooleanProperty(PropertyStore store, String name, boolean value) {
        super(store, name, false);
        this.value = value;
    }

    public boolean getValue() { return this.value; }

    public BooleanProperty clearDefault() {
        // Clears the inherited valid flag and returns this so the call can be chained onto
        // construction.
        valid = false;
        return this;
    }


    public void setValue(boolean value) {
        this.value = value;
        notifyChanged();
    }

    public void toggle() {
        value = !value;
        notifyChanged();
    }

    @Override
    public void loadValue(String value) {
        // Matching is exact and case-sensitive: "TRUE" or " true" throws IllegalArgumentException,
        // and a null source fails on the equals call.
        if (value.equals("true"))
            this.value = true;
        else if (value.equals("false"))
            this.value = false;
        else
            throw new IllegalArgumentException("unable to load [" + value + "] only true or false allowed");
    }

    @Override
    public String describe() {
        if (value)
            return "true";
        return "false";
    }

    @SuppressWarnings("SameReturnValue")
    public boolean isValueValid() {
        return true;
    }
}
