package CommonLibrary.Serialization;

/**
 * A payload that can be registered in a {@link PayloadRegistry}.
 */
public interface FramedPayload extends Payload {
    /**
     * Whether this payload type always travels framed; {@link AlwaysFramedPayload} overrides this.
     */
    default boolean isFramed() {
        return false;
    }
}
