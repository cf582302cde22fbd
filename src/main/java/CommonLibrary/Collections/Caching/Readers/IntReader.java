package CommonLibrary.Collections.Caching.Readers;

/**
 * Reads an int value from a byte array.
 */
public interface IntReader {

    /**
     * The meaning of index and offset is left to each implementation.
     */
    int readInt(byte[] bytes, int index, int offset);
}
