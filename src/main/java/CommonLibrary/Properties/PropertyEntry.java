package CommonLibrary.Properties;

import CommonLibrary.Functions.TextUtil;
import CommonLibrary.Serialization.ReadablePayload;
import CommonLibrary.Serialization.Serializer;
import io.netty.buffer.ByteBuf;

import java.util.Objects;

/**
 * Represents a single entry in a property file.
 */
public class PropertyEntry implements ReadablePayload {
	/** The key of this property. */
	String key;
	/** The value of this property. */
	String value;

	/**
	 * Creates an empty property entry for deserialization.
	 */
	public PropertyEntry() {}

	/**
	 * Creates a property entry with the specified key and value.
	 *
	 * @param key the property key.
	 * @param value the property value.
	 */
	public PropertyEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Formats this entry as a property-file line.
	 *
	 * @param minLength the key width; the key is padded to three more than this, or than its own length if longer.
	 * @return the formatted property line.
	 */
	public String formatLine(int minLength) {
		// Example: key "name" with minLength 4 is padded to 7, giving "name   = value".
		return TextUtil.padRightTo(key, Math.max(minLength, key.length())+3)+"= "+value;
	}

	@Override
	public String toString() {
		// Unlike formatLine, this adds no padding and is not the saved form.
		return key+" = "+value;
	}

	/**
	 * @return the key of this property.
	 */
	public String getKey() {return key;}

	/**
	 * @return the value of this property.
	 */
	public String getValue() {return value;}

	@Override
	public void readFrom(ByteBuf buffer) {
		// Reads the key, then the value; the order must match writeTo.
		key = Serializer.readString(buffer);
		value = Serializer.readString(buffer);
	}

	@Override
	public void writeTo(ByteBuf buffer) {
		Serializer.writeString(key, buffer);
		Serializer.writeString(value, buffer);
	}

	/**
	 * Must agree with the two strings writeTo emits.
	 */
	@Override
	public int encodedSize() {return Serializer.sizeOf(key, value);}

	@Override
	public boolean equals(Object obj) {
		if (this==obj) return true;
		if (obj instanceof PropertyEntry) {
			final PropertyEntry other = (PropertyEntry) obj;
			// Key and value must both be non-null here, which an entry from the no-argument
			// constructor is not until readFrom runs.
			return key.equals(other.key) && value.equals(other.value);
		}
		return false;
	}

	@Override
	public int hashCode() {return Objects.hash(key, value);}
}
