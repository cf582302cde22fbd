/*
 * A registration record for one payload type: its number, encryption, signature need, executor
 * pool and reader. read passes the buffer to the reader function, which consumes the payload's
 * bytes from it.
 */
package CommonLibrary.Serialization;

import CommonLibrary.crypto.EncryptionType;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

/**
 * How one registered payload type is numbered, protected, scheduled and read.
 */
public record PayloadSpec(Class<? extends FramedPayload> payloadType, short objectNumber,
                          EncryptionType encryptionType, boolean needsSignature, ExecutorPool pool,
                          Function<ByteBuf, FramedPayload> reader) {

    public FramedPayload read(ByteBuf buffer) {
        return reader.apply(buffer);
    }
}
