/*
 * Decodes images through ImageIO, optionally under resource limits and an output box, and encodes
 * JPEG or other formats. Limited decodes check the encoded length, then the header dimensions,
 * then a decoded memory estimate measured from the destination sample model, and check the actual
 * image again after reading. With an output box, a binary-searched subsampling factor shrinks the
 * read and scaleToFit then fits the box exactly. resizeToJpeg chains a limited decode, a
 * white-backed redraw and a JPEG encode.
 */
package CommonLibrary.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class ImageIoUtils {
	private ImageIoUtils() {
		// hide it
	}

	/**
	 * Decodes without limits or scaling; returns null when no installed reader recognises the
	 * data.
	 */
	public static BufferedImage decode(byte[] input) throws IOException {
		if (input == null) {
			throw new IllegalArgumentException("input == null!");
		}
		return decode(new ByteArrayInputStream(input));
	}

	/**
	 * Applies every limit check but never subsamples or scales, since zero output bounds disable
	 * both.
	 */
	public static BufferedImage decode(byte[] input, ImageLimits limits) throws IOException {
		checkEncodedInput(input, limits);
		return decodeImage(new ByteArrayInputStream(input), limits, 0, 0);
	}

	/**
	 * Bounds must be positive because zero is the internal marker for no scaling; the result fits
	 * within the box after subsampling and scaleToFit.
	 */
	public static BufferedImage decode(byte[] input, ImageLimits limits, int maximumOutputWidth,
			int maximumOutputHeight) throws IOException {
		checkEncodedInput(input, limits);
		if (maximumOutputWidth <= 0) {
			throw new IllegalArgumentException("maximumOutputWidth must be positive");
		}
		if (maximumOutputHeight <= 0) {
			throw new IllegalArgumentException("maximumOutputHeight must be positive");
		}
		return decodeImage(new ByteArrayInputStream(input), limits, maximumOutputWidth, maximumOutputHeight);
	}

	/**
	 * Null limits skip every dimension and size check, and the caller's stream is left open.
	 */
	public static BufferedImage decode(InputStream input) throws IOException {
		if (input == null) {
			throw new IllegalArgumentException("input == null!");
		}
		return decodeImage(input, null, 0, 0);
	}

	/**
	 * Zero output bounds mean no subsampling or scaling, null limits mean no checks; the reader is
	 * disposed on every path.
	 */
	private static BufferedImage decodeImage(InputStream input, ImageLimits limits, int maximumOutputWidth,
			int maximumOutputHeight) throws IOException {
		try (MemoryCacheImageInputStream iis = new MemoryCacheImageInputStream(new NonClosingInputStream(input))) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext()) {
				// No reader recognises the format, so null is returned instead of an exception.
				return null;
			}
			ImageReader reader = readers.next();
			try {
				ImageReadParam param = reader.getDefaultReadParam();
				// Seeking forward only lets the memory cache drop bytes already read; metadata is
				// ignored.
				reader.setInput(iis, true, true);
				ImageDimensions source = null;
				try {
					if (limits != null) {
						// Only header dimensions are needed here, so oversized images are refused
						// before reader.read decodes any pixels.
						source = checkSourceDimensions(reader.getWidth(0), reader.getHeight(0), limits);
					}
					if (source != null) {
						// The type is fixed on param so the size estimate describes the same
						// layout the reader is then asked to produce.
						ImageTypeSpecifier destinationType = prepareDestinationType(reader, param);
						if (maximumOutputWidth > 0) {
							int subsampling = computeSubsampling(source.width, source.height, maximumOutputWidth,
									maximumOutputHeight, destinationType, limits);
							param.setSourceSubsampling(subsampling, subsampling, 0, 0);
							// Rechecked because the search returns its upper bound when no factor
							// fits, leaving that case to fail here.
							checkDecodedSize(ceilDiv(source.width, subsampling), ceilDiv(source.height, subsampling),
									destinationType, limits);
						} else {
							checkDecodedSize(source.width, source.height, destinationType, limits);
						}
					}
					BufferedImage image = reader.read(0, param);
					if (image != null && limits != null) {
						try {
							// The returned image may use a different layout than estimated, so its
							// own type is checked, and it is flushed before rethrowing.
							ImageTypeSpecifier actualType = ImageTypeSpecifier.createFromRenderedImage(image);
							checkDecodedSize(image.getWidth(), image.getHeight(), actualType, limits);
						} catch (IOException cause) {
							image.flush();
							throw cause;
						}
					}
					if (image == null || maximumOutputWidth == 0) {
						return image;
					}
					return scaleToFit(image, maximumOutputWidth, maximumOutputHeight);
				} catch (RuntimeException cause) {
					// IIOException is an IOException and passes untouched; only runtime failures
					// from the reader, sample models or drawing are wrapped.
					throw new IIOException(cause.toString(), cause);
				}
			} finally {
				reader.dispose();
			}
		}
	}

	/**
	 * Null arguments raise IllegalArgumentException; oversized encoded data raises IIOException
	 * before decoding starts.
	 */
	private static void checkEncodedInput(byte[] input, ImageLimits limits) throws IIOException {
		if (input == null) {
			throw new IllegalArgumentException("input == null!");
		}
		if (limits == null) {
			throw new IllegalArgumentException("limits == null!");
		}
		if (input.length > limits.maxEncodedBytes()) {
			throw new IIOException(
					"Encoded image length " + input.length + " exceeds limit " + limits.maxEncodedBytes());
		}
	}

	/**
	 * Example: a 5000x4000 header under 6000x6000 edge limits and a 16,000,000 pixel limit passes
	 * the edge checks but fails at 20,000,000 pixels.
	 */
	private static ImageDimensions checkSourceDimensions(int width, int height, ImageLimits limits) throws IIOException {
		if (width <= 0 || height <= 0) {
			throw new IIOException("Image has invalid source dimensions " + width + "x" + height);
		}
		if (width > limits.maxSourceWidth() || height > limits.maxSourceHeight()) {
			throw new IIOException("Image source dimensions " + width + "x" + height + " exceed limits "
					+ limits.maxSourceWidth() + "x" + limits.maxSourceHeight());
		}
		long sourcePixels = multiplyChecked(width, height, "source pixel count");
		if (sourcePixels > limits.maxSourcePixels()) {
			throw new IIOException(
					"Image source pixel count " + sourcePixels + " exceeds limit " + limits.maxSourcePixels());
		}
		return new ImageDimensions(width, height);
	}

	private static ImageTypeSpecifier prepareDestinationType(ImageReader reader, ImageReadParam param)
			throws IOException {
		// A type already on param wins; otherwise the reader's first offered type is used.
		ImageTypeSpecifier configured = param.getDestinationType();
		if (configured != null) {
			return configured;
		}
		Iterator<ImageTypeSpecifier> types = reader.getImageTypes(0);
		if (!types.hasNext()) {
			throw new IIOException("Image reader did not provide a destination type");
		}
		ImageTypeSpecifier selected = types.next();
		param.setDestinationType(selected);
		return selected;
	}

	private static void checkDecodedSize(int width, int height, ImageTypeSpecifier destinationType, ImageLimits limits)
			throws IIOException {
		if (width <= 0 || height <= 0) {
			throw new IIOException("Image reader produced invalid dimensions " + width + "x" + height);
		}
		long bytes = estimateStorageBytes(destinationType, width, height);
		if (bytes > limits.maxDecodedBytes()) {
			throw new IIOException("Image decoded size " + bytes + " bytes exceeds limit " + limits.maxDecodedBytes());
		}
	}

	// Binary search for the smallest subsampling factor, starting from the dimension-based estimate,
	// whose decoded size fits the limits.
	private static int computeSubsampling(int sourceWidth, int sourceHeight, int maximumOutputWidth,
			int maximumOutputHeight, ImageTypeSpecifier destinationType, ImageLimits limits) throws IIOException {
		// Taking the smaller of the two ratios keeps the subsampled image at least as large as the
		// box on both axes, unless the memory limit forces a larger factor, so scaleToFit does the
		// exact fit. Example: 4000x3000 into 800x600 gives min(5, 5) = 5.
		int dimensionEstimate = Math.max(1, sourceWidth / maximumOutputWidth);
		dimensionEstimate = Math.min(dimensionEstimate, Math.max(1, sourceHeight / maximumOutputHeight));
		int low = Math.max(1, dimensionEstimate);
		// This factor shrinks the longer edge to one pixel, the largest worth trying.
		int high = Math.max(sourceWidth, sourceHeight);
		while (low < high) {
			// Assumes storage shrinks as the factor grows: high stays on a fitting or the initial
			// factor, low moves past failing ones.
			int middle = low + (high - low) / 2;
			if (fitsWithSubsampling(sourceWidth, sourceHeight, middle, destinationType, limits)) {
				high = middle;
			} else {
				low = middle + 1;
			}
		}
		return low;
	}

	private static boolean fitsWithSubsampling(int sourceWidth, int sourceHeight, int subsampling,
			ImageTypeSpecifier destinationType, ImageLimits limits) throws IIOException {
		// Rounds up, so with factor 5 a 4001-pixel edge keeps 801 pixels.
		int scaledWidth = ceilDiv(sourceWidth, subsampling);
		int scaledHeight = ceilDiv(sourceHeight, subsampling);
		return estimateStorageBytes(destinationType, scaledWidth, scaledHeight) <= limits.maxDecodedBytes();
	}

	private static long estimateStorageBytes(ImageTypeSpecifier destinationType, int width, int height)
			throws IIOException {
		SampleModel model;
		try {
			// A sample model of the chosen type at this size exposes the strides and offsets
			// measured below.
			model = destinationType.getSampleModel(width, height);
		} catch (IllegalArgumentException cause) {
			throw new IIOException("Image destination sample model is invalid", cause);
		}
		long storageElements;
		if (model instanceof ComponentSampleModel) {
			storageElements = componentStorageElements((ComponentSampleModel) model);
		} else if (model instanceof SinglePixelPackedSampleModel) {
			storageElements = packedStorageElements((SinglePixelPackedSampleModel) model);
		} else if (model instanceof MultiPixelPackedSampleModel) {
			storageElements = multiPixelStorageElements((MultiPixelPackedSampleModel) model);
		} else {
			// Unknown layouts are refused rather than estimated, so limits never pass on an
			// unmeasured model.
			throw new IIOException("Unsupported image destination sample model " + model.getClass().getName());
		}
		if (storageElements <= 0) {
			throw new IIOException("Image destination has invalid storage size " + storageElements);
		}
		int elementSize;
		try {
			elementSize = DataBuffer.getDataTypeSize(model.getDataType());
		} catch (IllegalArgumentException cause) {
			throw new IIOException("Image destination has an unsupported data type", cause);
		}
		if (elementSize <= 0) {
			throw new IIOException("Image destination has invalid element size " + elementSize);
		}
		long bits = multiplyChecked(storageElements, elementSize, "decoded storage bit count");
		// Rounds bits up to whole bytes: 10 one-bit elements make 2 bytes; 5,000 32-bit elements
		// make 20,000 bytes.
		return bits / Byte.SIZE + (bits % Byte.SIZE == 0 ? 0 : 1);
	}

	/**
	 * Spans from the first to the last element any band touches, times one more than the highest
	 * bank index. Example: 100x50 interleaved RGB with offsets 0,1,2, pixel stride 3 and scanline
	 * stride 300 gives 3 + 297 + 14,700 = 15,000.
	 */
	private static long componentStorageElements(ComponentSampleModel model) throws IIOException {
		long maxBandOffset = 0;
		for (int offset : model.getBandOffsets()) {
			maxBandOffset = Math.max(maxBandOffset, offset);
		}
		long maxBank = 0;
		for (int bank : model.getBankIndices()) {
			maxBank = Math.max(maxBank, bank);
		}
		long storage = addChecked(maxBandOffset + 1, multiplyChecked(Math.abs((long) model.getPixelStride()),
				(long) model.getWidth() - 1, "component pixel stride"), "component pixel storage");
		storage = addChecked(storage, multiplyChecked(Math.abs((long) model.getScanlineStride()),
				(long) model.getHeight() - 1, "component scanline stride"), "component scanline storage");
		return multiplyChecked(storage, maxBank + 1, "component bank storage");
	}

	/**
	 * Full strides for all rows but the last, plus width elements for that row: 100x50 with stride
	 * 100 gives 4,900 + 100 = 5,000.
	 */
	private static long packedStorageElements(SinglePixelPackedSampleModel model) throws IIOException {
		long storage = multiplyChecked(Math.abs((long) model.getScanlineStride()), (long) model.getHeight() - 1,
				"packed scanline storage");
		return addChecked(storage, model.getWidth(), "packed pixel storage");
	}

	/**
	 * Whole scanlines for every row plus the data bit offset rounded up to elements; offset 0 adds
	 * nothing.
	 */
	private static long multiPixelStorageElements(MultiPixelPackedSampleModel model) throws IIOException {
		long scanlines = multiplyChecked(Math.abs((long) model.getScanlineStride()), model.getHeight(),
				"multi-pixel packed scanline storage");
		int elementSize = DataBuffer.getDataTypeSize(model.getDataType());
		long bitOffset = model.getDataBitOffset();
		long offsetSlots = (bitOffset + elementSize - 1) / elementSize;
		return addChecked(scanlines, offsetSlots, "multi-pixel packed storage");
	}

	/**
	 * Widening to long keeps value + divisor - 1 from overflowing near Integer.MAX_VALUE; callers
	 * always pass a divisor of at least one.
	 */
	private static int ceilDiv(int value, int divisor) {
		return (int) (((long) value + divisor - 1) / divisor);
	}

	/**
	 * Overflow becomes an IIOException with a readable description, like other limit failures,
	 * instead of a wrapped ArithmeticException.
	 */
	private static long multiplyChecked(long left, long right, String description) throws IIOException {
		try {
			return Math.multiplyExact(left, right);
		} catch (ArithmeticException cause) {
			throw new IIOException("Image " + description + " exceeds supported range", cause);
		}
	}

	private static long addChecked(long left, long right, String description) throws IIOException {
		try {
			return Math.addExact(left, right);
		} catch (ArithmeticException cause) {
			throw new IIOException("Image " + description + " exceeds supported range", cause);
		}
	}

	/**
	 * Keeps the aspect ratio and never upscales: 1000x500 into 800x600 uses min(0.8, 1.2) = 0.8
	 * for 800x400. The source is flushed after drawing.
	 */
	private static BufferedImage scaleToFit(BufferedImage source, int maximumWidth, int maximumHeight) {
		if (source.getWidth() <= maximumWidth && source.getHeight() <= maximumHeight) {
			return source;
		}
		double scale = Math.min((double) maximumWidth / source.getWidth(),
				(double) maximumHeight / source.getHeight());
		// Rounding can reach zero on very thin images, so each edge is clamped to one pixel.
		int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
		int imageType = source.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB
				: BufferedImage.TYPE_INT_RGB;
		BufferedImage scaled = new BufferedImage(width, height, imageType);
		Graphics2D graphics = scaled.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			graphics.drawImage(source, 0, 0, width, height, null);
		} finally {
			graphics.dispose();
		}
		source.flush();
		return scaled;
	}

	/**
	 * Decodes under limits without subsampling, shrinks so the longer edge is at most maximumEdge,
	 * and encodes at quality in (0, 1]. The source is flushed even when encoding fails.
	 */
	public static byte[] resizeToJpeg(byte[] input, ImageLimits limits, int maximumEdge, float quality)
			throws IOException {
		if (maximumEdge <= 0) {
			throw new IllegalArgumentException("maximumEdge must be positive");
		}
		if (quality <= 0 || quality > 1) {
			throw new IllegalArgumentException("quality must be within 0..1");
		}
		BufferedImage source = decode(input, limits);
		if (source == null) {
			throw new IOException("The image decoder rejected the encoded image");
		}
		try {
			int sourceWidth = source.getWidth();
			int sourceHeight = source.getHeight();
			int outputWidth = scaledEdge(sourceWidth, sourceWidth, sourceHeight, maximumEdge);
			int outputHeight = scaledEdge(sourceHeight, sourceWidth, sourceHeight, maximumEdge);
			BufferedImage output = new BufferedImage(outputWidth, outputHeight,
					BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = output.createGraphics();
			try {
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
				graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
						RenderingHints.VALUE_COLOR_RENDER_QUALITY);
				// The RGB buffer has no alpha, so transparent pixels are drawn over white instead
				// of the buffer's default black.
				graphics.setColor(Color.WHITE);
				graphics.fillRect(0, 0, outputWidth, outputHeight);
				graphics.drawImage(source, 0, 0, outputWidth, outputHeight, null);
			} finally {
				graphics.dispose();
			}
			byte[] encoded = writeJpeg(output, quality);
			output.flush();
			return encoded;
		} finally {
			source.flush();
		}
	}

	/**
	 * Both edges share one ratio and small images stay as they are: 4000x3000 with maximumEdge
	 * 1000 gives 1000x750.
	 */
	private static int scaledEdge(int edge, int width, int height, int maximumEdge) {
		int longEdge = Math.max(width, height);
		if (longEdge <= maximumEdge) {
			return edge;
		}
		return Math.max(1, Math.round((float) edge * maximumEdge / longEdge));
	}

	private static byte[] writeJpeg(BufferedImage image, float quality) throws IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
		if (!writers.hasNext()) {
			throw new IOException("No JPEG writer is available");
		}
		ImageWriter writer = writers.next();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream imageOutput = new MemoryCacheImageOutputStream(output)) {
			writer.setOutput(imageOutput);
			ImageWriteParam param = writer.getDefaultWriteParam();
			// Compression quality can only be set once the mode is MODE_EXPLICIT.
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			writer.dispose();
		}
		// Read only after closing the image stream has pushed its cached bytes into output.
		return output.toByteArray();
	}

	/**
	 * Returns false when ImageIO has no writer for formatName; the wrapper lets closing the image
	 * stream flush into output without closing it.
	 */
	public static boolean writeImage(RenderedImage im, String formatName, OutputStream output) throws IOException {
		if (im == null) {
			throw new IllegalArgumentException("im == null!");
		}
		if (formatName == null) {
			throw new IllegalArgumentException("formatName == null!");
		}
		if (output == null) {
			throw new IllegalArgumentException("output == null!");
		}
		try (MemoryCacheImageOutputStream imageOutput = new MemoryCacheImageOutputStream(
				new FlushOnCloseOutputStream(output))) {
			return ImageIO.write(im, formatName, imageOutput);
		}
	}
}
