/*
 * Dispatches compression and decompression to one of four codec instances chosen by an integer
 * code. Every public call first checks the code with validate and then delegates to the codec at
 * that array index, passing includeChecksum and margin through unchanged. The stored formats do
 * not record either flag, so decompress must be given the same values the data was compressed
 * with. close shuts down all four codecs.
 */
package CommonLibrary.bitmap;

import CommonLibrary.Exceptions.CompressionException;

public class CompressionSelector implements AutoCloseable {
  public static final int COMPRESS_DEFLATE = 0;
  public static final int COMPRESS_ZSTD = 1;
  public static final int COMPRESS_LZ4 = 2;
  public static final int COMPRESS_NONE = 3;

  public static final int[] DEFAULT_ALGORITHMS = new int[] { COMPRESS_DEFLATE };
  public static final String[] ALGORITHM_NAMES = new String[] { "ZIP" };

  /**
   * Indexed by the COMPRESS_* constants, which is why the array has exactly four slots.
   */
  private final Compressor[] algorithms = new Compressor[4];

  public CompressionSelector() {
    algorithms[COMPRESS_DEFLATE] = new DeflateCompressor();
    algorithms[COMPRESS_ZSTD] = new ZstdCompressor();
    algorithms[COMPRESS_LZ4] = new Lz4Compressor();
    algorithms[COMPRESS_NONE] = new PassThroughCompressor();
  }

  public byte[] compressInto(byte[] pageBuffer, int len, byte[] workBuffer, int algo, boolean includeChecksum, int margin) {
    validate(algo);
    return algorithms[algo].compressInto(pageBuffer, len, workBuffer, includeChecksum, margin);
  }

  public byte[] compressWith(byte[] active, int sizeActive, int algo, boolean includeChecksum, int margin) {
    validate(algo);
    return algorithms[algo].compress(active, sizeActive, includeChecksum, margin);
  }

  public byte[] compress(byte[] active, int algo, boolean includeChecksum, int margin) {
    // Compresses the whole array; use compressWith to compress only a prefix.
    return compressWith(active, active.length, algo, includeChecksum, margin);
  }

  public byte[] decompress(byte[] pageBuffer, int algo, boolean includeChecksum, int margin) {
    validate(algo);
    return algorithms[algo].decompress(pageBuffer, includeChecksum, margin);
  }

  public void decompressInto(PageBuffer pb, int algo, boolean includeChecksum, int margin) {
    validate(algo);
    algorithms[algo].decompressInto(pb, includeChecksum, margin);
  }

  private void validate(int algo) {
    // For example, algo 4 or -1 fails here before any array access, with the message "Illegal
    // compression algorithm: 4".
    if (algo < 0 || algo >= algorithms.length || algorithms[algo] == null) {
      throw new CompressionException("Illegal compression algorithm: " + algo);
    }
  }

  @Override
  public void close() {
    for (var algorithm : algorithms)
      algorithm.close();
  }
}
