/*
 * Adds the payload bytes to FileUpdate and serializes an update as the target path string, the
 * hash and then the bytes. readFrom must read in exactly the order that writeTo writes. Equality
 * and the hash code cover the hash, the target path and the byte contents, not the locking fields.
 */
package CommonLibrary.FileHandling.entries;

import CommonLibrary.Serialization.Serializer;

import io.netty.buffer.ByteBuf;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

public abstract class UpdatePayload extends FileUpdate
{
	/**
	 * Holds the full new content for FullFileUpdate and the GDIFF delta for DeltaUpdate.
	 */
	public byte[] delta;

	public UpdatePayload() {}

	public UpdatePayload(final Path targetPath) {
		super(targetPath);
	}

	@Override
	public void readFrom(final ByteBuf in) {
		this.targetPath = Path.of(Serializer.readString(in));
		this.hash = Serializer.readString(in);
		this.delta = Serializer.readByteArray(in);
	}

	@Override
	public void writeTo(final ByteBuf out)
	{
		Serializer.writeString(targetPath.toString(), out);
		Serializer.writeString(this.hash, out);
		Serializer.writeBytes(this.delta, out);
	}

	@Override
	public int encodedSize() {
		return Serializer.sizeOf(this.targetPath) +
		       Serializer.sizeOf(this.delta) +            // byte[]: dynamic size
		       Serializer.sizeOf(new String[]{this.hash}); // SHA-256
	}

	@Override
	public boolean isValidHash() {
		// A payload without bytes cannot be applied, so it fails even with a well-formed hash.
		return super.isValidHash() && delta != null;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;

		if (o instanceof UpdatePayload that) {
			return Objects.equals(this.hash, that.hash) &&
			       Objects.equals(this.targetPath, that.targetPath)
			       && Arrays.equals(this.delta,
			                        that.delta);
		} else return false;
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode follows the content comparison in equals, which the array's identity
		// hash would not.
		return Objects.hash(this.hash, this.targetPath, Arrays.hashCode(this.delta));
	}
}
