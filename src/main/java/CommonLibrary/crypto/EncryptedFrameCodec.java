/*
 * Seals and opens AES-GCM frames whose wire layout is an envelope header supplied by the caller, a
 * four-byte length, an eight-byte big-endian sequence, then the ciphertext and a 16-byte tag. The
 * public encrypt methods validate the envelope length against the frame type and reduce their
 * input to at most two plaintext buffers. They then call encryptSegmented, which writes the length
 * and sequence and authenticates everything from the envelope start onward. decryptFrame reverses
 * this and hands the plaintext to a caller-supplied deserializer. Both directions lock the
 * session, because its cipher, nonce array and counters are shared, and a send or receive counter
 * advances only after the cipher call has completed.
 */
package CommonLibrary.crypto;

import CommonLibrary.Serialization.Limits;
import CommonLibrary.Serialization.PayloadCodec;
import CommonLibrary.Serialization.FramedPayload;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.nio.ByteBuffer;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM codec with authenticated inner-frame metadata. */
public class EncryptedFrameCodec
{
    /**
     * A zero-length second segment, so single-buffer callers take the plain doFinal path in
     * cipherSegments.
     */
    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0).asReadOnlyBuffer();
    /**
     * Matches the 128-bit tag length passed to every GCMParameterSpec below.
     */
    public static final int TAG_LENGTH = 16;
    /**
     * The sequence travels in clear after the length field and is authenticated as part of the
     * AAD, not encrypted.
     */
    public static final int SEQUENCE_LENGTH = Long.BYTES;
    public static final int MAX_PLAINTEXT_LENGTH = 67108840;

    /** Appends an authenticated short inner header and an encrypted frame. */
    public static void encryptWithShortHeader(ChannelHandlerContext ctx,
                                              CipherSession session,
                                              FrameType frameType,
                                              short header,
                                              FramedPayload payload,
                                              ByteBuf out)
    {
        // The short is the whole envelope, so this suits frame types whose getAadLength is 2, and
        // the envelope then starts at this index.
        int initialWriterIndex = out.writerIndex();
        try
        {
            out.writeShort(header);
            encryptFrame(ctx, session, frameType, initialWriterIndex, payload, out);
        }
        catch (Exception | Error e)
        {
            // Drops the header short as well, so a failed call leaves out exactly as it was on
            // entry.
            out.writerIndex(initialWriterIndex);
            throw e;
        }
    }

    /** Appends one authenticated-envelope AES-GCM frame to {@code out}. */
    public static void encryptFrame(ChannelHandlerContext ctx,
                                    CipherSession session,
                                    FrameType frameType,
                                    int aadStartIndex,
                                    FramedPayload message,
                                    ByteBuf out)
    {
        int initialWriterIndex = out.writerIndex();
        ByteBuf plaintext = null;
        try
        {
            // The caller must already have written exactly frameType.getAadLength() envelope bytes
            // between aadStartIndex and the current writer index.
            checkEnvelope(frameType, aadStartIndex, initialWriterIndex);

            // Serialization is capped at MAX_PLAINTEXT_LENGTH so the later length checks cannot
            // overflow.
            plaintext = PayloadCodec.serializeToBuffer(ctx.alloc(), message, MAX_PLAINTEXT_LENGTH,
                    "encrypted plaintext for " + message.getClass().getName());
            encryptSegmented(ctx, session, frameType, aadStartIndex,
                    plaintext.nioBuffer(plaintext.readerIndex(), plaintext.readableBytes()),
                    EMPTY_BUFFER, out);
        }
        catch (Exception | Error e)
        {
            // Rewinds to the envelope start, not to the index on entry, so on failure the caller's
            // header bytes are removed too.
            resetWriterIndex(out, aadStartIndex);
            throw e;
        }
        finally
        {
            // The plaintext buffer is pooled by the context allocator and is released on both
            // success and failure.
            if (plaintext != null)
                plaintext.release();
        }
    }

    /** Appends one authenticated-envelope GCM frame from exactly two caller-owned plaintext segments. */
    public static void encryptSegments(ChannelHandlerContext ctx,
                                       CipherSession session,
                                       FrameType frameType,
                                       int aadStartIndex,
                                       ByteBuffer firstSegment,
                                       ByteBuffer secondSegment,
                                       ByteBuf out)
    {
        try
        {
            // Checked before the null test so that envelope errors are reported first.
            checkEnvelope(frameType, aadStartIndex, out.writerIndex());
            if (firstSegment == null || secondSegment == null)
                throw new IllegalArgumentException("Plaintext segments must not be null");
            // Duplicates share content but have their own positions, so the cipher's reads do not
            // move the caller's buffers.
            encryptSegmented(ctx, session, frameType, aadStartIndex,
                    firstSegment.duplicate(), secondSegment.duplicate(), out);
        }
        catch (Exception | Error e)
        {
            resetWriterIndex(out, aadStartIndex);
            throw e;
        }
    }

    private static void encryptSegmented(ChannelHandlerContext ctx,
                                         CipherSession session,
                                         FrameType frameType,
                                         int aadStartIndex,
                                         ByteBuffer firstSegment,
                                         ByteBuffer secondSegment,
                                         ByteBuf out)
    {
        try
        {
            // The sum is taken as a long so that two large segments cannot wrap before the limit
            // check.
            int plaintextLength = Limits.checkOutboundLength(
                    (long)firstSegment.remaining() + secondSegment.remaining(),
                    MAX_PLAINTEXT_LENGTH, "segmented encrypted plaintext");
            synchronized (session)
            {
                // Reading the counter does not advance it, so a frame that fails below leaves the
                // counter unchanged.
                long sequence = session.nextSendSequence(frameType);
                frameType.writeNonce(session.nonce, sequence);
                Cipher cipher = session.cipher;
                GCMParameterSpec spec = new GCMParameterSpec(128, session.nonce);
                // The key is derived per frame type and cached in the session after first use.
                cipher.init(Cipher.ENCRYPT_MODE, session.deriveKey(frameType), spec);
                int requiredCipherLength = Limits.checkOutboundLength(
                        (long)plaintextLength + TAG_LENGTH, MAX_PLAINTEXT_LENGTH + TAG_LENGTH,
                        "encrypted ciphertext");
                // Providers may report more output than plaintext plus tag, so this figure is
                // capped separately and may exceed requiredCipherLength.
                int outputCapacity = Limits.checkOutboundLength(cipher.getOutputSize(plaintextLength),
                        SEQUENCE_LENGTH + MAX_PLAINTEXT_LENGTH + TAG_LENGTH, "cipher provider output buffer");
                if (outputCapacity < requiredCipherLength)
                    throw new Exception("AES-GCM provider output capacity is too small: "
                            + outputCapacity + " (required " + requiredCipherLength + ")");
                // Example: a 100-byte plaintext gives requiredCipherLength 116 and a length field
                // of 124, so out grows by 4 + 124 bytes after the envelope.
                int encryptedPayloadLength = Limits.checkOutboundLength(
                        (long)SEQUENCE_LENGTH + requiredCipherLength, "encrypted wire payload");
                out.ensureWritable(Integer.BYTES + encryptedPayloadLength);
                try
                {
                    out.writeInt(encryptedPayloadLength);
                    out.writeLong(sequence);
                    frameType.applyAad(cipher);
                    // AAD is the frame-type prefix followed by every byte from the envelope start
                    // through the sequence, for example 2 + 4 + 8 = 14 bytes for a two-byte
                    // envelope.
                    cipher.updateAAD(out.nioBuffer(aadStartIndex, out.writerIndex() - aadStartIndex));
                    int outputWriterIndex = out.writerIndex();
                    int encryptedLength;
                    // When the provider asks for exactly the needed size, the ciphertext is
                    // written straight into out's spare capacity.
                    if (outputCapacity == requiredCipherLength)
                    {
                        ByteBuffer output = out.nioBuffer(outputWriterIndex, requiredCipherLength);
                        encryptedLength = cipherSegments(cipher, firstSegment, secondSegment, output);
                        // The writer index only moves when the full length was produced, so a
                        // short result leaves no partial ciphertext visible.
                        if (encryptedLength == requiredCipherLength)
                            out.writerIndex(outputWriterIndex + encryptedLength);
                    }
                    else
                    {
                        // A provider that wants a larger buffer gets a scratch buffer of that
                        // size, and only the expected bytes are copied into out.
                        ByteBuf temporary = ctx.alloc().buffer(outputCapacity, outputCapacity);
                        try
                        {
                            int temporaryWriterIndex = temporary.writerIndex();
                            ByteBuffer output = temporary.nioBuffer(temporaryWriterIndex, outputCapacity);
                            encryptedLength = cipherSegments(cipher, firstSegment, secondSegment, output);
                            if (encryptedLength == requiredCipherLength)
                                out.writeBytes(temporary, temporary.readerIndex(), encryptedLength);
                        }
                        finally
                        {
                            temporary.release();
                        }
                    }
                    if (encryptedLength != requiredCipherLength)
                        throw new Exception("AES-GCM provider returned an unexpected ciphertext length: "
                                + encryptedLength + " (expected " + requiredCipherLength + ")");
                    // The expected-value check catches a counter changed by another caller even
                    // though this code holds the session lock.
                    session.advanceSendSequence(frameType, sequence);
                }
                catch (Exception e)
                {
                    throw new Exception("Error encrypting message: " + e.getMessage(), e);
                }
            }
        }
        catch (Throwable t)
        {
            // Lets the checked exceptions from the cipher reach the caller without a throws
            // clause.
            throw sneakyThrow(t);
        }
    }

    private static int cipherSegments(Cipher cipher,
                                      ByteBuffer firstSegment,
                                      ByteBuffer secondSegment,
                                      ByteBuffer output)
            throws BadPaddingException, IllegalBlockSizeException, ShortBufferException
    {
        // If either segment is empty, one doFinal call is enough.
        if (!secondSegment.hasRemaining())
            return cipher.doFinal(firstSegment, output);
        if (!firstSegment.hasRemaining())
            return cipher.doFinal(secondSegment, output);

        int written = 0;
        // addExact turns an int overflow in the combined count into an ArithmeticException instead
        // of a wrong length.
        written = Math.addExact(written, cipher.update(firstSegment, output));
        written = Math.addExact(written, cipher.doFinal(secondSegment, output));
        return written;
    }

    /** Consumes exactly one frame, or rewinds readerIndex to the header start when bytes are incomplete. */
    public static FramedPayload decryptFrame(ChannelHandlerContext ctx,
                                             CipherSession session,
                                             FrameType frameType,
                                             int aadStartIndex,
                                             Function<ByteBuf,FramedPayload> deserializer,
                                             ByteBuf in)
    {
        ByteBuf plaintext = null;
        try
        {
            // On entry, the envelope header must already be consumed, with the reader index
            // sitting just past it.
            checkEnvelope(frameType, aadStartIndex, in.readerIndex());
            if (in.readableBytes() < Integer.BYTES)
            {
                // Rewinds over the envelope header as well, so the caller can retry the whole
                // frame once more bytes arrive.
                in.readerIndex(aadStartIndex);
                return null;
            }
            int length = in.readInt();
            // 24 bytes is the smallest valid frame: a sequence and a tag around an empty
            // plaintext.
            if (length < SEQUENCE_LENGTH + TAG_LENGTH)
                throw new Exception("Invalid payload length: " + length);
            if (length > SEQUENCE_LENGTH + MAX_PLAINTEXT_LENGTH + TAG_LENGTH)
                throw new Exception("Oversize wire frame: " + length);
            // The length counts the sequence, ciphertext and tag, so the whole frame must be
            // buffered before any decryption starts.
            if (in.readableBytes() < length)
            {
                in.readerIndex(aadStartIndex);
                return null;
            }

            long sequence = in.readLong();
            int aadEndIndex = in.readerIndex();
            int ciphertextStart = in.readerIndex();
            Cipher cipher;
            synchronized (session)
            {
                // Only the exact next sequence is accepted, so repeated or reordered frames are
                // rejected before the cipher is touched.
                session.checkReceiveSequence(frameType, sequence);
                frameType.writeNonce(session.nonce, sequence);
                GCMParameterSpec spec = new GCMParameterSpec(128, session.nonce);
                cipher = session.cipher;
                cipher.init(Cipher.DECRYPT_MODE, session.deriveKey(frameType), spec);
                frameType.applyAad(cipher);
                cipher.updateAAD(in.nioBuffer(aadStartIndex, aadEndIndex - aadStartIndex));
                int ciphertextLength = length - SEQUENCE_LENGTH;
                ByteBuffer ciphertextView = in.nioBuffer(ciphertextStart, ciphertextLength);
                int outputLength = Limits.checkOutboundLength(
                        cipher.getOutputSize(ciphertextLength), MAX_PLAINTEXT_LENGTH,
                        "decrypted wire payload");
                plaintext = ctx.alloc().buffer(outputLength, outputLength);
                ByteBuffer plaintextView = plaintext.nioBuffer(plaintext.writerIndex(), outputLength);
                // doFinal verifies the tag and throws if it fails, so the receive counter below
                // advances only for authentic frames.
                cipher.doFinal(ciphertextView, plaintextView);
                session.advanceReceiveSequence(frameType, sequence);
                // The plaintext writer index is advanced by the bytes the cipher actually wrote,
                // not by the reported output size.
                plaintext.writerIndex(plaintext.writerIndex() + plaintextView.position());
            }

            // Deserialization runs outside the session lock on a buffer that the finally block
            // releases, so the message must not keep references into it.
            FramedPayload message = deserializer.apply(plaintext);
            if (message == null)
                throw new IllegalArgumentException("Encrypted frame deserializer returned no message");
            // The frame is marked as consumed only after a message has been produced, by skipping
            // the ciphertext and tag.
            in.readerIndex(ciphertextStart + length - SEQUENCE_LENGTH);
            return message;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
        finally
        {
            if (plaintext != null)
                plaintext.release();
        }
    }

    private static void checkEnvelope(FrameType frameType, int aadStartIndex, int aadEndIndex)
    {
        // A start index that is negative or past the body start cannot describe an envelope.
        if (aadStartIndex < 0 || aadStartIndex > aadEndIndex)
            throw new IllegalArgumentException("Invalid authenticated header start: "
                    + aadStartIndex + " for encrypted body at " + aadEndIndex);
        int actualLength = aadEndIndex - aadStartIndex;
        int expectedLength = frameType.getAadLength();
        if (actualLength != expectedLength)
            throw new IllegalArgumentException("Invalid authenticated envelope length for "
                    + frameType + ": " + actualLength + " (expected " + expectedLength + ")");
    }

    private static void resetWriterIndex(ByteBuf out, int initialWriterIndex)
    {
        // Indexes outside the written range are ignored, so an earlier failure that left a bad
        // index does not mask the original exception.
        if (initialWriterIndex < 0 || initialWriterIndex > out.writerIndex())
            return;
        out.writerIndex(initialWriterIndex);
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast is erased at runtime, so any throwable passes through unchanged, and
        // the return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
