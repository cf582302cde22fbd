/*
 * An immutable, package-private pair of width and height, read directly through its final fields.
 */
package CommonLibrary.image;

/**
 * Width and height of an image, as read from its header.
 */
final class ImageDimensions {
	final int width;
	final int height;

	ImageDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
