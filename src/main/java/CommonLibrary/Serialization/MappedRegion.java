package CommonLibrary.Serialization;

import io.netty.util.internal.PlatformDependent;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

/** A buffer handle over a memory-mapped file segment; closing frees the mapping. */
final class MappedRegion implements BufferHandle {
    private final MappedByteBuffer buffer;

    MappedRegion(MappedByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public void force() {
        buffer.force();
    }

    /**
     * Frees the mapping right away where the runtime allows it, else it goes with garbage
     * collection; the buffer must not be used after close.
     */
    @Override
    public void close() {
        try {
            PlatformDependent.freeDirectBuffer(buffer);
        } catch (UnsupportedOperationException e) {
            // On JDK 25 Netty frees only the buffers it allocated itself.
        }
    }
}
