/*
 * Holds the entries added and removed between two property files and moves them through a byte
 * buffer, the added list first and the removed list second; encodedSize totals both lists.
 */
package CommonLibrary.Properties;

import CommonLibrary.Serialization.ReadablePayload;
import CommonLibrary.Serialization.Serializer;
import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stores the differences between two property files.
 */
public class PropertyDiff implements ReadablePayload
{
	/** The entries to add. */
	public List<PropertyEntry> added = new ArrayList<>();
	/** The entries to remove. */
	public List<PropertyEntry> removed = new ArrayList<>();

	@Override
	public void readFrom(ByteBuf buffer) {
		// The read order must match writeTo, added before removed, or the two lists swap on
		// arrival.
		added = Serializer.readObjectList(buffer, PropertyEntry.class);
		removed = Serializer.readObjectList(buffer, PropertyEntry.class);
	}

	@Override
	public void writeTo(ByteBuf buffer) {
		Serializer.writeCollection(added, buffer);
		Serializer.writeCollection(removed, buffer);
	}

	@Override
	public int encodedSize() {return Serializer.sizeOf(added)+Serializer.sizeOf(removed);}

	@Override
	public boolean equals(Object obj) {
		if (this==obj) return true;
		if (obj instanceof PropertyDiff) {
			final PropertyDiff other = (PropertyDiff) obj;
			// List equality is ordered, so the same entries in another order make two diffs
			// unequal.
			return Objects.equals(added, other.added) && Objects.equals(removed, other.removed);
		}
		return false;
	}

	@Override
	public int hashCode() {return Objects.hash(added, removed);}
}
