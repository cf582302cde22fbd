package CommonLibrary.Properties;

import localization.format.PluralRule;

import java.util.ArrayList;

/**
 * Represents a bound property field whose value is loaded from a properties file.
 */
public abstract class PropertyField {
	/** Listeners notified when this field's value changes. */
	final ArrayList<FieldListener> listeners = new ArrayList<>();
	private final String key;
	/** Indicates whether the bound value is still valid. */
	protected boolean valid = true;
	private final boolean persistent;
	private final PropertyStore owner;
	/** Indicates whether the bound value overrides an inherited value. */
	protected boolean overridden = false;

	/**
	 * Creates a property field and binds it to the specified property store.
	 *
	 * @param properties the properties object that this field is tied to.
	 * @param key the key that this field must have the data for in order for it to fill.
	 * @param persistent whether this field is persistent in memory on the property store.
	 */
	protected PropertyField(PropertyStore properties, String key, boolean persistent) {
		if (properties==null) throw new IllegalArgumentException("A property field needs the properties it belongs to: "+key);
		this.owner = properties;
		// The key is stored normalized, so getKey returns the normalized form, not the text passed
		// in.
		this.key = PropertyStore.normalizeKey(key);
		this.persistent = persistent;
		// Registration runs inside this constructor, before any subclass constructor body, so the
		// store receives the field before subclass state is set.
		properties.registerField(this);
	}

	/**
	 * Creates a property field whose value is supplied in code rather than from a file. Such a field
	 * has no key.
	 * 
	 * @param persistent if this field is persistent in memory on the property store.
	 */
	protected PropertyField(boolean persistent) {
		// With no owner, notifyChanged reaches only listeners and getPluralRule returns the
		// default rule.
		owner = null;
		key = null;
		this.persistent = persistent;
	}

	/**
	 * Notifies listeners and the owning property store that this field changed.
	 */
	public void notifyChanged() {
		// Listeners run in the order added, before the store is told. A listener must not add or
		// remove listeners during onChange, or ArrayList iteration may throw
		// ConcurrentModificationException.
		for (FieldListener listener : listeners)
			listener.onChange(this);
		if (owner!=null)
			owner.markChanged();
	}

	/**
	 * Reports whether this field was created from a property file.
	 * 
	 * @return {@code true} if there is a properties file bound to this field.
	 */
	public boolean isBound() {return owner!=null;}

	/**
	 * @return the plural rule of the owning store, or the default rule when unbound.
	 */
	protected PluralRule getPluralRule() {
		return isBound() ? owner.pluralRule() : PluralRule.DEFAULT;
	}

	/**
	 * Gets the key this field is bound to.
	 * 
	 * @return the key.
	 */
	public String getKey() {
		// Only the keyless constructor leaves the key null.
		if (key==null) throw new IllegalStateException("A value no file holds has no key: "+this.describe());
		return key;
	}

	/**
	 * Loads the specified raw value and notifies listeners of the change.
	 * 
	 * @param value the newly loaded raw string.
	 */
	public void update(String value) {loadValue(value); notifyChanged();}

	/**
	 * Loads a value as-is.
	 *
	 * @param value the given value to load as-is.
	 */
	public abstract void loadValue(String value);

	/**
	 * Describes the field's current value.
	 */
	public abstract String describe();

	@Override
	public String toString() {return describe();}

	/**
	 * Removes a change listener from this field.
	 *
	 * @param listener the change listener to remove.
	 */
	public void removeListener(FieldListener listener) {listeners.remove(listener);}

	/**
	 * Adds a change listener to this field.
	 *
	 * @param listener the change listener to add.
	 */
	public void addListener(FieldListener listener) {
		// A listener added twice is stored once and notified once.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Reports whether this field is persistent in memory on the property store.
	 *
	 * @return {@code true} if this field is persistent in memory.
	 */
	public boolean isPersistent() {return this.persistent;}

	/**
	 * Reports whether the bound value is still valid.
	 *
	 * @return {@code true} if the bound value is still valid.
	 */
	public boolean isValid() {return valid;}

	/**
	 * Reports whether this field's value overrides a value inherited from a parent file.
	 * 
	 * @return {@code true} if the bound value overrides an inherited value.
	 */
	public boolean isOverridden() {return overridden;}

	/**
	 * Marks this field's value as overriding a value inherited from a parent file.
	 * 
	 * @return this field.
	 */
	public PropertyField markOverridden() {
		// The flag only goes from false to true here; returning this allows chaining.
		overridden = true; 
		return this;
	}
}
