/*
 * Runs the library end to end in a temporary folder. It writes two property files, binds an int
 * and a string property to one store, and loads the child file so that its parent's values are
 * applied first, then changes a value and saves it back. It then writes a string, a long list and
 * a string map into one buffer, stores the buffer as a file and reads the values back in the same
 * order. Finally it prints a hash of every file in the folder. The reads must follow the write
 * order, because the file holds the values one after another with nothing else to locate them.
 */
import CommonLibrary.FileHandling.DirectoryHasher;
import CommonLibrary.Properties.PropertyStore;
import CommonLibrary.Properties.settings.IntProperty;
import CommonLibrary.Properties.settings.StringProperty;
import CommonLibrary.Serialization.Serializer;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Uses the library as a program would: typed property files, Serializer and DirectoryHasher. */
public class Example {

    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("commonlibrary-example");

        // Typed settings: user.props inherits base.props and overrides one value.
        Files.writeString(dir.resolve("base.props"), "width = 800\nname = base\n");
        // The first line names the parent file, so width comes from base.props while name is set
        // again here and overrides the parent's value.
        Files.writeString(dir.resolve("user.props"), ":base\n# the user's own settings\nname = user\n");
        PropertyStore store = new PropertyStore();
        // Each field registers itself under its key in the store while it is being constructed, so
        // both fields must exist before loadFile for their values to be applied.
        IntProperty width = new IntProperty(store, "width", 640, 100, 4000);
        StringProperty name = new StringProperty(store, "name", "none");
        // Passing true makes a missing user.props a PropertyLoadException; as the outermost load,
        // it also makes user.props the file that save writes to.
        store.loadFile(dir.resolve("user.props"), true);
        System.out.println("width = " + width.getValue() + ", name = " + name.getValue());
        width.setValue(1024);
        // save writes only the values whose description differs from what the load recorded, so
        // user.props gains the width entry and keeps its other lines.
        store.save();
        System.out.println("user.props now:\n" + Files.readString(dir.resolve("user.props")));

        // A few values written with Serializer to a file and read back.
        ByteBuf out = Unpooled.buffer();
        Serializer.writeString("hello", out);
        Serializer.writeLongList(LongArrayList.of(3, 1, 4, 1, 5), out);
        Serializer.writeStringMap(Map.of("a", "b"), out);
        Path values = dir.resolve("values.bin");
        Files.write(values, ByteBufUtil.getBytes(out));
        // The lambda receives the file's contents and must read the values in exactly the order
        // they were written.
        System.out.println("read back: " + Serializer.readFileWith(values, in -> {
            String text = Serializer.readString(in);
            LongArrayList longs = new LongArrayList();
            // readLongList fills the list it is given rather than returning a new one.
            Serializer.readLongList(in, longs);
            return text + " " + longs + " " + Serializer.readStringMap(in);
        }));

        // xxHash64 of every file in the folder.
        new DirectoryHasher().hashDirectory(dir, null)
                .forEach((file, hash) -> System.out.println(file + " " + Long.toHexString(hash)));
    }
}
