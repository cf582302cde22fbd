/*
 * Exposes a file as a SeekableSource for the delta library through a MappedFile, keeping one read
 * cursor that seek sets and both read methods advance. read copies straight out of a single mapped
 * chunk when the requested span fits inside it; otherwise it goes through MappedFile.readBytes
 * into a temporary array. close releases the mapping.
 */
package CommonLibrary;

import CommonLibrary.FileHandling.MappedFile;

import com.nothome.delta.SeekableSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

public class ChunkedFileSource implements SeekableSource {

    private final MappedFile chunks;
    private final long size;

    private long position = 0;

    public ChunkedFileSource(Path path) throws IOException {
        this.chunks = new MappedFile(path);
        this.size = Files.size(path);
    }

    @Override
    public void seek(long position) {
        try {
            // A position equal to the size is accepted; the next read then returns -1 for end of
            // input.
            if (position < 0 || position > size) {
                throw new IOException("Invalid position: " + position);
            }
            this.position = position;
        } catch (Throwable e) {
            // sneakyThrow lets the IOException escape unchecked, so this method needs no throws
            // clause.
            throw sneakyThrow(e);
        }
    }

    public int readInto(byte[] buffer, int offset, int length) {
        if (position >= size) {
            return -1;
        }

        // Clamped to the bytes left in the file; the cast cannot overflow because the minimum is
        // at most length.
        int toRead = (int) Math.min(length, size - position);
        chunks.readBytes(position, buffer, offset, toRead);
        position += toRead;
        return toRead;
    }

    @Override
    public int read(ByteBuffer buffer) {
        if (position >= size) return -1;

        long remaining = size - position;
        int toRead = (int) Math.min(buffer.remaining(), remaining);
        if (toRead == 0) return 0;

        // With chunk size C, position 2C+5 maps to chunk 2 at offset 5.
        int chunkIndex = (int) (position / MappedFile.chunkSize());
        int offset = (int) (position % MappedFile.chunkSize());

        ByteBuffer chunk = chunks.bufferAt(chunkIndex);

        // Fits in a single chunk: copy directly, otherwise read across chunk boundaries
        if (toRead <= (int) (MappedFile.chunkSize() - offset)) {
            // The chunk's limit and position are saved and restored in finally, so the chunk
            // buffer is left as found even if put throws.
            int limit = chunk.limit();
            int prevPosition = chunk.position();
            try {
                chunk.position(offset);
                chunk.limit(offset + toRead);
                buffer.put(chunk);
            } finally {
                chunk.limit(limit);
                chunk.position(prevPosition);
            }
        } else {
            // A read that crosses a chunk boundary allocates a fresh array of toRead bytes on each
            // call.
            byte[] tmp = new byte[toRead];
            chunks.readBytes(position, tmp, 0, toRead);
            buffer.put(tmp);
        }

        position += toRead;
        return toRead;
    }

    public void close() {
        chunks.close();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
