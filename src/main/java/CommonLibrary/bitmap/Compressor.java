/*
 * Contract that CompressionSelector dispatches to; close is redeclared without a checked
 * exception, so callers can close codecs without catching one.
 */
package CommonLibrary.bitmap;

interface Compressor extends AutoCloseable {
  byte[] compressInto(byte[] pageBuffer, int len, byte[] workBuffer, boolean includeChecksum, int margin);

  byte[] compress(byte[] pageBuffer, int len, boolean includeChecksum, int margin);

  byte[] decompress(byte[] input, boolean includeChecksum, int margin);

  void decompressInto(PageBuffer pb, boolean includeChecksum, int margin);

  @Override
  void close();
}
