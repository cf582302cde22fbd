package CommonLibrary.Serialization;

import java.nio.ByteBuffer;

/**
 * A handle over a file segment's buffer whose changes can be forced onto disk. The handle is
 * closeable because it may hold native resources such as a memory mapping.
 */
interface BufferHandle extends AutoCloseable {

    /** The buffer view of this segment. */
    ByteBuffer getBuffer();

    /** Forces changes made to this segment onto the backing file. */
    void force();

    /**
     * Redeclared without throws so try-with-resources callers need not catch a checked exception.
     */
    @Override
    void close();
}
