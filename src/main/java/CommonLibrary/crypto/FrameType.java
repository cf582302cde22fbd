/*
 * Four fixed frame types, each with a four-byte prefix, an expected envelope length and a slot
 * index from 0 to 3 into the session's key and sequence arrays. The prefix is used in three
 * places: it starts the AES-GCM nonce, it is fed into the HMAC key derivation, and it leads the
 * AAD.
 */
package CommonLibrary.crypto;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Authenticated direction and channel bound into every symmetric payload and checked before deserialization.
 */
public final class FrameType
{
    /**
     * Equals the length of every prefix array, leaving 8 of the 12 nonce bytes for the sequence.
     */
    static final int PREFIX_LENGTH = 4;

    private static final byte[] APP_REQUEST_AAD = { 'A', 'A', 'R', 'Q' };

    private static final byte[] APP_RESPONSE_AAD = { 'A', 'A', 'R', 'S' };

    private static final byte[] ONLINE_REQUEST_AAD = { 'O', 'P', 'R', 'Q' };

    private static final byte[] ONLINE_RESPONSE_AAD = { 'O', 'P', 'R', 'S' };

    /**
     * Application frames expect a six-byte envelope and online frames a two-byte envelope, as
     * checked by checkEnvelope.
     */
    public static final FrameType APPLICATION_ASSISTANCE_REQUEST
            = new FrameType("APPLICATION_ASSISTANCE_REQUEST",
            APP_REQUEST_AAD, 6, 0);

    public static final FrameType APPLICATION_ASSISTANCE_RESPONSE
            = new FrameType("APPLICATION_ASSISTANCE_RESPONSE",
            APP_RESPONSE_AAD, 6, 1);

    public static final FrameType ONLINE_PLAY_REQUEST
            = new FrameType("ONLINE_PLAY_REQUEST",
            ONLINE_REQUEST_AAD, 2, 2);

    public static final FrameType ONLINE_PLAY_RESPONSE
            = new FrameType("ONLINE_PLAY_RESPONSE",
            ONLINE_RESPONSE_AAD, 2, 3);

    private final String name;

    private final byte[] aad;

    private final int aadLength;

    private final int index;

    private FrameType(String name, byte[] aad, int aadLength, int index)
    {
        this.name = name;
        this.aad = aad;
        this.aadLength = aadLength;
        this.index = index;
    }

    void applyAad(Cipher cipher)
    {
        cipher.updateAAD(this.aad);
    }

    int getAadLength()
    {
        return this.aadLength;
    }

    int getIndex()
    {
        return this.index;
    }

    void writeNonce(byte[] nonce, long sequence)
    {
        if (nonce == null || nonce.length != 12)
            throw new IllegalArgumentException("AES-GCM nonce must contain exactly 12 bytes");
        if (sequence < 0L)
            throw new IllegalArgumentException("Frame sequence must not be negative");

        // Example: ONLINE_PLAY_REQUEST with sequence 1 gives 'O','P','R','Q' followed by seven
        // zero bytes and 0x01.
        System.arraycopy(this.aad, 0, nonce, 0, this.aad.length);
        for (int index = 0; index < Long.BYTES; index++)
            nonce[this.aad.length + index] = (byte)(sequence >>> (7 - index) * Byte.SIZE);
    }

    /**
     * Distinct prefixes give each frame type a distinct derived key.
     */
    void updateMac(Mac mac)
    {
        mac.update(this.aad);
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
