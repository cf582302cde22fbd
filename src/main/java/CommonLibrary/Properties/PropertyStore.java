/*
 * Keeps the property fields registered with it by key, fills them from files or in-memory text,
 * and writes changed values back. Each load pushes its source onto a per-thread stack. It reads
 * the source, has the inheritance handler load the named parent first, applies this source's
 * entries to matching fields, and pops. Only the outermost load of a chain clears the set of
 * assigned keys. When that load finishes, it checks that every field is valid, records each
 * field's description and notifies the consumers. save compares the current descriptions with
 * those records and rewrites only the differing entries into the outermost file loaded last.
 */
package CommonLibrary.Properties;

import localization.format.PluralRule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Holds the property fields declared on it by key, fills them from property files (a child file's
 * values override those of the parent it names) and saves changed values back.
 */
public class PropertyStore {
	/** Each thread's chain of files being loaded. */
	private static final InheritanceStackLocal STACKS = new InheritanceStackLocal();

	/**
	 * Registration order is kept, so finishLoad reports the first missing field in that order and
	 * save writes changed entries in that order.
	 */
	private final LinkedHashMap<String, PropertyField> fields = new LinkedHashMap<>();
	private final ArrayList<PropertiesConsumer> consumers = new ArrayList<>();
	private final PluralRule pluralRule;
	/** Keys set by a file during the current load. */
	private final HashSet<String> assigned = new HashSet<>();
	/** Described values after the last load or save, to find what changed since. */
	private final HashMap<String, String> loadedValues = new HashMap<>();
	/** The outermost file last loaded; save writes to it. */
	private Path file;
	private boolean changed;

	public PropertyStore() {this(PluralRule.DEFAULT);}

	public PropertyStore(PluralRule pluralRule) {this.pluralRule = pluralRule;}

	/**
	 * @return the trimmed key.
	 * @throws IllegalArgumentException if the key is null or blank.
	 */
	public static String normalizeKey(String key) {
		// " width " becomes "width", while a blank key such as "  " throws.
		if (key==null || key.isBlank()) throw new IllegalArgumentException("A property needs a key");
		return key.trim();
	}

	/**
	 * Records a field by its key. It runs inside the field's constructor, so it reads nothing else
	 * from the field.
	 */
	void registerField(PropertyField field) {
		// putIfAbsent keeps the first field registered under a key, and a second field with the
		// same key throws, so each key maps to exactly one field.
		if (fields.putIfAbsent(field.getKey(), field)!=null)
			throw new IllegalArgumentException("A property field already has the key "+field.getKey());
	}

	void markChanged() {changed = true;}

	public PluralRule pluralRule() {return pluralRule;}

	/**
	 * Adds a consumer that receives this store after each complete load.
	 */
	public void addConsumer(PropertiesConsumer consumer) {consumers.add(consumer);}

	/**
	 * Loads a property file, its parent first.
	 *
	 * @param path     the file to load.
	 * @param required whether a missing file is an error rather than skipped.
	 * @throws PropertyLoadException if the file or its parents cannot be loaded or a value is refused.
	 */
	public void loadFile(Path path, boolean required) {
		final Path absolute = path.toAbsolutePath();
		// This is checked before anything is pushed. It is true only when no other load is in
		// progress on this thread, so a parent loaded through InheritedFile does not move file.
		final boolean outermost = STACKS.get().isEmpty();
		load(absolute.toString(), stack -> stack.pushFile(absolute), () -> {
			// A missing optional file yields null, so nothing is applied, but the outermost load
			// still finishes and validates.
			if (Files.exists(absolute)) return PropertyFile.load(absolute);
			if (required) throw new PropertyLoadException("Missing property file "+absolute, absolute.toString());
			return null;
		}, new InheritedFile(this, absolute.toFile(), absolute, required));
		// Only a load that succeeded moves where save writes.
		if (outermost) file = absolute;
	}

