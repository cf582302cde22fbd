package CommonLibrary.Serialization;

import io.netty.buffer.ByteBuf;

/**
 * Base contract for every serializable payload.
 */
public interface Payload {
    /**
     * Write this payload's fields directly into the caller-owned Netty buffer.
     */
    void writeTo(ByteBuf buffer);

    /**
     * Return the number of bytes {@link #writeTo(ByteBuf)} will write.
     *
     * <p>Used to size the initial buffer and to check bounds before writing begins.
     */
    int encodedSize();
}
