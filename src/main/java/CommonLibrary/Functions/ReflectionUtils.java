/*
 * Reflection helpers that create instances and typed arrays and read static fields. They open
 * private members with setAccessible, and turn checked reflection failures into CommonException.
 */
package CommonLibrary.Functions;

import CommonLibrary.Exceptions.CommonException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtils {

    private ReflectionUtils() {
        throw new CommonException("shouldn't call this");
    }

    /** Calls the no-argument constructor, accessible or not; failures are rethrown unchecked. */
    public static <T> T newInstanceOf(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            // A missing no-argument constructor, and a constructor that itself throws, both arrive
            // as ReflectiveOperationException and are rewrapped. The private throwing constructors
            // of the static helper classes therefore end here as CommonException.
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new CommonException("Unable to create an instance of " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] newArray(Class<T> type, int length) {
        // Array.newInstance builds an array whose runtime component type is type, so the unchecked
        // cast matches for reference types.
        return (T[]) Array.newInstance(type, length);
    }

    /**
     * Names of the static fields declared in clazz whose type is clazz or a subclass and whose
     * value is not null, in declaration order.
     */
    public static List<String> getStaticFieldNames(Class<?> clazz) {
        List<String> names = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            // isAssignableFrom selects fields typed as clazz or a subclass, such as constant
            // instances held in static fields. Each candidate is then read again by name to drop
            // those still null.
            if (Modifier.isStatic(field.getModifiers()) && clazz.isAssignableFrom(field.getType())
                    && getStaticFieldValue(clazz, field.getName()) != null)
                names.add(field.getName());
        }
        return names;
    }

    /** The static field of that name, or null when clazz declares none. */
    @SuppressWarnings("unchecked")
    public static <T> T getStaticFieldValue(Class<? extends T> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            if (!Modifier.isStatic(field.getModifiers()))
                return null;
            field.setAccessible(true);
            // field.get(null) reads the static value. The cast is unchecked, so a wrong T fails
            // only at the caller's assignment.
            return (T) field.get(null);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e) {
            throw new CommonException("Unable to read " + clazz.getName() + "." + name, e);
        }
    }
}
