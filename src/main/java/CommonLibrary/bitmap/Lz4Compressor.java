/*
 * Compresses pages as an LZ4 block followed by a 4-byte little-endian uncompressed length, an
 * optional 8-byte CRC32 and margin bytes. compress routes through compressInto using a private
 * scratch array sized by the constructor. Both decompress paths find the length field by
 * subtracting header, checksum and margin from the stored size. The fast decompressor needs the
 * exact output length, which is why that field is stored. Each call reuses the same CRC32 object.
 */
package CommonLibrary.bitmap;

import static java.lang.System.arraycopy;

import CommonLibrary.Exceptions.CommonException;
import CommonLibrary.Exceptions.CompressionException;
import CommonLibrary.Functions.BitUtils;

import java.util.zip.CRC32;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

public class Lz4Compressor implements Compressor {
  private static final int CHECKSUM_BYTES = 8;
  private static final int HEADER_SIZE = 4;
  // an LZ4 block cannot expand by more than this factor per compressed byte
  private static final int MAX_EXPANSION = 255;
  private final LZ4Compressor compressor;
  private final LZ4FastDecompressor decompressor;
  private final byte[] scratch;
  private final CRC32 checksum = new CRC32();

  public Lz4Compressor(int capacity) {
    // safeInstance selects the pure-Java LZ4 implementation.
    LZ4Factory factory = LZ4Factory.safeInstance();
    compressor = factory.fastCompressor();
    decompressor = factory.fastDecompressor();
    // compress writes into this array, so its size caps the size of any result from compress.
    scratch = new byte[capacity];
  }

  public Lz4Compressor() {
    this(1_000_000);
  }

  /**
   * Little-endian, matching readInt; e.g. 1000 is stored as E8 03 00 00.
   */
  private static void writeInt(byte[] array, int pos, int value) {
    array[pos] = (byte) value;
    array[pos + 1] = (byte) (value >>> 8);
    array[pos + 2] = (byte) (value >>> 16);
    array[pos + 3] = (byte) (value >>> 24);
  }

  private static int readInt(byte[] array, int pos) {
    return ((array[pos] & 0xFF)) | ((array[pos + 1] & 0xFF) << 8) | ((array[pos + 2] & 0xFF) << 16) | ((array[pos + 3] & 0xFF) << 24);
  }

  @Override
  public byte[] compressInto(byte[] pageBuffer, int len, byte[] workBuffer, boolean includeChecksum, int margin) {
    int maxLen = compressor.maxCompressedLength(len);
    // Summed as a long so large lengths cannot wrap; e.g. a bound of 1019 with checksum and margin
    // 2 needs 1019 + 4 + 8 + 2 = 1033 bytes of workBuffer.
    long capacity = maxLen + (long) HEADER_SIZE + (includeChecksum ? CHECKSUM_BYTES : 0) + margin;
    if (capacity > workBuffer.length)
      throw new CommonException("pageBuffer too small to hold compressed data");

    // layout: compressed data, uncompressed length, optional CRC32, margin
    int compSize = compressor.compress(pageBuffer, 0, len, workBuffer, 0);
    // The length sits right after the compressed bytes, at the offset that decompress later
    // recomputes as contentSize.
    writeInt(workBuffer, compSize, len);
    compSize += HEADER_SIZE;

    if (includeChecksum) {
      checksum.reset();
      checksum.update(pageBuffer, 0, len);
      long sum = checksum.getValue();
      for (int i = 0; i < CHECKSUM_BYTES; i++) {
        workBuffer[compSize + i] = (byte) (sum & 0xFF);
        sum >>= 8;
      }
      compSize += CHECKSUM_BYTES;
    }
    // As with the other codecs, the margin bytes come from whatever workBuffer holds after the
    // trailer.
    var target = new byte[compSize + margin];
    arraycopy(workBuffer, 0, target, 0, compSize + margin);

    return target;
  }

  @Override
  public byte[] compress(byte[] pageBuffer, int len, boolean includeChecksum, int margin) {
    return compressInto(pageBuffer, len, scratch, includeChecksum, margin);
  }

  @Override
  public byte[] decompress(byte[] input, boolean includeChecksum, int margin) {
    // For example, a 60-byte input with checksum and margin 0 gives contentSize 48: the block is
    // bytes 0 to 47, the length 48 to 51 and the CRC 52 to 59.
    int contentSize = input.length - (HEADER_SIZE + (includeChecksum ? CHECKSUM_BYTES : 0) + margin);
    if (contentSize < 0)
      throw new CompressionException("invalid content size");
    final int total = readInt(input, contentSize);
    // Rejects a corrupt length before allocating; with contentSize 48 the limit is 48 * 255 + 4 =
    // 12244 bytes.
    if (total < 0 || total > (long) contentSize * MAX_EXPANSION + HEADER_SIZE)
      throw new CompressionException("invalid uncompressed size");
    final var output = new byte[total];

    try {
      // The fast decompressor reads from offset 0 until it has produced exactly total bytes;
      // errors from malformed data are rewrapped below.
      decompressor.decompress(input, 0, output, 0, total);
    }
    catch (Exception e) {
      throw new CompressionException("unable to decompress: " + e);
    }

    if (includeChecksum) {
      checksum.reset();
      checksum.update(output, 0, total);
      final long sum = checksum.getValue();
      final long fileValue = BitUtils.readLittleEndianLong(input, contentSize + HEADER_SIZE, CHECKSUM_BYTES);
      if (sum != fileValue) {
        throw new CompressionException("checksum error");
      }
    }

    return output;
  }

  @Override
  public void decompressInto(PageBuffer pb, boolean includeChecksum, int margin) {
    final var input = pb.primary;
    int contentSize = pb.capacity - (HEADER_SIZE + (includeChecksum ? CHECKSUM_BYTES : 0) + margin);
    if (contentSize < 0)
      throw new CompressionException("invalid buffer sizes");
    final int total = readInt(input, contentSize);
    if (total < 0)
      throw new CompressionException("invalid uncompressed size");
    // Here the bound is the destination array rather than the expansion limit used by decompress.
    if (total > pb.active.length)
      throw new CommonException("pageBuffer to small to hold uncompressed data");

    try {
      decompressor.decompress(input, 0, pb.active, 0, total);
      pb.size = total;
    }
    catch (Exception e) {
      throw new CompressionException("unable to decompress: " + e);
    }

    if (includeChecksum) {
      checksum.reset();
      checksum.update(pb.active, 0, pb.size);
      final long sum = checksum.getValue();
      final long fileValue = BitUtils.readLittleEndianLong(input, contentSize + HEADER_SIZE, CHECKSUM_BYTES);
      if (sum != fileValue) {
        throw new CompressionException("checksum error ");
      }
    }
  }

  @Override
  public void close() {

  }

}
