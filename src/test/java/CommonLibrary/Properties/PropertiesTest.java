/*
 * Tests the property system: typed properties registered on a PropertyStore, files that name a
 * parent on a leading colon line, tracking which values a file overrides, saving changes back
 * while keeping comments and the parent line, and rejecting broken loads with
 * PropertyLoadException. Other tests load text with a handler for parents, run PropertyFile
 * through parse, save, diff and serialization, and check the validation of each value kind. Every
 * test creates its properties on the store before loading, so loaded values land in them.
 */
package CommonLibrary.Properties;

import CommonLibrary.Properties.settings.BooleanProperty;
import CommonLibrary.Properties.settings.DirectoryStatus;
import CommonLibrary.Properties.settings.IntProperty;
import CommonLibrary.Properties.settings.LongProperty;
import CommonLibrary.Properties.settings.ObjectChoiceProperty;
import CommonLibrary.Properties.settings.PathProperty;
import CommonLibrary.Properties.settings.StringProperty;
import CommonLibrary.Properties.settings.ThemeProperty;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PropertiesTest {

    /**
     * JUnit gives each test a fresh temporary directory here, so files written by one test are not
     * seen by another.
     */
    @TempDir
    Path dir;

    private Path write(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text);
    }

    @Test
    void loadsInheritedSettingsAndSavesChanges() throws IOException {
        // base sets all three values; user names base as parent on its first line and sets only
        // name itself.
        write("base.props", "width = 800\nname = base\nflag = true\n");
        Path user = write("user.props", ":base\n# chosen by the user\nname = user\n");
        PropertyStore store = new PropertyStore();
        // The last two arguments bound width to 100 through 4000; setValue(5) further down falls
        // below that range.
        IntProperty width = new IntProperty(store, "width", 640, 100, 4000);
        StringProperty name = new StringProperty(store, "name", "none");
        BooleanProperty flag = new BooleanProperty(store, "flag", false);
        int[] fired = {0};
        width.addListener(field -> fired[0]++);
        PropertyStore[] consumed = {null};
        // The consumer records the store it receives, and the test checks it is the same store
        // after the load.
        store.addConsumer(props -> consumed[0] = props);

        // Loading user pulls in base, so width 800 and flag true come from the parent while name
        // comes from user; name counts as overridden, width does not.
        store.loadFile(user, true);
        assertEquals(800, width.getValue());
        assertEquals("user", name.getValue());
        assertTrue(name.isOverridden());
        assertFalse(width.isOverridden());
        assertTrue(flag.getValue());
        assertSame(store, consumed[0]);

        fired[0] = 0;
        // One successful setValue notifies width's listener exactly once.
        width.setValue(1024);
        assertEquals(1, fired[0]);
        // save writes back to user.props: the parent line stays first, the comment survives, and
        // flag, set only in base, is not copied in.
        store.save();
        List<String> saved = Files.readAllLines(user);
        assertEquals(":base", saved.getFirst());
        assertTrue(saved.contains("# chosen by the user"));
        assertTrue(saved.stream().noneMatch(line -> line.startsWith("flag")));
        PropertyStore reread = new PropertyStore();
        // A fresh store whose width has no bounds must read the saved 1024, which shows the change
        // reached the file.
        IntProperty rereadWidth = new IntProperty(reread, "width", 640);
        reread.loadFile(user, true);
        assertEquals(1024, rereadWidth.getValue());

        assertThrows(IllegalArgumentException.class, () -> width.setValue(5));
        // A name with surrounding spaces is refused when the property is created.
        assertThrows(IllegalArgumentException.class, () -> new IntProperty(store, " width ", 1));
    }

    @Test
    void refusesBrokenLoads() throws IOException {
        PropertyStore store = new PropertyStore();
        new IntProperty(store, "width", 640, 100, 4000);
        // With false a missing file is accepted silently; fails passes true, and then the same
        // file raises Missing property file.
        store.loadFile(dir.resolve("none.props"), false);
        assertTrue(fails(store, dir.resolve("none.props")).startsWith("Missing property file"));
        write("c2.props", ":c1\n");
        // c1 names c2 as parent and c2 names c1, so loading c1 must report a cycle.
        assertTrue(fails(store, write("c1.props", ":c2\n")).contains("cycle"));
        Files.createDirectory(dir.resolve("sub"));
        write("outside.props", "width = 200\n");
        // The parent ../outside lies outside the directory that holds the child, and the load is
        // refused with a message containing escapes.
        assertTrue(fails(store, write("sub/child.props", ":../outside\n")).contains("escapes"));
        // 5 is below width's lower bound of 100, and the message quotes the offending line.
        assertTrue(fails(store, write("bad.props", "width = 5\n")).contains("width = 5"));
        // After clearDefault the property must has no fallback value, so a file that never sets it
        // fails with Missing property must although width loads fine.
        new StringProperty(store, "must", "x").clearDefault();
        assertEquals("Missing property must", fails(store, write("ok.props", "width = 200\n")));
    }

    @Test
    void relativeNamesFailedLoadsAndThemeChoices() throws IOException {
        // Both files sit in the working directory and are named by relative paths; the parent name
        // relative-base must resolve next to user, and finally deletes both even when an assertion
        // fails.
        Path base = Path.of("relative-base.props"), user = Path.of("relative-user.props");
        try {
            Files.writeString(base, "width = 800\n");
            Files.writeString(user, ":relative-base\n");
            PropertyStore relative = new PropertyStore();
            IntProperty relativeWidth = new IntProperty(relative, "width", 640);
            relative.loadFile(user, true);
            assertEquals(800, relativeWidth.getValue());
        } finally {
            Files.deleteIfExists(base);
            Files.deleteIfExists(user);
        }

        Path u = write("u.props", "width = 300\ntheme = ContourDark\n");
        PropertyStore store = new PropertyStore();
        IntProperty width = new IntProperty(store, "width", 640);
        ThemeProperty theme = new ThemeProperty(store, "theme", ThemeProperty.DEFAULT_THEME);
        store.loadFile(u, true);
        // Saving after a theme change must write the new name, with three spaces between key and
        // =.
        theme.setThemeName("ContourLight");
        store.save();
        assertTrue(Files.readString(u).contains("theme   = ContourLight"));

        // A failed load must not change the file save writes to: width 500 still goes into
        // u.props, and missing.props is never created.
        assertTrue(fails(store, dir.resolve("missing.props")).startsWith("Missing property file"));
        width.setValue(500);
        store.save();
        assertTrue(Files.readString(u).contains("width   = 500"));
        assertFalse(Files.exists(dir.resolve("missing.props")));
    }

    /**
     * Loads with the missing-file check on and returns the message of the PropertyLoadException
     * that must follow.
     */
    private static String fails(PropertyStore store, Path file) {
        return assertThrows(PropertyLoadException.class, () -> store.loadFile(file, true)).getMessage();
    }

    @Test
    void loadsTextWithParentFromHandler() {
        PropertyStore store = new PropertyStore();
        IntProperty width = new IntProperty(store, "width", 640);
        StringProperty name = new StringProperty(store, "name", "none");
        Map<String, String> parents = Map.of("base", "width = 800\nname = base");
        // The handler gets the parent name from the :base line and loads that parent's text into
        // the same store with no handler; the child's own name = user still wins, as it does with
        // files.
        store.loadContent(":base\nname = user", parent -> store.loadContent(parents.get(parent), null));
        assertEquals(800, width.getValue());
        assertEquals("user", name.getValue());
        assertTrue(name.isOverridden());
    }

    @Test
    void propertyFilesParseWriteAndDiff() throws IOException {
        // Values that contain = must come back whole: pad reads as abc== and expr as a==b.
        List<String> lines = List.of(":base", "# note", "pad = abc==", "expr = a==b");
        PropertyFile file = PropertyFile.parse(lines);
        assertEquals("abc==", file.getEntries().getFirst().getValue());
        Path path = dir.resolve("x.props");
        file.save(path);
        // Lines nobody changed are written back exactly as parsed, so the saved file matches the
        // input line for line.
        assertEquals(lines, Files.readAllLines(path));
        assertEquals(file, PropertyFile.load(path));

        PropertyFile other = new PropertyFile(new PropertyEntry("pad", "x"), new PropertyEntry("a_long_key", "y"));
        // Entries are compared by key: expr exists only in file and is removed, a_long_key exists
        // only in other and is added, and pad, present in both, is in neither list although its
        // value differs.
        PropertyDiff diff = file.diff(other);
        assertEquals(List.of(new PropertyEntry("expr", "a==b")), diff.removed);
        assertEquals(List.of(new PropertyEntry("a_long_key", "y")), diff.added);
        file.removeEntries(diff.removed);
        file.addEntries(diff.added);
        file.save(path);
        // The removed expr line is gone, the added entry is appended with three spaces after its
        // key, and the untouched lines keep their original spacing.
        assertEquals(List.of(":base", "# note", "pad = abc==", "a_long_key   = y"), Files.readAllLines(path));

        ByteBuf buffer = Unpooled.buffer();
        diff.writeTo(buffer);
        // The diff also serializes, and the bytes written must match encodedSize before it is read
        // back into an empty PropertyDiff.
        assertEquals(diff.encodedSize(), buffer.readableBytes());
        PropertyDiff read = new PropertyDiff();
        read.readFrom(buffer);
        assertEquals(diff, read);
    }

    @Test
    void valueKinds() {
        // The function picks a plural form from a count: 1 gives form 0, other counts below 5 give
        // form 1, and 5 or more give form 2; format uses it to choose among the | alternatives, so
        // 3 gives files.
        PropertyStore store = new PropertyStore(n -> n == 1 ? 0 : n < 5 ? 1 : 2);
        ObjectChoiceProperty<DirectoryStatus> status = new ObjectChoiceProperty<>(store, "status", DirectoryStatus.UNSET);
        status.loadValue("MISSING");
        assertSame(DirectoryStatus.MISSING, status.getValue());
        // The choice accepts only names of DirectoryStatus constants, so GONE is refused.
        assertThrows(IllegalArgumentException.class, () -> status.loadValue("GONE"));

        // The trailing arguments are the only values mode accepts, so slow is refused.
        StringProperty mode = new StringProperty(store, "mode", "fast", "fast", "safe");
        assertThrows(IllegalArgumentException.class, () -> mode.loadValue("slow"));
        StringProperty message = new StringProperty(store, "message", "{0} {0|file|files}");
        assertEquals("1 file", message.format(1));
        assertEquals("3 files", message.format(3));
        // With a third form in the text, 7 selects form 2, many files, which the two-form default
        // could not express.
        message.loadValue("{0} {0|file|files|many files}");
        assertEquals("7 many files", message.format(7));

        LongProperty size = new LongProperty(store, "size", 10, 0, 100);
        // 101 lies above the upper bound of 100.
        assertThrows(IllegalArgumentException.class, () -> size.loadValue("101"));
        assertEquals(DirectoryStatus.USABLE, PathProperty.checkStatus(dir.toString()));
        assertEquals(DirectoryStatus.MISSING, PathProperty.checkStatus(dir.resolve("none").toString()));
        assertEquals(DirectoryStatus.NOT_ABSOLUTE, PathProperty.checkStatus("relative"));
        // A lone dot, even padded with spaces, counts as unset rather than as a relative path.
        assertEquals(DirectoryStatus.UNSET, PathProperty.checkStatus(" . "));
        ThemeProperty theme = new ThemeProperty(store, "theme", "Light");
        // The name Light reads back as ContourLight, and an unknown name falls back to
        // DEFAULT_THEME.
        assertEquals("ContourLight", theme.getThemeName());
        theme.loadValue("Unknown");
        assertEquals(ThemeProperty.DEFAULT_THEME, theme.getThemeName());
    }
}
