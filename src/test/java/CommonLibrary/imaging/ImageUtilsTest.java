/*
 * Renders a 200x100 red SVG to an image and checks its size and pixel colour, and transcodes the
 * SVG to a PNG file. It checks that a failed transcoding leaves no descriptor open on the output
 * file, by scanning the process's own descriptor list. It then checks point interpolation and the
 * transparency of an image made for the screen.
 */
package CommonLibrary.imaging;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilsTest {

    /**
     * Fills the whole 200x100 viewBox, so every rendered pixel is red and the 2:1 ratio can be
     * checked.
     */
    private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 200 100'>"
            + "<rect width='200' height='100' fill='red'/></svg>";

    @Test
    void rendersAndTranscodesSvg(@TempDir Path dir) throws Exception {
        BufferedImage image = ImageUtils.renderSvgStream(new ByteArrayInputStream(SVG.getBytes(StandardCharsets.UTF_8)), 32);
        // The size argument sets the height to 32, and the width keeps the 2:1 ratio, giving 64.
        assertEquals("64x32", image.getWidth() + "x" + image.getHeight());
        // The centre pixel must be fully opaque pure red.
        assertEquals(0xFFFF0000, image.getRGB(32, 16));

        File svg = dir.resolve("red.svg").toFile();
        Files.writeString(svg.toPath(), SVG);
        File png = dir.resolve("red.png").toFile();
        ImageUtils.transcodeSvgToPng(svg, png, 16);
        BufferedImage read = ImageIO.read(png);
        // Here the size 16 gives a 16x16 PNG.
        assertEquals("16x16", read.getWidth() + "x" + read.getHeight());

        // A failed transcoding still closes the files it opened.
        File broken = dir.resolve("broken.svg").toFile();
        // The markup is cut off inside the rect element, so parsing fails.
        Files.writeString(broken.toPath(), "<svg xmlns='http://www.w3.org/2000/svg'><rect");
        File brokenPng = dir.resolve("broken.png").toFile();
        assertThrows(RuntimeException.class, () -> ImageUtils.transcodeSvgToPng(broken, brokenPng, 16));
        assertFalse(isOpen(brokenPng));
    }

    /** Whether this process holds a descriptor on {@code file}, as listed in /proc/self/fd. */
    private static boolean isOpen(File file) throws IOException {
        // Each entry is a link to an open file; getCanonicalPath follows it, so it can be compared
        // with the target's canonical path.
        File[] descriptors = new File("/proc/self/fd").listFiles();
        for (File descriptor : descriptors)
            if (descriptor.getCanonicalPath().equals(file.getCanonicalPath())) return true;
        return false;
    }

    @Test
    void interpolatesPointsAndCreatesScreenImages() {
        // Four steps from (0,0) to (10,-5) give five points, with both endpoints kept exactly and
        // three points between them.
        Point[] points = ImageUtils.interpolatePoints(new Point[] {new Point(0, 0), new Point(10, -5)}, 4);
        assertArrayEquals(new Point[] {new Point(0, 0), new Point(3, -2), new Point(6, -3), new Point(8, -4),
                new Point(10, -5)}, points);

        BufferedImage compatible = ImageUtils.createCompatibleImage(20, 10);
        assertEquals(20, compatible.getWidth());
        // The compatible image is expected to support fully transparent pixels, but not partial
        // alpha.
        assertEquals(Transparency.BITMASK, compatible.getTransparency());
    }
}
