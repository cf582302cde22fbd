/*
 * A PrintWriter that writes UTF-8 and counts the column of the current output line. For string
 * writes it breaks lines at spaces, so text stays within width where it can. The overridden
 * println resets the column, and calls made through super.write bypass wrapping.
 */
package CommonLibrary.Parsing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class LineWrapWriter extends PrintWriter {

    final int width;
    /**
     * Characters written since the last line break; every wrapping decision compares column plus
     * the new length with width.
     */
    int column = 0;

    public LineWrapWriter(File file, int width) throws FileNotFoundException {
        this(new FileOutputStream(file), width);
    }

    public LineWrapWriter(OutputStream stream, int width) {
        super(stream, false, StandardCharsets.UTF_8);
        this.width = width;
    }

    /**
     * Text holding a line break is written unwrapped, and column becomes the count after the last
     * break: for "ab\ncd" it is 2.
     */
    public void writeWrapped(String text) {
        int length = text.length();
        int feed = Math.max(text.lastIndexOf('\r'), text.lastIndexOf('\n'));
        if (feed >= 0) {
            super.write(text, 0, length);
            column = length - feed - 1;
            return;
        }
        writeWrappedRange(text, 0, length, false);
    }

    @Override
    public void write(String text, int offset, int length) {
        writeWrappedRange(text, offset, length, true);
    }

    /**
     * With width 10 and column 6, "hello world" does not fit and no space lies within the room
     * left, so the line is ended first. At column 0 it breaks at the space, writing "hello" and
     * then " world", which leaves column at 6.
     */
    public void writeWrappedRange(String text, int offset, int length, boolean mustFitAfterOffset) {
        if (length == 0) return;
        if (column + length > width) {
            String substring = text.substring(offset, offset + length );
            int last = Math.min(Math.max(0, width - column), length - 1);
            char c = substring.charAt(last);
            while (c != ' ' && last > 0) {
                last--;
                c = substring.charAt(last);
            }
            int indexOfSpace = substring.trim().indexOf(' ');
            if (mustFitAfterOffset && (indexOfSpace == -1)) //doesn't fit anywhere ,simple put as much as possible
               last = length  > width ? width - 1 : length - 1;
            if (indexOfSpace == -1) {
                super.write(substring, 0, substring.length());
                if (column + length > width) println();
                else column += length;
            } else {
                if (last == 0 && column == 0)
                    last = substring.indexOf(' ', 1); // at least one char
                String before = substring.substring(0, last);
                super.write(before, 0, before.length());
                println();
                String after = substring.substring(last);
                // The remainder re-enters the overridden write, so long text is wrapped again line
                // by line.
                write(after, 0, after.length());
            }
        } else {
            super.write(text, offset, length);
            column += length;
        }
    }

    public void writeAndWrap(String text) {
        super.write(text, 0, text.length());
        column += text.length();
        if (column > width)
            println();
    }

    public void printLine(String text) {
        super.write(text, 0, text.length());
        println();
    }

    @Override
    public void println() {
        super.println();
        column = 0;
    }

}
