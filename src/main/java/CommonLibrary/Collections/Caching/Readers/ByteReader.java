package CommonLibrary.Collections.Caching.Readers;

/**
 * Reads a byte value from a byte array.
 */
public interface ByteReader {

    /**
     * The meaning of index and offset is left to each implementation.
     */
    byte readByte(byte[] bytes, int index, int offset);
}
