/*
 * Holds one constant out of one or more ByteEnum classes, with the legal names taken from the
 * static fields of those classes. loadValue checks a name against that list, saves the current
 * value as previous, then looks the name up class by class; setValue stores any instance directly
 * and skips the check. restorePrevious returns to the value that the latest loadValue replaced.
 */
package CommonLibrary.Properties.settings;

import CommonLibrary.ByteEnum;
import CommonLibrary.Functions.ArrayUtils2;
import CommonLibrary.Functions.ReflectionUtils;
import CommonLibrary.Functions.TextUtil;
import CommonLibrary.Properties.PropertyStore;
import CommonLibrary.Properties.PropertyField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectChoiceProperty<T extends ByteEnum<?>> extends PropertyField {

    /**
     * Searched in order by loadValue, so when two classes share a field name the earlier class
     * supplies the value.
     */
    final List<Class<? extends T>> choiceClasses;
    final List<String> choiceNames;

    T value;
    T previousValue = null;

    @SuppressWarnings("unchecked")
    public ObjectChoiceProperty(PropertyStore store, String name, T value) {
        super(store, name, true);
        // The only choice class is the value's runtime class, so its static field names form the
        // whole legal set.
        Class<? extends T> cls = (Class<? extends T>) value.getClass();
        this.value = value;
        this.choiceClasses = ArrayUtils2.asArrayList(cls);
        this.choiceNames = ReflectionUtils.getStaticFieldNames(cls);
    }

    @SafeVarargs
    public ObjectChoiceProperty(PropertyStore store, String name, T value, Class<? extends T>... choice) {
        super(store, name, true);
        // value is stored as given; its class need not be among choice, and it is not checked
        // against choiceNames.
        this.value = value;
        this.choiceClasses = ArrayUtils2.asArrayList(choice);
        this.choiceNames = new ArrayList<>();
        for (Class<? extends T> aClass : choice) {
            List<String> newNames = ReflectionUtils.getStaticFieldNames(aClass);
            this.choiceNames.addAll(newNames);
        }
    }

    public ObjectChoiceProperty(PropertyStore store, String name, List<? extends Class<? extends T>> allowedChoices) {
        super(store, name, true);
        this.choiceClasses = Collections.unmodifiableList(allowedChoices);
        this.choiceNames = new ArrayList<>();
        for (Class<? extends T> choice : allowedChoices) {
            List<String> newNames = ReflectionUtils.getStaticFieldNames(choice);
            this.choiceNames.addAll(newNames);
        }
        // Starts on the first collected name; an empty allowedChoices list leaves no names and
        // getFirst throws NoSuchElementException.
        loadValue(choiceNames.getFirst());
    }

    public T getValue() { return this.value; }

    public void setValue(T value) {
        this.value = value;
        notifyChanged();
    }

    @Override
    public void loadValue(String source) {
        if (choiceNames != null) {
            if (!choiceNames.contains(source)) {
                String join = TextUtil.joinList(choiceNames);
                String msg = "Illegal value: " + source + " legal values: " + join;
                throw new IllegalArgumentException(msg);
            }
        }

        // Recorded before the lookup, so previousValue holds the replaced value even when no class
        // yields a match.
        previousValue = value;

        for (Class<? extends T> enumClazz : choiceClasses) {
            value = ReflectionUtils.getStaticFieldValue(enumClazz, source);
            // The first non-null lookup wins; if none is found, value keeps the last class's
            // result.
            if (value != null)
                return;
        }
    }

    @Override
    public String describe() {
        return this.value.getNameOrDefault();
    }

    public void restorePrevious() {
        // setValue does not touch previousValue, so repeated calls restore the same value; until a
        // loadValue after construction, previousValue is null and this sets value to null.
        setValue(previousValue);
    }

    public T getPreviousValue() {
        return previousValue;
    }
}
