package CommonLibrary.Serialization;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

/** Bounded byte-level helpers for bodies that carry their own nested length framing. */
public final class PayloadCodec {
    /** Caps the initial allocation so a large declared size does not reserve a huge buffer up front. */
    private static final int MAX_INITIAL_CAPACITY = 64 * 1024;

    private PayloadCodec() {
    }

    /**
     * Serialize a payload into a Netty buffer whose hard capacity is {@code maxSize}.
     *
     * <p>The declared encoded size is checked against {@code maxSize} before writing, and the
     * initial allocation is clamped. Writing beyond {@code maxSize} is reported as a
     * {@link SerializationBoundsException}; the buffer is released on any failure.
     */
    public static ByteBuf serializeToBuffer(ByteBufAllocator allocator, FramedPayload value, int maxSize, String name) {
        // Fails before allocating when the declared size is negative or above maxSize.
        int declaredSize = Limits.checkOutboundLength(value.encodedSize(), maxSize, name + " declared size");
        // The first allocation is at most 64 KiB. A declared 1,000,000 bytes starts at 65,536 and
        // grows on demand up to maxSize.
        ByteBuf buffer = allocator.buffer(Math.min(declaredSize, MAX_INITIAL_CAPACITY), maxSize);
        boolean ok = false;
        try {
            // A write past the buffer's max capacity throws IndexOutOfBoundsException, which is
            // rewrapped below.
            value.writeTo(buffer);
            // Rechecks the bytes actually written, since encodedSize may differ from what writeTo
            // produced.
            Limits.checkOutboundLength(buffer.readableBytes(), maxSize, name);
            ok = true;
        } catch (IndexOutOfBoundsException e) {
            throw new SerializationBoundsException(name + " exceeded its bounded serialization buffer of "
                    + maxSize + " bytes", e);
        } finally {
            if (!ok) {
                buffer.release();
            }
        }
        // On success the caller owns the buffer and must release it.
        return buffer;
    }

    /** Write a body containing its own nested {@code [int size][bytes...]} and reject oversize before mutation. */
    public static void writeLengthPrefixed(ByteBufAllocator allocator, ByteBuf out, FramedPayload value, String name) {
        ByteBuf body = serializeToBuffer(allocator, value, Limits.DEFAULT_MAX_LENGTH, name);
        try {
            int size = body.readableBytes();
            // Reserving header and body together means out fails before the size is written if it
            // cannot grow that far.
            out.ensureWritable(Integer.BYTES + size);
            out.writeInt(size);
            // Absolute read leaves body's reader index untouched. Body is released whether or not
            // the copy succeeds.
            out.writeBytes(body, body.readerIndex(), size);
        } finally {
            body.release();
        }
    }
}
