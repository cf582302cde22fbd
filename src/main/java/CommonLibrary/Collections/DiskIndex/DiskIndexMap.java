/*
 * Keeps a bucketed long-to-long index in a file and reads back one bucket per lookup. Only the
 * per-bucket byte offsets, the key count and the bucket count stay in memory, and these go through
 * writeTo and readFrom. A map is built from key and value arrays, from a stream already grouped by
 * bucket, or by build from a file of globally sorted entries, which first regroups the entries by
 * bucket through scratch files. Each bucket is stored as its keys array followed by its values
 * array, and loadBucket decodes and interleaves them for the inherited binary search.
 */
package CommonLibrary.Collections.DiskIndex;

import CommonLibrary.Exceptions.CommonException;
import CommonLibrary.FileHandling.FileSystemHelper;
import CommonLibrary.Functions.MemoryEstimator;
import CommonLibrary.Serialization.MappedBuffer;
import CommonLibrary.Serialization.Serializer;
import CommonLibrary.progress.NullProgressListener;
import CommonLibrary.progress.ProgressListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.IntStream;

public class DiskIndexMap extends AbstractIndexMap implements AutoCloseable, Iterable<Long> {

    /**
     * Byte offsets in the map file, one per bucket plus the end of the last. Bucket i occupies
     * offsets[i] up to offsets[i + 1], so an empty bucket has two equal offsets.
     */
    long[] bucketOffsets;

    /**
     * Capacity of the byte buffer used to encode one bucket before it is copied to the file. The
     * array constructor wraps a fixed array of this size; the streamed constructor starts a heap
     * buffer at it.
     */
    private static final int BUFFER_SIZE = 1_000_000;

    private Path path;
    private File file;

    /**
     * Shared by all readers. reopenChannel replaces it when its channel was closed by another
     * thread's interrupt. close sets closed under the same monitor, so a closed map is not
     * reopened.
     */
    RandomAccessFile randomAccessFile;
    private boolean closed;

    /**
     * Leaves both counts at -1 and opens no file; readFrom fills the counts and offsets.
     */
    public DiskIndexMap() {
        super(-1, -1);
    }

    /**
     * Creates the file if it does not exist and opens it for reading and writing. bucketOffsets
     * stays null until readFrom supplies it, so buckets can be loaded only after that call.
     */
    public DiskIndexMap(Path mapFilePath) {
        super(-1, -1);
        openFile(mapFilePath);
    }

    /**
     * Builds the index map from scratch
     */
    public DiskIndexMap(int bucketCount, long[] keys, long[] values, Path mapPath) {
        this(bucketCount, keys, values, mapPath, NullProgressListener.INSTANCE);
    }