	/**
	 * Loads property text held in memory.
	 *
	 * @param content the property text.
	 * @param parents loads the parent the text names on its first line.
	 * @throws PropertyLoadException if the text or its parents cannot be loaded or a value is refused.
	 */
	public void loadContent(String content, InheritanceHandler parents) {
		// Content has no path, so this never sets file, and save keeps writing to the file loaded
		// last.
		load("<content>", stack -> stack.pushContent(content), () -> PropertyFile.parse(content.lines().toList()), parents);
	}

	private interface Source {PropertyFile read() throws IOException;}

	private void load(String name, Consumer<InheritanceStack> push, Source source, InheritanceHandler parents) {
		final InheritanceStack stack = STACKS.get();
		final boolean outermost = stack.isEmpty();
		// Clearing only at the outermost level keeps the keys set by parents in the set while the
		// child is applied, which is how an override is detected.
		if (outermost) assigned.clear();
		try {
			push.accept(stack);
		} catch (IllegalArgumentException e) {
			// This push happens before the try whose finally pops, so a refused push is reported
			// without popping.
			throw new PropertyLoadException(e.getMessage(), name);
		}
		try {
			final PropertyFile pf = source.read();
			if (pf!=null) apply(pf, parents);
		} catch (IOException e) {
			throw new PropertyLoadException("Unable to read properties "+name, e.getMessage());
		} finally {
			// Popping in finally keeps the thread's stack balanced when a read or an apply throws,
			// so the next load on this thread is correctly seen as outermost.
			stack.pop();
		}
		// This is reached only when the whole chain succeeded; a failed load records no values,
		// leaves changed unchanged and notifies no consumer.
		if (outermost) finishLoad();
	}

	private void apply(PropertyFile pf, InheritanceHandler parents) {
		// The parent is applied before this source's entries, so the child's values are written
		// last and win.
		if (pf.getInheritedName()!=null)
			parents.load(pf.getInheritedName());
		for (PropertyEntry entry : pf.getEntries()) {
			final PropertyField field = fields.get(entry.getKey());
			// Entries whose key has no registered field are ignored.
			if (field==null) continue;
			try {
				field.update(entry.getValue());
			} catch (RuntimeException e) {
				// Any RuntimeException from update stops the whole load, and fields updated before
				// it keep their new values.
				throw new PropertyLoadException("Invalid property "+entry, e.getMessage());
			}
			field.valid = true;
			// A key a parent file already set is overridden by this file.
			if (!assigned.add(field.getKey())) field.markOverridden();
		}
	}

	private void finishLoad() {
		for (PropertyField field : fields.values())
			if (!field.isValid()) throw new PropertyLoadException("Missing property "+field.getKey(), field.getKey());
		for (PropertyField field : fields.values())
			loadedValues.put(field.getKey(), field.describe());
		changed = false;
		for (PropertiesConsumer consumer : consumers)
			consumer.consume(this);
	}

	/**
	 * Writes the values changed since the load into the loaded file, keeping its other lines.
	 *
	 * @throws IOException if the file cannot be read or written.
	 */
	public void save() throws IOException {
		// changed is set only through markChanged and is cleared after each load and save, so save
		// does nothing unless a field reported a change.
		if (!changed) return;
		// file is set only by a successful outermost loadFile.
		if (file==null) throw new IllegalStateException("No property file was loaded");
		final List<PropertyEntry> entries = new ArrayList<>();
		for (PropertyField field : fields.values())
			if (!Objects.equals(field.describe(), loadedValues.get(field.getKey())))
				entries.add(new PropertyEntry(field.getKey(), field.describe()));
		// The file is read again from disk, so lines changed there since the load are kept.
		final PropertyFile pf = Files.exists(file) ? PropertyFile.load(file) : new PropertyFile();
		// Removing before adding leaves each changed key with a single entry in the file.
		pf.removeEntries(entries);
		pf.addEntries(entries);
		pf.save(file);
		for (PropertyEntry entry : entries)
			loadedValues.put(entry.getKey(), entry.getValue());
		changed = false;
	}
}
