/*
 * Tests the text parsing helpers: TokenString splitting on spaces, commas and tabs with tokens
 * numbered from 1, Definition numbering lines and reporting parse errors with their line, the
 * StringSplitter variants, and LineWrapWriter breaking text at a width.
 */
package CommonLibrary.Parsing;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ParsingTest {

    @Test
    void tokenStringsSplitRangeAndParse() {
        TokenString ts = new TokenString("alpha beta,gamma\tdelta");
        assertEquals(List.of("alpha", "beta", "gamma", "delta"), ts.getTokens());
        // Tokens count from 1, so range 2 to 3 is beta and gamma joined by one space, and
        // tokenAt(0) is out of range.
        assertEquals("beta gamma", ts.tokenRange(2, 3));
        assertThrows(IllegalArgumentException.class, () -> ts.tokenAt(0));
        // Spaces around = are dropped from key and value, while the space inside the value is
        // kept.
        KeyValue kv = new TokenString("name = some value").parseKeyValue();
        assertEquals("name", kv.key);
        assertEquals("some value", kv.value);
        assertEquals("a b", new TokenString(new ArrayList<>(List.of("a", "b")), " ").toString());
    }

    @Test
    void definitionNumbersLinesAndReportsParseErrors() {
        // The leading byte order mark is removed, so the first line reads ab.
        Definition definition = new Definition("\uFEFFab\ncde");
        assertEquals(List.of("ab", "cde"), definition.getTexts());
        assertEquals(3, definition.offsetOfLine(2));
        assertEquals(7, definition.totalLength());
        NumberedLine line = definition.getLines().get(1);
        assertEquals(2, line.getLineNumber());
        // cde holds no =, so splitOn fails, and the ParseError carries the line object itself, its
        // text and NumberedLine as class name.
        ParseError error = assertThrows(ParseError.class, () -> line.splitOn("="));
        assertSame(line, error.getLine());
        assertEquals("cde", error.getText());
        assertEquals("NumberedLine", error.getClassName());

        // addLine numbers the new line after the last one, 3 here.
        definition.addLine("fg");
        assertEquals(3, definition.getLines().get(2).getLineNumber());
        Iterator<NumberedLine> lines = definition.lineIterator();
        List<String> visited = new ArrayList<>();
        while (lines.hasNext()) {
            visited.add(lines.next().getText());
            // Removing the first line through the iterator must not stop the iteration from
            // visiting the rest, and the removal reaches the definition's own lines.
            if (visited.size() == 1) lines.remove();
        }
        assertEquals(List.of("ab", "cde", "fg"), visited);
        assertEquals(List.of("cde", "fg"), definition.getTexts());
    }

    @Test
    void splitsAndWrapsText() {
        // Two adjacent separators give an empty string between them.
        assertEquals(List.of("a", "", "b"), StringSplitter.splitChar("a,,b", ','));
        // A run of whitespace splits once and the trailing blank adds no empty token.
        assertEquals(List.of("a", "b"), StringSplitter.splitWhitespace("a \t b "));
        // Both CR LF and LF end a line, and the final newline adds no empty line.
        assertEquals(List.of("x", "y"), StringSplitter.splitLines("x\r\ny\n"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (LineWrapWriter writer = new LineWrapWriter(out, 10)) {
            writer.writeWrapped("the quick brown fox");
        }
        // At width 10 the break comes right after quick, and the space that followed it starts the
        // second line instead of being dropped.
        assertEquals("the quick" + System.lineSeparator() + " brown fox", out.toString());
    }
}
