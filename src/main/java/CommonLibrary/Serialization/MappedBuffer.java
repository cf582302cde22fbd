/*
 * Wraps a FileChannel mapping in a region and a Netty ByteBuf over the same memory, so bytes
 * written through either view are seen in the other. close hands the release to the region.
 */
package CommonLibrary.Serialization;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;

/**
 * A memory-mapped file segment seen as a Netty buffer. Read-only mappings are readable whole;
 * writable ones are written from index 0. Closing frees the mapping.
 */
public final class MappedBuffer implements AutoCloseable {

    private final MappedRegion region;
    private final ByteBuf buffer;

    private MappedBuffer(MappedRegion region, MapMode mode) {
        this.region = region;
        // wrappedBuffer shares the mapped memory and starts with its writer index at capacity,
        // which is why a read-only mapping is readable whole.
        this.buffer = Unpooled.wrappedBuffer(region.getBuffer());
        if (mode != MapMode.READ_ONLY)
            buffer.writerIndex(0);
    }

    /** Maps the whole file. */
    public static MappedBuffer map(FileChannel channel, MapMode mode) throws IOException {
        // The channel's current size is used, so an empty file maps to an empty buffer.
        return map(channel, mode, 0, channel.size());
    }

    /** Maps 0..size; under READ_WRITE the file grows to size. */
    public static MappedBuffer map(FileChannel channel, MapMode mode, long size) throws IOException {
        return map(channel, mode, 0, size);
    }

    public static MappedBuffer map(FileChannel channel, MapMode mode, long offset, long length) throws IOException {
        // FileChannel.map under READ_WRITE extends the file when offset + length passes its end; a
        // length above Integer.MAX_VALUE throws IllegalArgumentException.
        return new MappedBuffer(new MappedRegion(channel.map(mode, offset, length)), mode);
    }

    public ByteBuffer byteBuffer() {
        return region.getBuffer();
    }

    public ByteBuf getBuffer() {
        return buffer;
    }

    @Override
    public void close() {
        region.close();
    }
}