    /**
     * Builds the index map from scratch
     */
    public DiskIndexMap(int bucketCount, long[] keys, long[] values, Path mapFilePath, ProgressListener progressListener) {
        super(bucketCount, keys.length);
        long[][] buckets = new long[bucketCount][];
        // buildBuckets fills the buckets in memory, each sorted by key, before anything is
        // written.
        buildBuckets(bucketCount, keys, values, buckets, progressListener);

        openFile(mapFilePath);

        this.bucketOffsets = new long[bucketCount + 1];

        long offset = 0;

        // Writing goes through a separate stream that truncates the file, so any earlier content
        // is replaced. The random access file opened above is kept for later reads.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
             DataOutputStream dataOutputStream = new DataOutputStream(bufferedOutputStream)) {
            ByteBuf byteBuf = Unpooled.wrappedBuffer(new byte[BUFFER_SIZE]);
            progressListener.begin("Saving disk map: ", true);
            for (int i = 0; i < bucketCount; i++) {
                if (i % 1000 == 0) {
                    // Report progress every 1000 buckets
                    progressListener.updateFraction(i, bucketCount);
                }
                // Each bucket starts at the running byte total, and writeBucket returns the total
                // after it, so buckets lie back to back in index order.
                bucketOffsets[i] = offset;
                offset = writeBucket(dataOutputStream, byteBuf, offset, buckets[i]);
            }
            // The extra last slot holds the file length, so the last bucket's length is a
            // difference like every other.
            bucketOffsets[bucketOffsets.length - 1] = offset;
            // Closing here flushes the buffered bytes to the file before completion is reported.
            dataOutputStream.close();
            progressListener.updatePercent(100);
        } catch (IOException | RuntimeException e) {
            // On any failure the random access file is closed, so the half-built map holds no open
            // handle. A failure while closing is attached to the original error.
            try {
                randomAccessFile.close();
            } catch (IOException closeException) {
                e.addSuppressed(closeException);
            }
            throw new CommonException("Unable to save map: \r\n ", e);
        }
    }

    /**
     * Create disk map from key-value pairs streamed bucket by bucket, sorted by key within each bucket
     */
    public DiskIndexMap(int keyCount, int[] bucketsSizes, DataInputStream dis, Path path, ProgressListener progressListener) {
        // bucketCount is the length of bucketsSizes. For each bucket in turn, the stream must hold
        // exactly that many key-value pairs, each written as two longs.
        super(bucketsSizes.length, keyCount);

        openFile(path);
        // One start offset per bucket plus the end offset of the last bucket
        this.bucketOffsets = new long[bucketCount + 1];
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            try (BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                 DataOutputStream dataOutputStream = new DataOutputStream(bos)) {
                ByteBuf byteBuf = Unpooled.buffer(BUFFER_SIZE);
                try {
                    progressListener.begin("Saving disk map: ", true);
                    int keysWritten = 0;

                    for (int bucketIndex = 0; bucketIndex < bucketCount; bucketIndex++) {
                        if (bucketIndex % 1000 == 0) {
                            // Report progress every 1000 buckets
                            progressListener.updateFraction(bucketIndex, bucketCount);
                        }
                        int bucketSize = bucketsSizes[bucketIndex];
                        // multiplyExact raises an ArithmeticException instead of producing a
                        // negative array length when a bucket size exceeds half the int range.
                        // That exception is wrapped into CommonException below.
                        long[] bucket = new long[Math.multiplyExact(bucketSize, 2)];

                        for (int b = 0; b < bucketSize; b++) {
                            long key = dis.readLong();
                            long value = dis.readLong();
                            // Each key must map to the bucket being read and be strictly greater
                            // than the previous key of that bucket. For example, with 4 buckets a
                            // key of -6 may only appear in bucket 2, since -6 % 4 is -2 and
                            // bucketIndex takes its absolute value.
                            if (bucketOf(key, bucketCount) != bucketIndex ||
                                    b > 0 && key <= bucket[(b - 1) * 2]) {
                                throw new IOException("Unordered or duplicate index key: " + key);
                            }
                            bucket[b * 2] = key;
                            bucket[b * 2 + 1] = value;
                        }

                        // bucketOffsets[0] is zero from allocation, and each bucket's end offset
                        // becomes the start of the next.
                        long offset = bucketOffsets[bucketIndex];
                        bucketOffsets[bucketIndex + 1] = writeBucket(dataOutputStream, byteBuf, offset, bucket);
                        keysWritten = Math.addExact(keysWritten, bucketSize);
                    }

                    // The sizes must add up to keyCount and the stream must be exhausted, so
                    // surplus entries or a keyCount that disagrees with the sizes are rejected.
                    if (keysWritten != keyCount || dis.read() != -1)
                        throw new IOException("Index entry count does not match its stream");
                    progressListener.updatePercent(100);
                } finally {
                    // The buffer is released even when writing fails.
                    byteBuf.release();
                }
            }

        } catch (IOException | RuntimeException e) {
            try {
                randomAccessFile.close();
            } catch (IOException closeException) {
                e.addSuppressed(closeException);
            }
            throw new CommonException("Unable to save streamed map", e);
        }
    }

    /**
     * Builds an index from a file of key-value pairs stored as consecutive longs, whose keys must
     * be strictly ascending across the whole file. Entries are distributed into buckets in source
     * order, so each bucket's keys stay ascending, which is what the streamed constructor checks.
     * The regrouped entries go to a sibling scratch file named after indexPath plus ".buckets",
     * which is removed afterwards.
     */
    public static DiskIndexMap build(int bucketCount, int keysCount, Path sortedEntriesSource, Path indexPath, ProgressListener progressListener) {
        if (bucketCount <= 0 || keysCount < 0) {
            throw new IllegalArgumentException("Invalid index size or bucket count");
        }
        var groupFile = indexPath.resolveSibling(indexPath.getFileName() + ".buckets");
        var bucketSizes = new int[bucketCount];
        var positions = new long[bucketCount + 1];
        DiskIndexMap index = null;
        Throwable primary = null;
        try {
            progressListener.begin("Counting index buckets", true);
            try (var in = Files.newInputStream(sortedEntriesSource);
                 var buffered = new BufferedInputStream(in);
                 var entries = new DataInputStream(buffered)) {
                // The first pass only checks order and counts entries per bucket; each value is
                // read just to skip it.
                long previousKey = 0L;
                for (int i = 0; i < keysCount; i++) {
                    long key = entries.readLong();
                    entries.readLong(); // value
                    if (i > 0 && key <= previousKey) {
                        throw new IOException("Unordered or duplicate index key: " + key);
                    }
                    previousKey = key;
                    int bucket = bucketIndex(key, bucketCount);
                    bucketSizes[bucket] = Math.addExact(bucketSizes[bucket], 1);
                }
                // Bytes left after keysCount entries mean the given count is wrong.
                if (entries.read() != -1) {
                    throw new IOException("Extra index entries");
                }
            }

            for (int i = 0; i < bucketCount; i++) {
                // positions holds each bucket's byte start in the scratch file, at 16 bytes per
                // entry. For bucket sizes 2, 0, 1 it becomes 0, 32, 32, 48.
                positions[i + 1] = positions[i] + (long) bucketSizes[i] * Long.BYTES * 2;
            }

            // A copy is passed as the write cursors. writeGroups advances one cursor per bucket,
            // while the original still gives the bucket starts that bound each group's range.
            writeGroups(sortedEntriesSource, groupFile, positions, positions.clone(), keysCount, bucketCount, progressListener);
            try (var groupIn = Files.newInputStream(groupFile);
                 var groupBuffered = new BufferedInputStream(groupIn);
                 var groupEntries = new DataInputStream(groupBuffered)) {
                index = new DiskIndexMap(keysCount, bucketSizes, groupEntries, indexPath, progressListener);
                return index;
            }
        } catch (IOException e) {
            primary = e;
            throw new CommonException("Unable to construct index from " + sortedEntriesSource, e);
        } catch (RuntimeException e) {
            primary = e;
            throw e;
        } finally {
            // The scratch file is deleted on every exit. If deletion fails after a successful
            // build, the new index is closed and the error thrown, which replaces the return, so
            // the caller is not left holding an index with an open file. After an earlier failure,
            // the cleanup error is attached to that failure instead.
            try {
                Files.deleteIfExists(groupFile);
            } catch (IOException cleanupException) {
                if (primary == null) {
                    if (index != null) {
                        try {
                            index.close();
                        } catch (Exception suppressed) {
                            cleanupException.addSuppressed(suppressed);
                        }
                    }
                    throw new CommonException("Unable to remove index scratch file", cleanupException);
                }
                primary.addSuppressed(cleanupException);
            }
        }
    }

    /**
     * Rewrites the globally sorted entries into bucket order in groupFile, using positions as
     * bucket starts and writePositions as per-bucket write cursors. Entries are first scattered
     * into temporary group files, each covering a contiguous range of buckets. Then each group's
     * entries are placed into memory-mapped windows of groupFile.
     */
    private static void writeGroups(Path sortedEntriesSource,
                                    Path groupFile,
                                    long[] positions,
                                    long[] writePositions,
                                    int keysCount,
                                    int bucketCount,
                                    ProgressListener progressListener) throws IOException {
        // Both limits can be overridden through system properties; the defaults are 32 MiB per
        // group and 64 MiB per mapping.
        long groupTargetBytes = Long.getLong("commonlibrary.indexmap.groupTargetBytes", 32L << 20);
        long mappingCap = Long.getLong("commonlibrary.indexmap.mappingCapBytes", 64L << 20);
        if (groupTargetBytes <= 0 || mappingCap < Long.BYTES * 2L) {
            throw new IllegalArgumentException("Invalid index group target or mapping cap");
        }
        // Bucket starts are multiples of 16 bytes, so rounding the cap down to a multiple of 16
        // keeps every window boundary on an entry boundary. An entry therefore never straddles two
        // windows.
        mappingCap -= mappingCap % (Long.BYTES * 2L);
        long totalBytes = (long) keysCount * Long.BYTES * 2L;
        int groups = 1;
        // The group count doubles until each group holds about groupTargetBytes or 1024 groups are
        // reached. For 100 million entries (1.6e9 bytes), the defaults give 64 groups of 25
        // million bytes each.
        while (groups < 1024 && totalBytes / groups > groupTargetBytes) {
            groups <<= 1;
        }
        // Buckets are split evenly, rounding up, and the group count is recomputed so no group
        // starts past the last bucket. For example, 3 buckets with 4 planned groups give 1 bucket
        // per group and 3 groups.
        int bucketsPerGroup = (bucketCount + groups - 1) / groups;
        groups = (bucketCount + bucketsPerGroup - 1) / bucketsPerGroup;
        var groupPaths = new Path[groups];
        var outputs = new DataOutputStream[groups];
        Throwable primary = null;
        try {
            try {
                for (int group = 0; group < groups; group++) {
                    var groupPath = groupFile.resolveSibling(groupFile.getFileName() + ".group." + group);
                    groupPaths[group] = groupPath;
                    OutputStream output = Files.newOutputStream(groupPath);
                    BufferedOutputStream buffered = new BufferedOutputStream(output, 32 * 1024);
                    outputs[group] = new DataOutputStream(buffered);
                }
                try (var in = Files.newInputStream(sortedEntriesSource);
                     var buffered = new BufferedInputStream(in);
                     var entries = new DataInputStream(buffered)) {
                    for (int i = 0; i < keysCount; i++) {
                        long key = entries.readLong();
                        long value = entries.readLong();
                        // Dividing the bucket index by bucketsPerGroup picks the group whose
                        // contiguous bucket range holds the entry. Entries keep their source order
                        // within each group file.
                        var output = outputs[bucketIndex(key, bucketCount) / bucketsPerGroup];
                        output.writeLong(key);
                        output.writeLong(value);
                    }
                }
            } catch (IOException | RuntimeException | Error e) {
                primary = e;
                throw e;
            } finally {
                try {
                    // All group outputs are closed before they are read back, so their buffered
                    // bytes are on disk. A close failure is thrown only when no earlier error is
                    // pending.
                    FileSystemHelper.closeAll(outputs);
                } catch (IOException closeException) {
                    if (primary == null) {
                        throw closeException;
                    }
                    primary.addSuppressed(closeException);
                }
            }

            File output = groupFile.toFile();
            progressListener.begin("Placing index groups", true);

            try (RandomAccessFile randomAccessFile = new RandomAccessFile(output, "rw")) {
                // The scratch file is sized up front to the total entry bytes, so every window can
                // be mapped inside it.
                randomAccessFile.setLength(totalBytes);
                for (int group = 0; group < groups; group++) {
                    int bucketBegin = group * bucketsPerGroup;
                    int bucketEnd = Math.min(bucketBegin + bucketsPerGroup, bucketCount);
                    long fileStart = positions[bucketBegin];
                    long fileEnd = positions[bucketEnd];
                    long fileSize = fileEnd - fileStart;
                    // Snapshot of this group's cursors. It is restored before each window because
                    // every window rereads the whole group file from its start.
                    long[] groupPositions = Arrays.copyOfRange(writePositions, bucketBegin, bucketEnd);

                    // A group larger than mappingCap is placed in several passes. Each pass maps
                    // one window and writes only the entries whose destination falls inside it,
                    // while still advancing every cursor.
                    for (long mappedStart = fileStart; mappedStart < fileEnd; mappedStart += mappingCap) {
                        System.arraycopy(groupPositions, 0, writePositions, bucketBegin, bucketEnd - bucketBegin);
                        long mappedSize = Math.min(mappingCap, fileEnd - mappedStart);
                        FileChannel channel = randomAccessFile.getChannel();
                        try (var in = Files.newInputStream(groupPaths[group]);
                             var buffered = new BufferedInputStream(in);
                             var entries = new DataInputStream(buffered);
                             MappedBuffer mappedBuffer = MappedBuffer.map(channel, FileChannel.MapMode.READ_WRITE, mappedStart, mappedSize)) {
                            ByteBuffer buffer = mappedBuffer.byteBuffer();
                            // The group file holds exactly fileSize / 16 entries, because it holds
                            // the entries of buckets bucketBegin up to bucketEnd, as counted in
                            // the first pass.
                            for (long i = 0; i < fileSize / (Long.BYTES * 2L); i++) {
                                long key = entries.readLong();
                                long value = entries.readLong();
                                int bucket = bucketIndex(key, bucketCount);
                                long keyPosition = writePositions[bucket];
                                if (keyPosition >= mappedStart && keyPosition < mappedStart + mappedSize) {
                                    int offset = (int) (keyPosition - mappedStart);
                                    buffer.putLong(offset, key);
                                    buffer.putLong(offset + Long.BYTES, value);
                                }
                                writePositions[bucket] += Long.BYTES * 2L;
                            }
                        }
                    }
                    // Each group file is deleted once placed, to free disk space early; the
                    // finally block removes any files left after a failure.
                    Files.deleteIfExists(groupPaths[group]);
                    progressListener.updateFraction(group + 1, groups);
                }
            }
        } catch (IOException | RuntimeException | Error e) {
            primary = e;
            throw e;
        } finally {
            IOException cleanupException = null;
            // Slots stay null for group files that were never created. All deletion failures are
            // gathered into one exception.
            for (var groupPath : groupPaths) {
                if (groupPath != null) {
                    try {
                        Files.deleteIfExists(groupPath);
                    } catch (IOException e) {
                        if (cleanupException == null) {
                            cleanupException = e;
                        } else {
                            cleanupException.addSuppressed(e);
                        }
                    }
                }
            }
            if (cleanupException != null) {
                if (primary == null) {
                    throw cleanupException;
                }
                primary.addSuppressed(cleanupException);
            }
        }
    }

    /**
     * Resets the shared buffer and encodes the interleaved bucket as its keys array followed by
     * its values array. It then copies the encoded bytes to the stream and returns position
     * advanced by their count.
     */
    private static long writeBucket(DataOutputStream dataOutputStream, ByteBuf byteBuf, long position, long[] bucket) throws IOException {
        byteBuf.writerIndex(0);
        byteBuf.readerIndex(0);
        long[][] evenOdd = Serializer.splitEvenOdd(bucket);
        long[] keys = evenOdd[0];
        long[] values = evenOdd[1];
        int offset = 0;
        offset += Serializer.writeLongArrayGetSize(keys, byteBuf);
        offset += Serializer.writeLongArrayGetSize(values, byteBuf);
        position += offset;
        // Copying from the backing array relies on both constructors using heap buffers, whose
        // writes start at index 0 after the reset.
        dataOutputStream.write(byteBuf.array(), 0, offset);
        return position;
    }

    // Throws CommonException if file cant be opened
    private void openFile(Path mapFilePath) {
        try {
            this.path = mapFilePath;
            this.file = path.toFile();
            // createNewFile creates only a missing file and leaves an existing one untouched.
            this.file.createNewFile();
            this.randomAccessFile = new RandomAccessFile(file, "rw");
        } catch (IOException e) {
            throw new CommonException("Problem with file: " + mapFilePath + "\n" + e);
        }
    }

    /**
     * The byte length comes from consecutive offsets. If the read fails because the shared channel
     * was closed, and neither the exception nor the thread's flag shows this thread was
     * interrupted, the channel is reopened and the read is tried once more. This covers a channel
     * closed by an interrupt in another reading thread. Every failure, including reading a closed
     * map, surfaces as CommonException.
     */
    @Override
    public IndexBucket loadBucket(int bucketIndex) {

        long bucketOffset = bucketOffsets[bucketIndex];
        int bucketLength = (int) (bucketOffsets[bucketIndex + 1] - bucketOffset);

        try {
            FileChannel fileChannel;
            fileChannel = openChannel();
            try {
                return readBucket(fileChannel, bucketIndex, bucketOffset, bucketLength);
            } catch (ClosedChannelException e) {
                Thread currentThread = Thread.currentThread();
                if ((e instanceof ClosedByInterruptException) || currentThread.isInterrupted()) {
                    throw e;
                }
                fileChannel = reopenChannel();
                return readBucket(fileChannel, bucketIndex, bucketOffset, bucketLength);
            }

        } catch (Exception e) {
            throw new CommonException("Unable to retrieve bucket: " + bucketIndex + " from disk: \r\n ", e);
        }
    }

    /**
     * Synchronized with close, so no channel is handed out after close has set closed.
     */
    private synchronized FileChannel openChannel() throws ClosedChannelException {
        if (closed) {
            throw new ClosedChannelException();
        }
        return randomAccessFile.getChannel();
    }

    /**
     * Reopens only while the map is not closed, because openChannel throws otherwise. A channel
     * that is still open, such as one another thread already reopened, is reused.
     */
    private synchronized FileChannel reopenChannel() throws FileNotFoundException, ClosedChannelException {
        FileChannel fileChannel;
        fileChannel = openChannel();
        if (!fileChannel.isOpen()) {
            this.randomAccessFile = new RandomAccessFile(this.file, "rw");
            fileChannel = this.randomAccessFile.getChannel();
        }
        return fileChannel;
    }

    /**
     * Positional reads leave the shared file position untouched, so concurrent lookups on one
     * channel do not disturb each other. The loop repeats because one read may return fewer bytes
     * than asked.
     */
    private static IndexBucket readBucket(FileChannel fileChannel, int bucketIndex, long bucketOffset, int bucketLength) throws IOException {
        byte[] inputBytes = new byte[bucketLength];
        ByteBuffer buffer = ByteBuffer.wrap(inputBytes);
        while (buffer.hasRemaining()) {
            if (fileChannel.read(buffer, bucketOffset + buffer.position()) < 0) {
                throw new EOFException("Incomplete index bucket: " + bucketIndex);
            }
        }
        ByteBuf byteBuf = Unpooled.wrappedBuffer(inputBytes);
        try {
            // Deserialize keys and values arrays
            long[] keys = Serializer.readCompressedLongs(byteBuf);
            long[] values = Serializer.readCompressedLongs(byteBuf);

            // Interleave keys and values: keys at even indices, values at odd indices
            long[] entries = Serializer.interleave(keys, values);
            // Index of the last key in the interleaved entries
            int bucketSize = entries.length - 2;
            // For an empty bucket the size is -2, so lookup's loop never runs, its final check is
            // skipped and -1 is returned; iteration over that bucket yields nothing.
            return new IndexBucket(bucketIndex, entries, bucketSize);
        } finally {
            byteBuf.release();
        }
    }

    /**
     * Returns the bucket's encoded length in bytes on disk, not its number of entries.
     */
    public int bucketSize(int bucketIndex) {
        return (int) (bucketOffsets[bucketIndex + 1] - bucketOffsets[bucketIndex]);
    }

    /**
     * Replaces only the counts and offsets; buckets load only if the file was opened through the
     * path constructor.
     */
    @Override
    public void readFrom(ByteBuf byteBuf) {
        keyCount = Serializer.readVarInt(byteBuf);
        bucketCount = Serializer.readVarInt(byteBuf);
        bucketOffsets = Serializer.readLongArray(byteBuf);
    }

    /**
     * Writes only the in-memory metadata. Bucket contents stay in the map file, and the path is
     * not recorded.
     */
    @Override
    public void writeTo(ByteBuf byteBuf) {
        Serializer.writeVarInt(keyCount, byteBuf);
        Serializer.writeVarInt(bucketCount, byteBuf);
        Serializer.writeLongArray(bucketOffsets, byteBuf);
    }

    @Override
    public int encodedSize() {
        return (
                Serializer.varIntSize(keyCount) +
                        Serializer.varIntSize(bucketCount) +
                        Serializer.sizeOf(bucketOffsets));
    }

    /**
     * Rough estimate of the memory used by this map in bytes
     */
    @Override
    public int estimateSize() {
        // Sums a fixed header, the offsets array, the path string and two fixed allowances,
        // computed as a long and cast to int.
        return (int) (
                16L +
                        MemoryEstimator.estimateArrayBytes64(bucketOffsets.length) +
                        MemoryEstimator.sizeOfString(path.toString()) +
                        64L +
                        64L
        );
    }

    /**
     * Sets closed first under the monitor, so a later openChannel or reopenChannel fails instead
     * of reopening the file.
     */
    @Override
    public synchronized void close() throws IOException {
        closed = true;
        randomAccessFile.close();
    }

    /**
     * Compares key count and bucket offsets only, so two maps with identical layouts in different
     * files are equal; hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof DiskIndexMap diskIndex) {
            if (diskIndex.keyCount != keyCount) return false;
            return Arrays.equals(diskIndex.bucketOffsets, bucketOffsets);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(keyCount);
        return 31 * result + Arrays.hashCode(bucketOffsets);
    }

    /**
     * Yields only keys, at even indices 0 through getSize(). Keys come out ascending within each
     * bucket and in bucket order overall, not sorted across the map.
     */
    @Override
    public Iterator<Long> iterator() {
        // Buckets are loaded one at a time, as the iteration reaches them.
        return IntStream.range(0, bucketCount).mapToObj(this::loadBucket)
                .flatMapToLong(bucket -> IntStream.iterate(0, i -> i <= bucket.getSize(), i -> i + 2)
                        .mapToLong(i -> bucket.getEntries()[i]))
                .iterator();
    }
}
