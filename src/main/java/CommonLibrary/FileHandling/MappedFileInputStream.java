/*
 * Presents a MappedFile as an InputStream with its own read position, ending at Files.size of the
 * path, so reads come straight from mapped memory.
 */
package CommonLibrary.FileHandling;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class MappedFileInputStream extends InputStream {
	private final MappedFile mappedFile;
	
	private final long length;
	private long position = 0;
	
	public MappedFileInputStream(Path path) throws IOException {
		mappedFile = new MappedFile(path);
		length = Files.size(path);
	}

	@Override
	public int read() {
		if (position >= length) {
			return -1;
		}
		// Masking maps the signed byte to 0–255, so only the end test above returns -1.
		return mappedFile.getByte(position++) & 0xFF;
	}

	@Override
	public int read(byte[] buffer, int offset, int len) {
		if (position >= length) {
			return -1;
		}
		// Clamps to the bytes left: length 10, position 8, len 5 reads 2.
		int toRead = (int) Math.min(len, length - position);
		mappedFile.readBytes(position, buffer, offset, toRead);
		position += toRead;
		return toRead;
	}

	@Override
	public long skip(long n) {
		long skipped = Math.min(n, length - position);
		position += skipped;
		return skipped;
	}

	@Override
	public int available() {
		return (int) Math.min(Integer.MAX_VALUE, length - position);
	}

	@Override
	public void close() {
		mappedFile.close();
	}
}
