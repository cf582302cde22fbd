package CommonLibrary.Serialization;

/**
 * Marker for a payload that always travels framed.
 */
public interface AlwaysFramedPayload extends FramedPayload {
    /**
     * Implementers get framing just by extending this interface, without writing isFramed.
     */
    @Override
    default boolean isFramed() {
        return true;
    }
}
