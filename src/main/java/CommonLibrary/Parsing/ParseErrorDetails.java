/*
 * An immutable bundle of the failing text, message, numbered line and a reporting name for a parse
 * error. The constructors fill the text from an exception, from the line itself, or from an
 * explicit string or token string.
 */
package CommonLibrary.Parsing;

import CommonLibrary.Functions.ClassNames;

final class ParseErrorDetails {

    final String text;
    final String message;
    final NumberedLine line;
    final String className;

    private ParseErrorDetails(PartialParseException exception, NumberedLine line, Class<?> clazz) {
        this.text = exception.getText();
        this.message = exception.getMessage();
        this.line = line;
        this.className = ClassNames.simpleName(clazz);
    }

    private ParseErrorDetails(String message, NumberedLine line, Class<?> clazz) {
        this.line = line;
        this.text = line.getText();
        this.message = message;
        this.className = ClassNames.simpleName(clazz);
    }

    private ParseErrorDetails(String text, String message, NumberedLine line, Class<?> clazz) {
        this.text = text;
        this.message = message;
        this.line = line;
        this.className = ClassNames.simpleName(clazz);
    }

    /**
     * Here className takes the free details string instead of a class name.
     */
    private ParseErrorDetails(
        TokenString tokenString, String message, NumberedLine line, String details) {
        this.text = tokenString.toString();
        this.message = message;
        this.line = line;
        this.className = details;
    }

}
