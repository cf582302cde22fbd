/*
 * Byte-valued constants from 0 to 3 for how a payload is protected: unknown, unencrypted,
 * symmetric or asymmetric.
 */
package CommonLibrary.crypto;

import CommonLibrary.ByteEnum;

public class EncryptionType extends ByteEnum<EncryptionType>
{
    public static final EncryptionType UNKNOWN = new EncryptionType(0);

    public static final EncryptionType UNENCRYPTED = new EncryptionType(1);

    public static final EncryptionType SYMMETRICAL = new EncryptionType(2);

    public static final EncryptionType ASYMMETRICAL = new EncryptionType(3);

    public EncryptionType(int value)
    {
        super(value);
    }
}
