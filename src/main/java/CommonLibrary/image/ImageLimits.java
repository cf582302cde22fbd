package CommonLibrary.image;

/**
 * Bounds that {@link ImageIoUtils} checks before and after decoding an image.
 */
public record ImageLimits(int maxEncodedBytes, int maxSourceWidth, int maxSourceHeight, long maxSourcePixels,
		long maxDecodedBytes) {
}
