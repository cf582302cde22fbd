/*
 * An unchecked exception a parser throws, carrying the offending text and the numbered line it
 * came from. The reporting class is kept only as its simple name.
 */
package CommonLibrary.Parsing;

import CommonLibrary.Functions.ClassNames;

/**
 * A parse failure on a numbered line: carries the failing text, the line and the simple name of the
 * class that reported it.
 */
public class ParseError extends RuntimeException {

    final String text;
    final NumberedLine line;
    final String className;

    public ParseError(String text, String message, NumberedLine line, Class<?> clazz) {
        super(message);
        this.text = text;
        this.line = line;
        // The simple name is resolved once here. The fields are package-visible, so other parsing
        // classes can read them directly.
        this.className = ClassNames.simpleName(clazz);
    }

    public String getText() {
        return text;
    }

    public NumberedLine getLine() {
        return line;
    }

    public String getClassName() {
        return className;
    }
}
