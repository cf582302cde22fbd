package CommonLibrary.crypto;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto state. Symmetric payload frames use direction-specific derived keys and per-direction frame sequences.
 */
public class CipherSession
{
    private static final String MAC_ALGORITHM = "HmacSHA256";
    private static final byte[] KEY_DERIVATION_LABEL
            = "BoardGames/WireTrafficKey/v2\u0000".getBytes(StandardCharsets.UTF_8);

    public SecretKey masterKey;

    public Cipher cipher;

    public SecureRandom random;

    public byte[] nonce;

    private final SecretKey[] directionalKeys = new SecretKey[4];

    private final long[] sendSequences = new long[4];

    private final long[] receiveSequences = new long[4];

    public void initialize(SecretKey masterKey)
    {
        try
        {
            this.masterKey = masterKey;
            this.cipher = Cipher.getInstance("AES/GCM/NoPadding");
            this.random = new SecureRandom();
            this.nonce = new byte[12];
            Arrays.fill(this.directionalKeys, null);
            Arrays.fill(this.sendSequences, 0L);
            Arrays.fill(this.receiveSequences, 0L);
        }
        catch (NoSuchPaddingException | NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }

    SecretKey deriveKey(FrameType frameType)
    {
        int index = frameType.getIndex();
        SecretKey directionalKey = this.directionalKeys[index];
        if (directionalKey != null)
            return directionalKey;

        byte[] master = this.masterKey == null ? null : this.masterKey.getEncoded();
        if (master == null || master.length == 0)
            throw new IllegalStateException("Symmetric master key is unavailable");

        try
        {
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(new SecretKeySpec(master, MAC_ALGORITHM));
            mac.update(KEY_DERIVATION_LABEL);
            frameType.updateMac(mac);
            byte[] derived = mac.doFinal();
            SecretKey derivedKey = new SecretKeySpec(derived, "AES");
            Arrays.fill(derived, (byte) 0);
            this.directionalKeys[index] = derivedKey;
            return derivedKey;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to derive directional traffic key", e);
        }
        finally
        {
            Arrays.fill(master, (byte) 0);
        }
    }

    long nextSendSequence(FrameType frameType)
    {
        long sequence = this.sendSequences[frameType.getIndex()];
        if (sequence == Long.MAX_VALUE)
            throw new IllegalStateException("Encrypted frame sequence exhausted; reconnect before sending more data");
        return sequence;
    }

    void advanceSendSequence(FrameType frameType, long expectedSequence)
    {
        int index = frameType.getIndex();
        if (this.sendSequences[index] != expectedSequence)
            throw new IllegalStateException("Concurrent encrypted frame sequence change");
        this.sendSequences[index] = expectedSequence + 1L;
    }

    void checkReceiveSequence(FrameType frameType, long sequence)
    {
        long expected = this.receiveSequences[frameType.getIndex()];
        if (sequence != expected)
            throw new SecurityException("Rejected encrypted frame sequence " + sequence
                    + " for " + frameType + " (expected " + expected + ")");
    }

    void advanceReceiveSequence(FrameType frameType, long expectedSequence)
    {
        int index = frameType.getIndex();
        if (this.receiveSequences[index] != expectedSequence)
            throw new SecurityException("Encrypted frame sequence changed during verification");
        if (expectedSequence == Long.MAX_VALUE)
            throw new SecurityException("Encrypted frame sequence exhausted");
        this.receiveSequences[index] = expectedSequence + 1L;
    }
}
