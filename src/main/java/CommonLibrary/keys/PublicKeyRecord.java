package CommonLibrary.keys;

import CommonLibrary.crypto.KeyEncoder;

import java.security.PublicKey;

// Holds a public key together with its encoded form
final class PublicKeyRecord {

    final PublicKey key;
    final byte[] encodedKey;

    /**
     * Encoding runs eagerly, so any failure from KeyEncoder surfaces when the record is built, not
     * later.
     */
    PublicKeyRecord(PublicKey key) {
        this.key = key;
        this.encodedKey = KeyEncoder.encode(key);
    }

}
