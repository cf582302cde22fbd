package CommonLibrary.FileHandling;

import CommonLibrary.Serialization.MappedBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides read-only memory mapped access to a file, automatically splitting
 * large files into multiple mapped buffers so individual mappings remain below
 * the JVM's 2 gigabyte limit.
 *
 * <p>
 * Callers must close the file to release the mapped buffers.
 * </p>
 */
public class MappedFile implements AutoCloseable {
	
	/**
	 * A ByteBuffer is int-indexed, so each chunk stays below Integer.MAX_VALUE.
	 */
	private static final long maxChunkSize = Integer.MAX_VALUE - 8L;
	
	private final List<MappedBuffer> mappings = new ArrayList<>();
	private final long size;
	
	/**
	 * Create a new memory mapped file for the provided path. The file is mapped in
	 * read-only mode and must be closed to release native resources.
	 *
	 * @param path file to map into memory
	 * @throws IOException if the file cannot be opened or mapped
	 */
	public MappedFile(Path path) {
		try {
			try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
				size = channel.size();
				long offset = 0;
				// An empty file produces no mappings and a size of 0.
				while (offset < size) {
					// Example: a 5,000,000,000-byte file maps as chunks of 2,147,483,639,
					// 2,147,483,639 and 705,032,722 bytes.
					long chunk = Math.min(size - offset, maxChunkSize);
					MappedBuffer buffer = MappedBuffer.map(channel, FileChannel.MapMode.READ_ONLY, offset, chunk);
					mappings.add(buffer);
					offset += chunk;
				}
			} catch (Throwable throwable) {
				try {
					// Releases the chunks already mapped so a failure partway does not leave them
					// mapped. A close failure is attached as suppressed.
					close();
				} catch (Throwable suppressed) {
					if (suppressed != throwable) {
						throwable.addSuppressed(suppressed);
					}
				}
				if (throwable instanceof IOException) {
					throw (IOException) throwable;
				}
				if (throwable instanceof Error) {
					throw (Error) throwable;
				}
				if (throwable instanceof RuntimeException) {
					throw (RuntimeException) throwable;
				}
				throw new IOException("Unable to map file", throwable);
			}
		} catch (Throwable failure) {
			// Lets a checked IOException leave the constructor without being declared.
			throw rethrow(failure);
		}
	}
	
	/**
	 * Returns a single byte located at the given absolute position within the file.
	 *
	 * @param position absolute position to read
	 * @return byte stored at the requested absolute offset
	 */
	public byte getByte(long position) {
		// Example: position 2,147,483,640 is chunk 1, offset 1.
		int chunkIndex = (int) (position / maxChunkSize);
		int offsetInChunk = (int) (position % maxChunkSize);
		return mappings.get(chunkIndex).byteBuffer().get(offsetInChunk);
	}
	
	/**
	 * Reads a contiguous range of bytes from the file, spanning mapping chunks when
	 * necessary.
	 *
	 * @param position absolute start position of the range
	 * @param destination buffer to receive the data
	 * @param length number of bytes to copy
	 */
	public void readBytes(long position, byte[] destination, int offset, int length) {
		int chunkIndex = (int) (position / maxChunkSize);
		int offsetInChunk = (int) (position % maxChunkSize);
		
		ByteBuffer chunkBuffer = mappings.get(chunkIndex).byteBuffer();
		// Assumes this chunk is full length, which holds for every chunk but the last.
		int chunkRemaining = (int) (maxChunkSize - offsetInChunk);
		
		/*
		 * If the remaining bytes in the chunk are sufficient, we can do a single get
		 * from the chunk's buffer. Otherwise, - Map src to start from the current
		 * offset - Continue the recursion at the next positions. The max amount of
		 * recursive calls is the length of the mappings array.
		 */
		if (length <= chunkRemaining) {
			// Moves the shared buffer's position, so concurrent readBytes calls on one MappedFile
			// must not overlap.
			chunkBuffer.position(offsetInChunk);
			chunkBuffer.get(destination, offset, length);
		} else {
			chunkBuffer.position(offsetInChunk); // Read the rest of this chunk
			chunkBuffer.get(destination, offset, chunkRemaining);
			// Continues at the start of the next chunk. Recursion depth is bounded by the chunk
			// count.
			readBytes(position + chunkRemaining, destination, offset + chunkRemaining, length - chunkRemaining);
		}
	}
	
	/**
	 * Returns the mapped read-only buffer at the specified index. Each buffer maps
	 * a portion (at most {@link #chunkSize()} bytes) of the file and is
	 * automatically closed when the file is closed.
	 *
	 * @param index zero based chunk index
	 * @return byte buffer containing the portion of the file mapped at {@code index}
	 */
	public ByteBuffer bufferAt(int index) {
		if (index < 0 || index >= mappings.size()) {
			throw new IndexOutOfBoundsException("Mapping index out of bounds: " + index);
		}
		return mappings.get(index).byteBuffer();
	}
	
	/**
	 * Returns the number of mapped buffers managed by this file instance.
	 *
	 * @return total number of backing buffers
	 */
	public int bufferCount() {
		return mappings.size();
	}
	
	/**
	 * Returns the maximum size of each internal mapping chunk in bytes. All chunks
	 * except the final one contain exactly this many bytes.
	 *
	 * @return maximum number of bytes backed by one mapped buffer
	 */
	public static long chunkSize() {
		return maxChunkSize;
	}
	
	/**
	 * Returns the total file size in bytes.
	 */
	public long getSize() {
		return size;
	}
	
	/**
	 * Close this file and release the native resources associated with the mapped
	 * buffers.
	 */
	@Override
	public synchronized void close() {
		try {
			Throwable thrown = null;
			// Closes in reverse order. The first failure is kept, and later ones are added to it
			// as suppressed.
			for (int i = mappings.size() - 1; i >= 0; i--) {
				try {
					mappings.get(i).close();
				} catch (Throwable throwable) {
					if (thrown == null) {
						thrown = throwable;
					} else if (thrown != throwable) {
						thrown.addSuppressed(throwable);
					}
				}
			}
			// Cleared even after a failure, so a second close does nothing.
			mappings.clear();
			if (thrown instanceof Error) {
				throw (Error) thrown;
			}
			if (thrown instanceof IOException) {
				throw (IOException) thrown;
			}
			if (thrown != null) {
				throw new IOException("Unable to unmap file", thrown);
			}
		} catch (Throwable failure) {
			// Lets a checked IOException leave close without being declared.
			throw rethrow(failure);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
		throw (T) ex;
	}
}
