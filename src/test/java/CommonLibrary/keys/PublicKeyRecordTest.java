/*
 * Checks that PublicKeyRecord keeps a key's X.509 encoding and refuses keys in any other format.
 * The first test round-trips generated EC and RSA keys through KeyFactory and compares the result
 * with SignedPublicKeyRecord's encoding. The second passes in a hand-made key that reports the RAW
 * format.
 */
package CommonLibrary.keys;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class PublicKeyRecordTest {

    @Test
    void holdsTheKeysX509Encoding() throws Exception {
        for (String algorithm : new String[] {"EC", "RSA"}) {
            PublicKey key = KeyPairGenerator.getInstance(algorithm).generateKeyPair().getPublic();
            var record = new PublicKeyRecord(key);
            // Decoding encodedKey as an X509EncodedKeySpec and getting back an equal key shows the
            // record holds the complete X.509 bytes.
            var decoded = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(record.encodedKey));
            assertEquals(key, decoded);
            // The one-byte second argument plays no part in the check; only the two encodedKey
            // arrays are compared.
            assertArrayEquals(record.encodedKey, new SignedPublicKeyRecord(key, new byte[1]).encodedKey);
        }
    }

    @Test
    void refusesKeyWithoutX509Encoding() {
        // The key reports format "RAW" and four zero bytes, and the constructor is expected to
        // reject it with IllegalArgumentException.
        PublicKey raw = new PublicKey() {
            public String getAlgorithm() { return "raw"; }
            public String getFormat() { return "RAW"; }
            public byte[] getEncoded() { return new byte[4]; }
        };
        assertThrows(IllegalArgumentException.class, () -> new PublicKeyRecord(raw));
    }
}
