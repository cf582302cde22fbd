/*
 * Tests the four file update entries, FullFileUpdate, FileSegment, DeltaUpdate and
 * PropertyFileEntry, through one life cycle: lockTarget against a root directory, apply,
 * isTargetCurrent, then a serialization round trip into an instance made with the no-argument
 * constructor. assertRoundTrip checks both that writeTo produced exactly encodedSize bytes and
 * that reading them gives an equal object. Every test locks the target successfully before apply
 * and runs the round trip last.
 */
package CommonLibrary.FileHandling.entries;

import CommonLibrary.Serialization.ReadablePayload;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FileUpdateTest {

    private static <T extends ReadablePayload> void assertRoundTrip(T update, T empty) {
        ByteBuf buf = Unpooled.buffer();
        update.writeTo(buf);
        assertEquals(update.encodedSize(), buf.readableBytes());
        empty.readFrom(buf);
        assertEquals(update, empty);
    }

    @Test
    void fullFileUpdate(@TempDir Path root) throws Exception {
        FullFileUpdate update = new FullFileUpdate("hi".getBytes(StandardCharsets.UTF_8), Path.of("conf/a.txt"));
        // conf does not exist before this call and is not created anywhere else in the test, yet
        // apply later writes conf/a.txt.
        FileUpdate.createSafePath(root, update.targetPath);
        assertTrue(update.lockTarget(root));
        // The target file does not exist yet, so it is not current; after apply it holds hi and
        // counts as current.
        assertFalse(update.isTargetCurrent());
        update.apply();
        assertEquals("hi", Files.readString(root.resolve("conf/a.txt")));
        assertTrue(update.isTargetCurrent());
        assertRoundTrip(update, new FullFileUpdate());

        // Targets that leave the root, one climbing out with .. and one absolute, must both be
        // refused by lockTarget.
        assertFalse(new FullFileUpdate(new byte[1], Path.of("../x")).lockTarget(root));
        assertFalse(new FullFileUpdate(new byte[1], root.resolve("y").toAbsolutePath()).lockTarget(root));
    }

    @Test
    void fileSegment(@TempDir Path root) throws Exception {
        Path source = Files.writeString(root.resolve("source.bin"), "0123ab6789");
        Path target = Files.writeString(root.resolve("target.bin"), "0123456789");
        // Source and target differ only at indexes 4 and 5, ab against 45, so after apply the
        // target must read the same as the source.
        FileSegment segment = new FileSegment(source, Path.of("target.bin"), 4, 6);
        assertTrue(segment.lockTarget(root));
        segment.apply();
        assertEquals("0123ab6789", Files.readString(target));
        assertTrue(segment.isTargetCurrent());
        assertRoundTrip(segment, new FileSegment());
    }

    @Test
    void deltaUpdate(@TempDir Path root) throws Exception {
        // String.replace rewrites every non-overlapping match, so the changes recur throughout the
        // 500 lines instead of sitting in one place.
        String old = "line one\n".repeat(500), changed = old.replace("one\nline one\nline", "two\nline");
        Path oldFile = Files.writeString(root.resolve("old.txt"), old);
        Path newFile = Files.writeString(root.resolve("new.txt"), changed);
        Files.createDirectories(root.resolve("conf"));
        // The target starts with the same text as oldFile, the text the delta from oldFile to
        // newFile is taken against.
        Path target = Files.writeString(root.resolve("conf/app.txt"), old);
        DeltaUpdate update = new DeltaUpdate(oldFile, newFile, Path.of("conf/app.txt"));
        assertTrue(update.lockTarget(root));
        update.apply();
        assertEquals(changed, Files.readString(target));
        assertTrue(update.isTargetCurrent());
        assertRoundTrip(update, new DeltaUpdate());
    }

    @Test
    void propertyFileEntry(@TempDir Path root) throws Exception {
        Path old = Files.writeString(root.resolve("old.properties"), "a=1\nb=2\n");
        Path changed = Files.writeString(root.resolve("new.properties"), "a=1\nc=3\n");
        Files.createDirectories(root.resolve("conf"));
        Path target = Files.writeString(root.resolve("conf/app.properties"), "a=1\nb=2\nd=4\n");
        PropertyFileEntry entry = new PropertyFileEntry(old, changed, Path.of("conf/app.properties"));
        assertTrue(entry.lockTarget(root));
        entry.apply();
        // The expected text shows the merge: b, removed between old and new, is dropped; d, found
        // only in the target, is kept; c, added, is appended last with three spaces after its key;
        // every line ends with CR LF.
        assertEquals("a=1\r\nd=4\r\nc   = 3\r\n", Files.readString(target));
        assertTrue(entry.isTargetCurrent());
        assertRoundTrip(entry, new PropertyFileEntry());
    }
}
