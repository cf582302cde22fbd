package CommonLibrary.keys;

import CommonLibrary.crypto.KeyEncoder;

import java.security.PublicKey;

// Holds a public key together with its encoded form and a signature
final class SignedPublicKeyRecord {

    final PublicKey key;
    final byte[] encodedKey;
    final byte[] signature;

    /**
     * The signature is stored as passed. Nothing here checks that it matches encodedKey.
     */
    SignedPublicKeyRecord(PublicKey key, byte[] sig) {
        this.key = key;
        this.encodedKey = KeyEncoder.encode(key);
        this.signature = sig;
    }

}
