package CommonLibrary.Properties;

/**
 * Implementations receive the name as declared; InheritedFile adds the source file's extension.
 */
public interface InheritanceHandler {
    /**
     * Loads a property file inherited by another property file.
     *
     * @param name requested inherited file name.
     */
    void load(String name);
}
