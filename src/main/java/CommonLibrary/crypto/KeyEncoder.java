/*
 * Returns a public key's X.509 encoding, refusing keys whose getFormat is not "X.509" or whose
 * getEncoded is null.
 */
package CommonLibrary.crypto;

import CommonLibrary.Exceptions.CommonException;

import java.security.PublicKey;

/**
 * Encodes public keys for storage and transfer.
 */
public final class KeyEncoder
{
    private KeyEncoder()
    {
        throw new CommonException("shouldn't call this");
    }

    /** Returns the key's standard X.509 encoding; a key without one is an IllegalArgumentException. */
    public static byte[] encode(PublicKey key)
    {
        byte[] encoded = key.getEncoded();
        // getEncoded returns null for a key with no encoding, and the format check keeps another
        // encoding from passing as X.509.
        if (encoded == null || !"X.509".equals(key.getFormat()))
            throw new IllegalArgumentException("Public key has no X.509 encoding: " + key.getAlgorithm());
        return encoded;
    }
}
