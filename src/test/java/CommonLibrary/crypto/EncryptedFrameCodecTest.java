/*
 * Encrypts frames with one CipherSession and decrypts them in the same order with a second session
 * built from the same key. The test checks that each frame's EncryptionType payload comes back,
 * that a truncated frame returns null and leaves the reader index where it was, that a replayed
 * frame raises SecurityException, and that a frame with one altered byte fails its AEAD tag check
 * without disturbing what the receiver reads next.
 */
package CommonLibrary.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.Function;

import javax.crypto.AEADBadTagException;
import javax.crypto.spec.SecretKeySpec;

import CommonLibrary.Serialization.FramedPayload;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.Test;

class EncryptedFrameCodecTest {

    /**
     * Parses the decrypted payload back into an EncryptionType; the initial 0 is overwritten by
     * readFrom.
     */
    private static final Function<ByteBuf, FramedPayload> READ_TYPE = buf -> {
        var type = new EncryptionType(0);
        type.readFrom(buf);
        return type;
    };

    /**
     * Both sides need an initialized session with the same key for the receiver to open the
     * sender's frames.
     */
    private static CipherSession session() {
        var session = new CipherSession();
        session.initialize(new SecretKeySpec(new byte[32], "AES"));
        return session;
    }

    private static FramedPayload decrypt(ChannelHandlerContext ctx, CipherSession session, FrameType type,
                                         int envelope, ByteBuf in) {
        // The frame start is recorded before skipping the envelope, because decryptFrame needs
        // both the start and the position after the envelope: 2 bytes for the short-header frames
        // and 6 for the short plus int written by hand.
        int start = in.readerIndex();
        in.skipBytes(envelope);
        return EncryptedFrameCodec.decryptFrame(ctx, session, type, start, READ_TYPE, in);
    }

    @Test
    void framesDecryptInOrderAndTamperingIsRefused() {
        var ctx = new EmbeddedChannel(new ChannelInboundHandlerAdapter()).pipeline().firstContext();
        var sender = session();
        var receiver = session();
        var out = Unpooled.buffer();
        var online = FrameType.ONLINE_PLAY_REQUEST;
        var app = FrameType.APPLICATION_ASSISTANCE_REQUEST;
        EncryptedFrameCodec.encryptWithShortHeader(ctx, sender, online, (short) 7, EncryptionType.SYMMETRICAL, out);
        EncryptedFrameCodec.encryptWithShortHeader(ctx, sender, online, (short) 8, EncryptionType.ASYMMETRICAL, out);
        // The envelope for the third frame is written directly, and encryptFrame is told where it
        // begins.
        int envelopeStart = out.writerIndex();
        out.writeShort(1).writeInt(2);
        EncryptedFrameCodec.encryptFrame(ctx, sender, app, envelopeStart, EncryptionType.UNENCRYPTED, out);

        // A copy taken before any reads, so the first frame can be replayed after the receiver has
        // moved past it.
        var first = out.copy();
        assertEquals(EncryptionType.SYMMETRICAL, decrypt(ctx, receiver, online, 2, out));
        var partial = out.copy(out.readerIndex(), 10);
        assertNull(decrypt(ctx, receiver, online, 2, partial));
        // An incomplete frame yields null and rewinds to its start, so decoding can be retried
        // once more bytes arrive.
        assertEquals(0, partial.readerIndex());
        assertEquals(EncryptionType.ASYMMETRICAL, decrypt(ctx, receiver, online, 2, out));
        assertEquals(EncryptionType.UNENCRYPTED, decrypt(ctx, receiver, app, 6, out));
        // The receiver has already accepted three frames, so the first frame offered again is
        // refused.
        assertThrows(SecurityException.class, () -> decrypt(ctx, receiver, online, 2, first));

        var next = Unpooled.buffer();
        EncryptedFrameCodec.encryptWithShortHeader(ctx, sender, online, (short) 9, EncryptionType.UNKNOWN, next);
        var flipped = next.copy();
        // Flips the lowest bit of the last byte, which breaks the authentication check.
        flipped.setByte(flipped.writerIndex() - 1, flipped.getByte(flipped.writerIndex() - 1) ^ 1);
        assertThrows(AEADBadTagException.class, () -> decrypt(ctx, receiver, online, 2, flipped));
        // The failed attempt did not use up the receiver's state, so the genuine frame still
        // decrypts.
        assertEquals(EncryptionType.UNKNOWN, decrypt(ctx, receiver, online, 2, next));
    }
}
