/*
 * Declares hashing of whole arrays, array ranges or buffers into byte digests.
 */
package CommonLibrary.digest;

import java.nio.ByteBuffer;

public interface Digest {
	int DIGEST_LENGTH = 32;
	byte[] digest(byte[] src);
	byte[] digest(byte[] src, int offset, int length);
	byte[] digest(ByteBuffer input);
}
