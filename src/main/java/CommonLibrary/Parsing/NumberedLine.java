/*
 * A token string that also records its 1-based line number and source name. A
 * PartialParseException from splitting is turned into a ParseError tied to this line.
 */
package CommonLibrary.Parsing;

public class NumberedLine extends TokenString {

    private final int lineNumber;
    private final String sourceName;

    public NumberedLine(String line, int lineNumber, String sourceName) {
        super(line);
        this.lineNumber = lineNumber;
        this.sourceName = sourceName;
    }

    public NumberedLine(String line, int lineNumber, String sourceName, String delimiter) {
        super(line, delimiter);
        this.lineNumber = lineNumber;
        this.sourceName = sourceName;
    }

    /**
     * Only the text is copied, and it is re-tokenized with the default delimiter set.
     */
    public NumberedLine(TokenString tokenString, int lineNumber, String sourceName) {
        super(tokenString.text);
        this.lineNumber = lineNumber;
        this.sourceName = sourceName;
    }

    /**
     * Returns the word around a 0-based position: a space before the position restarts the word,
     * and the first space at or after it ends the word. For "abc def ghi" and 5 the result is
     * "def".
     */
    public String textUpTo(int index) {
        char[] chars = this.text.toCharArray();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (Character.isSpaceChar(ch)) {
                if (i < index)
                    result = new StringBuilder();
                else return result.toString();
            } else
                result.append(ch);
        }
        return result.toString();
    }

    public void setText(String text) {
        tokenize(text, " \t\n\r\f,");
    }

    /**
     * Adds one for the line break, so Definition can sum lengths into character offsets.
     */
    @Override
    public int length() {
        return super.length() + 1;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public SplitResult splitOn(String delimiter) {
        try {
            return super.splitOn(delimiter);
        }
        catch (PartialParseException exception) {
            throw new ParseError(exception.getText(), exception.getMessage(), this, NumberedLine.class);
        }
    }

    public SplitResult splitOnAny2(String[] delimiters) {
        try {
            return super.splitOnAny(delimiters);
        } catch (PartialParseException exception) {
            throw new ParseError(exception.getText(), exception.getMessage(), this, NumberedLine.class);
        }
    }

    @Override
    public String toString() {
        return lineNumber + " " + this.text.trim();
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getText() {
        return this.text;
    }


}
