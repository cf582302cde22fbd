package CommonLibrary.Properties;

/**
 * Listener notified when a property field's value changes.
 */
public interface FieldListener {
    /**
     * Reports that a value this field reads has changed.
     *
     * @param field the field whose bound value changed.
     */
    void onChange(PropertyField field);
}
