/*
 * Checks Sha256Digest against the well-known SHA-256 test vector for "abc", once through the
 * byte-array overload and once through the ByteBuffer overload, which must give the same hex
 * string.
 */
package CommonLibrary.digest;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.*;

class Sha256DigestTest {

    @Test
    void digestsAbc() {
        String expected = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        Digest digest = new Sha256Digest();
        assertEquals(expected, HexFormat.of().formatHex(digest.digest(abc)));
        // The ByteBuffer overload must read the wrapped bytes and give the same digest as the
        // array form.
        assertEquals(expected, HexFormat.of().formatHex(digest.digest(ByteBuffer.wrap(abc))));
    }
}
