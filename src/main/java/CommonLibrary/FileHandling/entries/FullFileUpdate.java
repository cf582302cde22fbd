/*
 * Replaces a file's whole content with the bytes held in the inherited delta field, hashed with
 * SHA-256 at construction. apply writes through the channel that lockTarget opened, so it needs a
 * successful lockTarget first, and it releases the lock when done.
 */
package CommonLibrary.FileHandling.entries;

import CommonLibrary.FileHandling.FileSystemHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;

public class FullFileUpdate extends UpdatePayload
{
	/** Needed for deserialisation. */
	public FullFileUpdate() {}

	public FullFileUpdate(final byte[] newFile,
	                      final Path targetPath)
	{
		super(targetPath);
		this.delta = newFile;
		// A null array leaves hash null, so isValidHash reports false.
		if (newFile != null) this.hash = DigestUtils.sha256Hex(newFile);
	}

	public FullFileUpdate(final Path newFile,
	                      final Path targetPath)
	{
		super(targetPath);
		try
		{
			this.delta = FileSystemHelper.readBytes(newFile.toFile(), Integer.MAX_VALUE - 10);
			this.hash = DigestUtils.sha256Hex(this.delta);
		}
		catch (Exception e) { throw new RuntimeException("", e); }
	}

	@Override
	public void apply() throws IOException
	{
		try
		{
			// initial state is [empty file] if it did not exist before.
			channel.position(0);
			// Truncating to zero first means that a longer old file leaves no tail after the new
			// bytes.
			channel.truncate(0);
			ByteBuffer buffer = ByteBuffer.wrap(delta);
			while (buffer.hasRemaining()) channel.write(buffer);
			channel.truncate(delta.length);
		} finally {
			releaseResources();
		}
	}
}
