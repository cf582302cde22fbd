/*
 * Unchecked exception that passes its message on unchanged, without a cause.
 */
package CommonLibrary.Exceptions;

public class CompressionException extends RuntimeException {

    public CompressionException(String message) {
        super(message);
    }
}
