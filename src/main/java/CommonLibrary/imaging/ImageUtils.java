package CommonLibrary.imaging;

import CommonLibrary.Parsing.StringSplitter;
import CommonLibrary.image.ImageIoUtils;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;

public class ImageUtils
{
    public static Image scaleTo(Image image, int width, int height)
    {
        // A negative width or height keeps the aspect ratio. The returned image may be produced
        // lazily, when it is first drawn.
        return image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    }

    public static Image scale(Image image, int size)
    {
        // Both sides get the same size, so a non-square image is distorted.
        return image.getScaledInstance(size, size, Image.SCALE_SMOOTH);
    }

    public static Document loadSvgDocument(File input)
    {
        try
        {
            String parser = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);

            // The stream is closed once parsing ends; "source" is passed as the document URI.
            try (InputStream inputStream = input.toURI().toURL().openStream())
            {
                return factory.createDocument("source", inputStream);
            }
        }
        catch (IOException e)
        {
            // Rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads SVG file and converts it to PNG format image
     *
     * @param inputSvgFile  file to read from
     * @param outputPngFile output PNG image
     * @param size          width and height of the PNG image in pixels
     */
    public static void transcodeSvgToPng(File inputSvgFile, File outputPngFile, float size)
    {
        // Both streams are closed however transcoding ends.
        try (FileInputStream fileInputStream = new FileInputStream(inputSvgFile);
             FileOutputStream fileOutputStream = new FileOutputStream(outputPngFile))
        {
            TranscoderInput transcoderInput = new TranscoderInput(fileInputStream);
            TranscoderOutput transcoderOutput = new TranscoderOutput(fileOutputStream);
            PNGTranscoder transcoder = new PNGTranscoder();
            // Both hints get the same value, so the PNG is size x size pixels.
            transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, size);
            transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, size);
            transcoder.transcode(transcoderInput, transcoderOutput);
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (TranscoderException | IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads SVG file and returns BufferedImage of given <code>size</code>.<br>
     * Width and height will be the same.
     * @return buffered image
     */
    public static BufferedImage renderSvgFile(File svgFile, float size)
    {
        Document svgDocument = loadSvgDocument(svgFile);
        return renderSvg(new TranscoderInput(svgDocument), size);
    }

    /**
     * Reads SVG input stream and returns BufferedImage with the given height <code>size</code>.
     * The width follows the aspect ratio of the view box, if one is defined.
     * @param inputSvgStream SVG input stream to read from
     * @param size image height in pixels
     * @return image
     */
    public static BufferedImage renderSvgStream(InputStream inputSvgStream, float size)
    {
        try
        {
            String parser = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory documentFactory = new SAXSVGDocumentFactory(parser);
            Document svgDocument = documentFactory.createDocument("source", inputSvgStream);

            PNGTranscoder pngTranscoder = new PNGTranscoder();
            // Only the height is fixed here; the width comes from the view box. Example: viewBox
            // "0 0 200 100" and size 32 give a ratio of 2 and a 64 x 32 image.
            pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, size);

            float aspectRatio = getAspectRatio(svgDocument);
            // Without a usable view box, no width hint is set and only the height hint applies.
            if (aspectRatio > 0)
                pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, size * aspectRatio);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            pngTranscoder.transcode(new TranscoderInput(svgDocument), new TranscoderOutput(outputStream));
            outputStream.flush();

            return ImageIoUtils.decode(outputStream.toByteArray());
        }
        catch (TranscoderException | IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrieves aspect ratio parameter from the SVG document.
     *
     * @param svgDocument SVG document
     * @return aspect ratio (width / height) or 0.0F if no aspect ratio is defined or could not be retrieved
     */
    private static float getAspectRatio(Document svgDocument)
    {
        // DOM getAttribute returns an empty string, not null, when the attribute is missing, hence
        // the blank check.
        String viewBoxAttribute = svgDocument.getDocumentElement().getAttribute("viewBox");

        if (viewBoxAttribute.isBlank())
            return 0.0F;

        // A view box is min-x, min-y, width, height, separated by spaces or commas. Only the last
        // two matter, and any other count counts as no ratio.
        List<String> values = StringSplitter.splitAny(viewBoxAttribute.trim(), " ,");

        if (values.size() != 4)
            return 0.0F;

        try
        {
            String widthValue = values.get(2);
            String heightValue = values.get(3);
            float width = Float.parseFloat(widthValue);
            float height = Float.parseFloat(heightValue);

            // Zero or negative sizes would give a zero, negative or infinite ratio, so they also
            // yield 0.
            if (width > 0 && height > 0)
                return width / height;
        }
        catch (NumberFormatException e)
        {
            // can ignore
        }

        return 0.0F;
    }

    /**
     * Reads SVG and returns BufferedImage of given <code>size</code>.<br>
     * Width and height will be the same.
     * @return buffered image
     */
    public static BufferedImage renderSvg(TranscoderInput svgIn, float size)
    {
        try
        {
            ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
            TranscoderOutput pngTranscoderOut = new TranscoderOutput(pngOut);
            PNGTranscoder pngTranscoder = new PNGTranscoder();
            // Width and height are equal, so the result is always square.
            pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, size);
            pngTranscoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, size);
            pngTranscoder.transcode(svgIn, pngTranscoderOut);
            pngOut.flush();
            pngOut.close();

            return ImageIoUtils.decode(pngOut.toByteArray());
        }
        catch (TranscoderException | IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static BufferedImage createCompatibleImage(int width, int height)
    {
        // BITMASK allows only fully opaque or fully transparent pixels. This needs a screen
        // device, so in a headless environment it throws HeadlessException.
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(width, height, Transparency.BITMASK);
    }

    /**
     * Inserts div - 1 evenly spaced points between each two consecutive points.
     */
    public static Point[] interpolatePoints(Point[] points, int div)
    {
        Point p1, p2;
        int xStep, yStep, dx, dy, xRemainder, yRemainder;
        // Each segment contributes div points, and the last input point is added once at the end.
        // Example: 3 points and div 4 give 9. Needs at least two points and div of at least 1, or
        // the division below fails.
        Point[] out = new Point[(points.length - 1) * div + 1];
        int counter = 0;
        for (int i = 0; i < points.length - 1; i++)
        {
            p1 = points[i];
            p2 = points[i + 1];
            dx = p2.x - p1.x;
            dy = p2.y - p1.y;
            // Integer division truncates toward zero. The remainder is spread as an extra ±1 on
            // the first steps, so the segment ends exactly on p2. Example: dx 10 and div 4 give
            // step 2 and remainder 2, so the steps are 3, 3, 2, 2.
            xStep = dx / div;
            yStep = dy / div;
            xRemainder = Math.abs(dx) % div;
            yRemainder = Math.abs(dy) % div;

            // Clones keep each stored point separate from p1 and from the other stored points.
            Point p = (Point) p1.clone();
            for (int j = 0; j < div; j++)
            {
                // Stores p1 and the div - 1 inner points. p2 is stored as the start of the next
                // segment or by the final line.
                out[counter] = p;
                p = (Point) p.clone();
                int nextX = p.x + xStep;
                int nextY = p.y + yStep;
                if (xRemainder > 0)
                {
                    nextX += (dx > 0) ? 1 : -1;
                    xRemainder--;
                }
                if (yRemainder > 0)
                {
                    nextY += (dy > 0) ? 1 : -1;
                    yRemainder--;
                }
                // move() sets the absolute position; nextX and nextY are already absolute coordinates.
                p.move(nextX, nextY);
                counter = counter + 1;
            }
        }
        // The last input point is stored as given, without a clone.
        out[counter] = points[points.length - 1];
        return out;
    }
}
