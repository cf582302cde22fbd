/*
 * Reads text from a UTF-8 file or a string into NumberedLine objects, numbered from 1 and tagged
 * with a source name. Each line is tokenized on a delimiter set that defaults to whitespace and
 * comma, and a leading byte order mark is stripped. The lines can then be read by index or
 * iterator, or joined back into text with a newline after each. A line number can also be mapped
 * to a character offset in that joined text.
 */
package CommonLibrary.Parsing;

import CommonLibrary.Exceptions.CommonException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Definition {

    ArrayList<NumberedLine> lines;
    String source;

    public Definition(File file) throws IOException {
        readLines(
            new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)
            ),
            file.getPath(), " \t\n\r\f,");
    }

    public Definition(File file, String delimiter) throws IOException {
        readLines(
            new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)
            ),
            file.getPath(), delimiter);
    }

    /**
     * Text lines get the source name "no file", and an IOException from the string reader is
     * rethrown unchecked as CommonException.
     */
    public Definition(String text) {
        try {
            readLines(new StringReader(text), "no file", " \t\n\r\f,");
        } catch (IOException e) {
            throw new CommonException("unable to construct definition");
        }
    }

    private void readLines(Reader reader, String source, String delimiter) throws IOException {
        this.source = source;
        lines = new ArrayList<>();
        LineNumberReader lnReader = new LineNumberReader(reader);
        int lineNumber = 0;
        String line;
        try {
            while ((line = lnReader.readLine()) != null) {
                lineNumber++;
                lines.add(new NumberedLine(line, lineNumber, source, delimiter));
            }
        } finally {
            // Closed also when a read fails. Closing the LineNumberReader also closes the wrapped
            // reader, so the second close adds nothing.
            lnReader.close();
            reader.close();
        }
        // strip a leading byte order mark
        if (!lines.isEmpty()) {
            String firstText = lines.getFirst().text;
            // The mark is removed through setText, which re-tokenizes that line with the default
            // delimiter set.
            if (!firstText.isEmpty() && (firstText.toCharArray()[0] == '\uFEFF'))
                lines.getFirst().setText(firstText.substring(1));
        }
    }

    /**
     * Keeps the given list itself, so later changes made through it show up in this definition.
     */
    public Definition(ArrayList<NumberedLine> numberedLines, String source) {
        this.lines = numberedLines;
        this.source = source;
    }

    public int lineCount() {
        return lines.size();
    }

    public NumberedLine firstLine() {
        if (lineCount() > 0)
            return lines.getFirst();
        throw new CommonException("definition has no lines!!");
    }

    public ArrayList<NumberedLine> getLines() {
        return lines;
    }

    public ArrayList<String> getTexts() {
        ArrayList<String> result = new ArrayList<>();
        for (NumberedLine line : lines)
            result.add(line.getText());
        return result;
    }

    /**
     * For a first line "key a b" this gives "a b", the remaining tokens joined with that line's
     * first delimiter character; it throws when there are no lines.
     */
    public String getRemainder() {
        return firstLine().withoutFirstToken().toString();
    }

    public int offsetOfLine(int lineNumber) {
        int result = 0;
        for (int index = 1; index < lineNumber; index++) {
            result += lines.get(index - 1).length();
        }
        return result;
    }

    public int totalLength() {
        return offsetOfLine(lines.size() + 1);
    }

    public String getText() {
        var dIt = lineIterator();
        StringBuilder builder = new StringBuilder();
        while (dIt.hasNext())
            builder.append(dIt.next().getText()).append("\n");
        return builder.toString();
    }

    public Iterator<NumberedLine> lineIterator() {
        return new DefinitionIterator(this);
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    public void setSource(String path) {
        this.source = path;
    }

    public void addLine(String line) {
        // The new line is numbered one past the count of lines before it, so after three read
        // lines it gets 4.
        lines.add(new NumberedLine(line, lines.size() + 1, source));
    }
}
