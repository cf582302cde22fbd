/*
 * Holds a text setting with an optional list of allowed values and a default fixed at
 * construction. Every change goes through loadValue, which checks the allowed list and shifts the
 * old text into previousValue; updateValue adds notifyChanged. usingDefault records whether the
 * text still comes from construction or resetToDefault, and format uses it to pick
 * PluralRule.DEFAULT instead of getPluralRule. equals and hashCode compare only the text, ignoring
 * name and store.
 */
package CommonLibrary.Properties.settings;

import CommonLibrary.Functions.ArrayUtils2;
import CommonLibrary.Functions.TextUtil;
import CommonLibrary.Properties.PropertyStore;
import CommonLibrary.Properties.PropertyField;
import localization.format.MessageFormatter;
import localization.format.PluralRule;

import java.util.Objects;

public class StringProperty extends PropertyField {

    /**
     * Stays null with the two-argument constructor until something is loaded.
     */
    String value = null;
    String previousValue = null;
    String[] allowedValues = null;

    private final String defaultValue;
	/**
	 * Set by the value-taking constructors and resetToDefault, cleared by every loadValue.
	 */
	private boolean usingDefault;

	public static StringProperty fromValue(String value) {
		return new StringProperty(value);
	}

	/**
	 * Used by fromValue to build a property with no store or name.
	 */
	protected StringProperty(String value) {
		super(false);

		this.value = value;
		this.defaultValue = value;

		this.usingDefault = true;
	}

	public StringProperty(PropertyStore store, String name) {
		// No default text here, so usingDefault stays false and resetToDefault returns the value
		// to null.
		super(store, name, true);
		this.defaultValue = null;
	}

	public StringProperty(PropertyStore store, String name, String value) {
		super(store, name, false);

		this.value = value;
		this.defaultValue = value;

		this.usingDefault = true;
	}

	public StringProperty(PropertyStore store, String name, String value, String... allowedValues) {
		super(store, name, false);
		this.value = value;
		this.defaultValue = value;
		// allowedValues is not applied to value here, so a default outside the list is kept and
		// isValueValid then reports false.
		this.allowedValues = allowedValues;

		this.usingDefault = true;
	}

	/**
	 * Returns the default value given at construction, or null if none was given.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Reset to the default value given at construction.
	 */
	public void resetToDefault() {
		// Skipped when the text already equals the default, so no notification fires and
		// previousValue is kept; otherwise the default must pass the allowed-values check like any
		// other input.
		if (!Objects.equals(value, defaultValue))
			updateValue(defaultValue);

		// Needed after updateValue, because loadValue clears the flag.
		this.usingDefault = true;
	}

	public StringProperty clearDefault() {
		valid = false;
		return this;
	}

    /**
     * Formats the value using the given parameters.
     *
     * @param objectValues values used for the formatter
     * @return the formatted String, or null if there is no value
     */
    public String format(Object... objectValues) {
        if (this.value == null)
            return null;

        // After updateValue("x") this uses getPluralRule(); after resetToDefault it uses DEFAULT
        // again.
        PluralRule pluralRule = usingDefault ? PluralRule.DEFAULT : getPluralRule();
        return MessageFormatter.format(this.value, pluralRule, objectValues);
    }

	public String getValue() {
    	return this.value;
    }

    public void updateValue(String value) {
        loadValue(value);
        notifyChanged();
    }

	@Override
	public void loadValue(String source) {
		if (allowedValues != null) {
			if (!ArrayUtils2.contains(source, allowedValues)) {
				var join = TextUtil.joinObjects(allowedValues);
				var msg = "Illegal value: " + source + " legal values: " + join;
				throw new IllegalArgumentException(msg);
			}
		}

		// restorePrevious relies on this shift: with "a" loaded and then "b", previousValue is
		// "a".
		this.previousValue = value;
		this.value = source;
		usingDefault = false;
	}

	@Override
	public String describe() {
		return this.value;
	}


	public void restorePrevious() {
		// Goes through loadValue, so current and previous swap and a second call returns to where
		// it started; a null previousValue sets the value to null unless the allowed list rejects
		// it.
		updateValue(previousValue);
	}

	/**
	 * candidate must not be null. A null value or previousValue simply fails to match.
	 */
	public boolean isCurrentOrPrevious(String candidate) {
        return candidate.equals(value) || candidate.equals(previousValue);
    }

	@SuppressWarnings("RedundantIfStatement")
    public boolean isValueValid() {
		if (allowedValues != null) {
			if (!ArrayUtils2.contains(value, allowedValues))
				return false;
		}

		// With an allowed list, the value must be listed and also non-null.
		return value != null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o instanceof StringProperty) {
			var other = (StringProperty) o;
			// Two properties with different names but the same text are equal, as are two with
			// null text; hashCode hashes the same single field, so the two stay consistent.
			return Objects.equals(this.value, other.value);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(value);
	}

	public boolean isBlank() {
		// Whitespace-only text such as " " does not count as blank.
		return value == null || value.isEmpty();
	}
}
