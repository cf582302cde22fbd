/*
 * An unchecked parse failure that also carries the text fragment at fault, sometimes just the
 * delimiter.
 */
package CommonLibrary.Parsing;

public class PartialParseException extends RuntimeException {

    final String text;

    public PartialParseException(String message, String text) {
        super(message);
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
