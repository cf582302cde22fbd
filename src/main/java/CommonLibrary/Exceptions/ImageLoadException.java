package CommonLibrary.Exceptions;

import java.nio.file.Path;

/**
 * Exception wrapper for failed image loading operations.
 * Provides context about which file failed to load.
 */
public class ImageLoadException extends RuntimeException {
	
	private final Path imagePath;
	
	public ImageLoadException(String message, Path imagePath) {
		super(message);
		// The path is kept exactly as the caller passed it, null included.
		this.imagePath = imagePath;
	}
	
	public Path getImagePath() {
		return imagePath;
	}
}
