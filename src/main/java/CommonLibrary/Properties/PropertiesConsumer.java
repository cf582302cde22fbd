package CommonLibrary.Properties;

/**
 * Receives a loaded property store.
 */
public interface PropertiesConsumer {
    /**
     * Applies properties to the requesting object.
     *
     * @param props the loaded property store being applied.
     */
    void consume(PropertyStore props);
}
