package CommonLibrary.Properties;

import CommonLibrary.FileHandling.FileSystemHelper;

import java.io.File;
import java.nio.file.Path;

/** Resolves and loads files named in a property file's inherited declaration. */
class InheritedFile implements InheritanceHandler {
    /** Source file that declared the inherited file. */
    final File file;
    /** Source file path used to choose a sibling inherited file. */
    final Path path;
    /** Flag passed on to the store when loading the inherited file. */
    final boolean required;
    /** Property store that loads the inherited file. */
    final PropertyStore owner;

    /**
     * Creates an inherited-file handler for one source file.
     *
     * @param store    property store that loads the inherited file.
     * @param file     source file whose extension the inherited file takes.
     * @param path     source path used to resolve a sibling file.
     * @param required flag passed on to the store when loading.
     */
    InheritedFile(PropertyStore store, File file, Path path, boolean required) {
        this.file = file;
        this.path = path;
        this.required = required;
        this.owner = store;
    }

    @Override
    public void load(String name) {
        // The inherited file takes the declaring file's extension. For example, a name "base"
        // declared in "x.props" resolves to "base.props" beside it.
        String extension = FileSystemHelper.getExtension(file);
        Path directory = path.getParent();
        // A path with no parent cannot have a sibling, so this fails before anything is resolved
        // or loaded.
        if (directory == null)
            throw new IllegalArgumentException("Inherited property file has no containing directory: " + path);
        Path resolved = directory.resolve(name + "." + extension);
        // The required flag is passed on as given; this handler does not check whether the file
        // exists.
        owner.loadFile(resolved, required);
    }
}
