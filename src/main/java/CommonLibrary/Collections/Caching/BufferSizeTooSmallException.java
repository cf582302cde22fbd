/*
 * Unchecked error raised when loaded content does not fit even into a fresh page.
 */
package CommonLibrary.Collections.Caching;

public class BufferSizeTooSmallException extends RuntimeException {
    public BufferSizeTooSmallException(String message) {
        super(message);
    }
}
