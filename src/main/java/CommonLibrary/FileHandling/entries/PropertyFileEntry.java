/*
 * Carries the difference between two property files and replays it onto whatever the target file
 * holds when the update is applied. The constructor hashes the new file's bytes and diffs the
 * table loaded from the old file against the one loaded from the new file. lockTarget loads the
 * target's current table, adds the diff's added entries, removes its removed ones, and keeps the
 * result as UTF-8 bytes with their SHA-256 hex before handing the locking to the superclass. apply
 * then overwrites the locked channel with those bytes. readFrom and writeTo carry only the hash,
 * the target path and the diff.
 */
package CommonLibrary.FileHandling.entries;

import CommonLibrary.Properties.PropertyDiff;
import CommonLibrary.Properties.PropertyFile;
import CommonLibrary.Serialization.Serializer;

import io.netty.buffer.ByteBuf;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;

public class PropertyFileEntry extends FileUpdate {
    /**
     * Only diff is serialized; table holds the merged result built by lockTarget.
     */
    PropertyDiff diff;
    PropertyFile table;
    /**
     * Set together by lockTarget and null before it runs or when its merge fails; apply writes
     * these bytes and getHash returns their hash.
     */
    private byte[] serialized;
    private String serializedHash;

    public PropertyFileEntry() {
    }

    public PropertyFileEntry(Path oldFile, Path newFile, Path targetPath) {

        super(targetPath);

        File f = newFile.toFile();
        try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
            // hash covers the new file's bytes. getHash returns the hash of the merged output
            // instead.
            this.hash = DigestUtils.sha256Hex(is);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            // Either file failing to load aborts construction with a RuntimeException.
            PropertyFile newProperties = PropertyFile.load(newFile);
            PropertyFile oldProperties = PropertyFile.load(oldFile);
            // The diff comes from the table loaded from oldFile compared with the one loaded from
            // newFile.
            diff = oldProperties.diff(newProperties);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean lockTarget(Path root) {
        // Cleared first so a failed attempt leaves no bytes from an earlier call for apply or
        // getHash.
        serialized = null;
        serializedHash = null;
        Path safeTarget = resolveSafe(root, this.targetPath);
        if (safeTarget == null) {
            return false;
        }
        // This read-only channel closes when the block ends; the channel apply writes through
        // comes from super.lockTarget.
        try (FileChannel fc = FileChannel.open(
                safeTarget,
                StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS
        )) {
            table = PropertyFile.loadChannel(fc);
            // Additions are applied before removals.
            table.addEntries(diff.added);
            table.removeEntries(diff.removed);
            serialized = PropertyFileEntry.serialize(table);
            serializedHash = DigestUtils.sha256Hex(serialized);
        } catch (IOException | SecurityException e) {
            return false;
        }
        // The merge is computed from the file before the superclass takes its lock; if the
        // superclass refuses, serialized stays set but the call still returns false.
        return super.lockTarget(root);
    }

    @Override
    public void apply() throws IOException {
        try {
            // Truncating to zero and writing from position zero replaces the whole content, so a
            // shorter result leaves no old bytes behind.
            channel.position(0);
            channel.truncate(0);

            ByteBuffer buffer = ByteBuffer.wrap(serialized);
            // A single write may take fewer bytes than remain, so it repeats until the buffer is
            // drained.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }

            channel.truncate(serialized.length);
        } finally {
            // Runs even when a write throws, so resources are released either way.
            releaseResources();
        }
    }

    @Override
    public String getHash() {
        // Null until lockTarget has merged and serialized the target.
        return serializedHash;
    }

    private static byte[] serialize(PropertyFile properties) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStreamWriter os = new OutputStreamWriter(bos, StandardCharsets.UTF_8);
        properties.writeLines(new PrintWriter(new BufferedWriter(os)));
        return bos.toByteArray();
    }

    @Override
    public boolean isValidHash() {
        return super.isValidHash() && diff != null && diff.added != null && diff.removed != null;
    }

    @Override
    public void readFrom(ByteBuf buffer) {
        // Reads hash, path and diff in the order writeTo emits them and does not call
        // super.readFrom, so only these three values travel.
        hash = Serializer.readString(buffer);
        targetPath = Path.of(Serializer.readString(buffer));
        diff = new PropertyDiff();
        diff.readFrom(buffer);
    }

    @Override
    public void writeTo(ByteBuf buffer) {
        Serializer.writeString(hash, buffer);
        Serializer.writeString(targetPath.toString(), buffer);
        diff.writeTo(buffer);
    }

    @Override
    public int encodedSize() {
        String path = targetPath.toString();
        // The two strings plus the diff's own size, matching the three values writeTo emits.
        return diff.encodedSize() + Serializer.sizeOf(path, hash);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PropertyFileEntry)) return false;
        PropertyFileEntry that = (PropertyFileEntry) o;
        // Equality ignores table, serialized and serializedHash, so an entry compares the same
        // before and after lockTarget.
        return Objects.equals(diff, that.diff) &&
                Objects.equals(targetPath, that.targetPath) &&
                Objects.equals(hash, that.hash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(diff, targetPath, hash);
    }
}
