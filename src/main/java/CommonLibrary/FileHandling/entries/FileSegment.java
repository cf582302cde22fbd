/*
 * Describes a write of the bytes in delta over the range from startOffset up to endOffset in a
 * target file that already exists. The source constructor takes a SHA-256 hex hash of the whole
 * source file and copies the range out through a read-only mapping. The other constructor takes
 * the bytes directly, and readFrom and writeTo put the two offsets ahead of the superclass's
 * fields. lockTarget must succeed before apply: it opens the target without creating it, checks
 * that the range fits the file's size and takes an exclusive lock. apply then writes the bytes
 * through a read-write mapping of that channel and releases it.
 */
package CommonLibrary.FileHandling.entries;

import CommonLibrary.FileHandling.FileSystemHelper;
import CommonLibrary.Serialization.MappedBuffer;
import CommonLibrary.Serialization.Serializer;

import io.netty.buffer.ByteBuf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;

public class FileSegment extends UpdatePayload {
    /**
     * Inclusive start and exclusive end of the range; hasConsistentBounds requires end - start to
     * equal delta.length.
     */
    private long startOffset;
    private long endOffset;

    /**
     * Leaves both offsets at zero until readFrom fills them.
     */
    public FileSegment() {
    }

    public FileSegment(Path source, Path target, long start, long end) {
        super(target);
        File f = source.toFile();
        try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
            // The hash covers every byte of the source file, not only the range copied below.
            this.hash = DigestUtils.sha256Hex(is);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.startOffset = start;
        this.endOffset = end;
        try {
            // Maps only end - start bytes beginning at start, so delta holds just the range; start
            // 10 and end 14 give a 4-byte delta.
            try (FileChannel fc = FileSystemHelper.openReadChannel(source);
                 MappedBuffer region = Serializer.mapRegion(
                         fc, FileChannel.MapMode.READ_ONLY, start, end - start)) {
                ByteBuf buf = region.getBuffer();
                delta = new byte[buf.readableBytes()];
                buf.readBytes(delta);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the array as given without checking it against the offsets; hasConsistentBounds does
     * that later.
     */
    public FileSegment(Path target, byte[] delta, long start, long end) {
        super(target);
        this.startOffset = start;
        this.endOffset = end;
        this.delta = delta;
    }

    @Override
    public void readFrom(ByteBuf buffer) {
        // The two longs come before the superclass fields, the same order writeTo uses, so
        // changing one side alone misreads the stream.
        startOffset = buffer.readLong();
        endOffset = buffer.readLong();
        super.readFrom(buffer);
    }

    @Override
    public void writeTo(ByteBuf buffer) {
        buffer.writeLong(startOffset);
        buffer.writeLong(endOffset);
        super.writeTo(buffer);
    }


    @Override
    public int encodedSize() {
        // The 16 bytes are the two 8-byte offsets written ahead of the superclass's fields.
        return super.encodedSize() + 16;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FileSegment f) {
            if (!super.equals(o)) return false;
            return startOffset == f.startOffset && endOffset == f.endOffset;
        } else return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), startOffset, endOffset);
    }

    @Override
    public boolean isValidHash() {
        return super.isValidHash() && hasConsistentBounds();
    }

    public boolean hasConsistentBounds() {
        if (delta == null || startOffset < 0 || endOffset < startOffset)
            return false;
        // Example: start 10 and end 14 pass only with a 4-byte delta; a null delta, a negative
        // start or an end before the start fail before the length is compared.
        return endOffset - startOffset == delta.length;
    }

    public boolean fitsWithin(long maxBytes) {
        // Also rejects a range that ends past maxBytes: with a 100-byte file an end of 100 fits
        // and 101 does not, so the write stays inside the file's current length.
        return maxBytes >= 0
                && hasConsistentBounds()
                && endOffset <= maxBytes;
    }

    @Override
    public boolean lockTarget(Path root) {
        // Starts from a cleared state, so a false return leaves lockedPath null.
        releaseResources();
        lockedPath = null;

        if (!hasConsistentBounds()) {
            return false;
        }

        Path safeTarget = resolveSafe(root, this.targetPath);
        if (safeTarget == null) {
            return false;
        }

        FileChannel newChannel = null;
        FileLock newLock = null;
        // NOFOLLOW_LINKS makes the open fail when the last path element is a symbolic link, and
        // that failure returns false through the catch below.
        try {
            // don't create, don't truncate
            newChannel = FileChannel.open(
                    safeTarget,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.READ,
                    LinkOption.NOFOLLOW_LINKS
            );
            if (!fitsWithin(newChannel.size())) {
                return false;
            }
            // Blocks until an exclusive lock covering every position of the file is granted.
            newLock = newChannel.lock(0, Long.MAX_VALUE, false);
            // Resolves the path again after locking; a different result means the locked file is
            // no longer the one the path names, so the call fails.
            if (!safeTarget.equals(resolveSafe(root, this.targetPath))) {
                return false;
            }

            // Ownership passes to the fields here, and nulling the locals stops the finally block
            // from releasing what the fields now hold.
            lockedPath = safeTarget;
            channel = newChannel;
            lock = newLock;
            newChannel = null;
            newLock = null;
            return true;
        } catch (IOException | IllegalStateException | SecurityException e) {
            return false;
        } finally {
            // On a false return after the open, the new lock and channel are still in the locals
            // and are released here.
            releaseQuietly(newLock, newChannel);
        }
    }

    @Override
    public void apply() {
        try (MappedBuffer region = Serializer.mapRegion(
                channel,
                FileChannel.MapMode.READ_WRITE,
                startOffset,
                endOffset - startOffset
        )) {
            region.getBuffer().writeBytes(delta);
        } finally {
            releaseResources();
        }
    }
}
