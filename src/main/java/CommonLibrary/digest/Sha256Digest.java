/*
 * Computes SHA-256 digests with one MessageDigest per thread, held in a ThreadLocal, so concurrent
 * callers never share hashing state; the whole-array form delegates to the range form.
 */
package CommonLibrary.digest;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Digest implements Digest {
	private static final ThreadLocal<MessageDigest> DIGEST_HOLDER = ThreadLocal.withInitial(Sha256Digest::createSha256Digest);

	private static MessageDigest createSha256Digest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException cause) {
			throw new RuntimeException(cause);
		}
	}

	@Override
	public byte[] digest(byte[] src) {
		return digest(src, 0, src.length);
	}
	
	@Override
	public byte[] digest(byte[] src, int offset, int length) {
		MessageDigest digest = DIGEST_HOLDER.get();
		// The per-thread instance is reused across calls, so reset clears anything pending from
		// earlier use and only this call's bytes are hashed.
		digest.reset();
		digest.update(src, offset, length);
		return digest.digest();
	}

	@Override
	public byte[] digest(ByteBuffer input) {
		MessageDigest digest = DIGEST_HOLDER.get();
		digest.reset();
		digest.update(input);
		return digest.digest();
	}
}
