package CommonLibrary.Serialization;

import io.netty.util.internal.PlatformDependent;
import sun.misc.Unsafe;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

/** A buffer handle over a memory-mapped file segment; closing frees the mapping. */
final class MappedRegion implements BufferHandle {
    private static final Unsafe UNSAFE = readUnsafe();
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

    private static Unsafe readUnsafe() {
        try {
            final Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Frees the mapping right away; the buffer must not be used after close.
     */
    @Override
    public void close() {
        try {
            PlatformDependent.freeDirectBuffer(buffer);
        } catch (UnsupportedOperationException e) {
            // On JDK 25 Netty frees only the buffers it allocated itself, so the JDK's cleaner does it.
            UNSAFE.invokeCleaner(buffer);
        }
    }
}
