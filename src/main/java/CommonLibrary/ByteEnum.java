/*
 * Base for enum-like classes whose constants are static fields each holding a one-byte code.
 * Equality, hashing and serialization depend only on that code and the exact runtime class.
 * Constant names are recovered by reflection: toString and getNameOrDefault search the class and
 * its ByteEnum superclasses, while listConstants and findByCode search only the given class. As a
 * ReadablePayload the code travels as a single byte, and readFrom overwrites an existing instance
 * in place.
 */
package CommonLibrary;

import CommonLibrary.Serialization.ReadablePayload;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ByteEnum<T extends ByteEnum<T>> implements ReadablePayload {

    /**
     * Held as a signed byte, so codes 128 to 255 wrap negative (200 is stored as -56);
     * getUnsignedCode gives back 0 to 255.
     */
    protected byte code;

    public ByteEnum(int code) {
        this.code = (byte) code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match means two subclasses sharing a code are never equal.
        if (o == null || getClass() != o.getClass()) return false;
        ByteEnum<?> byteEnum = (ByteEnum<?>) o;
        return code == byteEnum.code;
    }

    @Override
    public int hashCode() {
        return Objects.hash(code);
    }

    public int getUnsignedCode() {
        return Byte.toUnsignedInt(code);
    }

    @Override
    public String toString() {
        var name = findFieldName();
        if (name == null) {
            return "?";
        }
        return this.getClass().getSimpleName() + "." + name;
    }

    public String getNameOrDefault() {
        var name = findFieldName();
        if (name == null) {
            return "?";
        }
        return name;
    }

    // Name of the static constant in the class hierarchy that holds this code
    private String findFieldName() {
        // Climbs from the runtime class while still inside ByteEnum's hierarchy, so constants
        // declared in a parent subclass are found too; the first static field with a matching code
        // wins, in getDeclaredFields order.
        for (Class<?> current = getClass(); current != null && ByteEnum.class.isAssignableFrom(current); current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                // Array fields such as a Multiplier[] fail this test, so static arrays of
                // constants are skipped and never read.
                if (!ByteEnum.class.isAssignableFrom(fieldType)) {
                    continue;
                }

                try {
                    // Static fields are read with a null receiver; a field still null during class
                    // initialization is passed over.
                    ByteEnum<?> value = (ByteEnum<?>) field.get(null);
                    if (value != null && value.code == this.code) {
                        return field.getName();
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> listConstants(Class<T> clazz) {
        List<T> result = new ArrayList<>();

        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class<?> fieldType = field.getType();
            if (!clazz.isAssignableFrom(fieldType)) {
                continue;
            }

            try {
                T value = clazz.cast(field.get(null));
                if (value != null) {
                    result.add(value);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        return result;
    }


    @SuppressWarnings("unchecked")
    public static <T extends ByteEnum<?>> T findByCode(Class<T> clazz, int code) {
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            if (!clazz.isAssignableFrom(field.getType())) {
                continue;
            }

            try {
                T value = clazz.cast(field.get(null));
                if (value != null && value.code == (byte) code) {
                    return value;
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        return null;
    }

    @Override
    public void readFrom(ByteBuf buf) {
        // No check is made that the byte belongs to a declared constant; an unknown code makes
        // toString return "?".
        code = buf.readByte();
    }

    @Override
    public void writeTo(ByteBuf buf) {
        buf.writeByte(code);
    }

    @Override
    public int encodedSize() {
        return 1;
    }
}
