/*
 * Encodes a 400x200 PNG and decodes it under ImageLimits, both at full size and fitted into a box.
 * It also resizes it to JPEG and checks the JPEG header, and checks that decoding fails once the
 * dimension or byte limits are lowered. A PNG that cannot fit its size limit gives back an empty
 * array.
 */
package CommonLibrary.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOException;

import org.junit.jupiter.api.Test;

class ImageIoUtilsTest {

    @Test
    void decodesAndResizesWithinLimits() throws Exception {
        var image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        var png = new ByteArrayOutputStream();
        assertTrue(ImageIoUtils.writeImage(image, "png", png));
        byte[] bytes = png.toByteArray();
        var limits = new ImageLimits(1 << 20, 1000, 1000, 1_000_000, 10_000_000);

        BufferedImage decoded = ImageIoUtils.decode(bytes, limits);
        assertEquals(400, decoded.getWidth());
        // Fitting 400x200 into 100x100 keeps the 2:1 ratio, so the result is 100x50.
        BufferedImage boxed = ImageIoUtils.decode(bytes, limits, 100, 100);
        assertEquals("100x50", boxed.getWidth() + "x" + boxed.getHeight());

        byte[] jpeg = ImageIoUtils.resizeToJpeg(bytes, limits, 100, 0.8f);
        // A JPEG stream begins with the bytes FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        BufferedImage small = ImageIoUtils.decode(jpeg);
        assertEquals("100x50", small.getWidth() + "x" + small.getHeight());

        var tooSmall = new ImageLimits(1 << 20, 100, 100, 1_000_000, 10_000_000);
        // Lowering the second and third limits from 1000 to 100 makes the 400-pixel width too
        // large, so decoding fails.
        assertThrows(IIOException.class, () -> ImageIoUtils.decode(bytes, tooSmall));
        var fewBytes = new ImageLimits(1 << 20, 1000, 1000, 1_000_000, 1000);
        // Lowering only the last limit to 1000 makes decoding of the same bytes fail.
        assertThrows(IIOException.class, () -> ImageIoUtils.decode(bytes, fewBytes));
        // No PNG of this image fits in 10 bytes, so the result is empty rather than an exception.
        assertEquals(0, PngLimit.encodePngWithinLimit(image, 10).length);
    }
}
