package CommonLibrary.Serialization;

/**
 * Raised when a serialized length is negative or exceeds its bounds, or when serializing overruns
 * its bounded buffer.
 */
public class SerializationBoundsException extends RuntimeException {
    /**
     * Unchecked, so it can escape writeTo and reader callbacks, which declare no exceptions.
     */
    public SerializationBoundsException(String message) {
        super(message);
    }

    public SerializationBoundsException(String message, Throwable cause) {
        super(message, cause);
    }
}
