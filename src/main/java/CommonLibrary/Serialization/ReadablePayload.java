package CommonLibrary.Serialization;

import io.netty.buffer.ByteBuf;

/**
 * Decodes into an existing instance, unlike the factory readers registered with PayloadRegistry.
 */
public interface ReadablePayload extends FramedPayload {
    /**
     * Decode this payload's fields in place from a sequential Netty buffer.
     */
    void readFrom(ByteBuf buffer);
}
