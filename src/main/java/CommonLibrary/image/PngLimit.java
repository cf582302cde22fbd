/*
 * Encodes an image as PNG and returns the bytes only when they fit a byte budget, otherwise a
 * shared empty array; the image is flushed after each encoding attempt.
 */
package CommonLibrary.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PngLimit {
	private static final byte[] EMPTY = new byte[0];

	private PngLimit() {
		// hide it
	}

	public static byte[] encodePngWithinLimit(BufferedImage image, int maximumBytes) throws IOException {
		if (maximumBytes < 0) {
			throw new IllegalArgumentException("maximumBytes must not be negative");
		}
		if (image == null) {
			return EMPTY;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			if (!ImageIoUtils.writeImage(image, "png", bout)) {
				return EMPTY;
			}
			byte[] buf = bout.toByteArray();
			// A limit of zero rejects any non-empty PNG.
			return buf.length <= maximumBytes ? buf : EMPTY;
		} finally {
			image.flush();
		}
	}
}
