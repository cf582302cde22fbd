/*
 * Test payload that writes a name as a string and a number as a VarLong through Serializer;
 * encodedSize adds the sizes of the same two encodings, so it matches what writeTo produces.
 * equals and hashCode compare both fields, a null name included, which the round-trip tests rely
 * on, and the public no-argument constructor supplies the empty instance that readFrom fills.
 */
package CommonLibrary.Serialization;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

/** A payload as a program using the library declares one: a name and a number. */
public class Item implements ReadablePayload {
    String name;
    long number;

    public Item() {
    }

    Item(String name, long number) {
        this.name = name;
        this.number = number;
    }

    @Override
    public void readFrom(ByteBuf buffer) {
        // Fields are read in the order writeTo writes them; changing the order on one side only
        // would break every stored Item.
        name = Serializer.readString(buffer);
        number = Serializer.readVarLong(buffer);
    }

    @Override
    public void writeTo(ByteBuf buffer) {
        Serializer.writeString(name, buffer);
        Serializer.writeVarLong(number, buffer);
    }

    @Override
    public int encodedSize() {
        return Serializer.sizeOf(name) + Serializer.varLongSize(number);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Item other && Objects.equals(name, other.name) && number == other.number;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, number);
    }

    @Override
    public String toString() {
        return name + "=" + number;
    }
}
