package CommonLibrary.Properties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The file serves as its own iterator, so only one iteration can run at a time. Each element is an
 * entry formatted with keyWidth, not the raw source line.
 */
public class PropertyFile implements Iterable<String>, Iterator
{
    /** The line separator used when saving. */
    private static final String LINE_SEPARATOR = "\r\n";
	
	/* Data */
	final List<PropertyEntry> entries;
	String inheritedName;
	/**
	 * Longest trimmed key length seen by parse; it is 0 for files built in code or parsed from an
	 * empty list.
	 */
	int keyWidth;
	int cursor;
	/**
	 * Holds every source line in order, comments and blanks included, for saving, while entries
	 * holds only key-value pairs. Both lists must change together.
	 */
	final private List<PropertyLine> lines;

	/**
	 * Creates an empty property file.
	 */
	public PropertyFile() {
		entries = new ArrayList<>();
		lines = new ArrayList<>();
	}

	/**
	 * Creates a property file preloaded with the specified entries.
	 *
	 * @param entries initial property entries.
	 */
	public PropertyFile(PropertyEntry... entries) {
		this.entries = new ArrayList<>(Arrays.asList(entries));
		this.lines = new ArrayList<>();
		// Lines with null text are formatted from their entry when written.
		for (PropertyEntry entry : entries)
			lines.add(new PropertyLine(null, entry));
	}

	/**
	 * @return the iterator over the formatted entry lines of this property file.
	 */
	@Override
	public Iterator<String> iterator() {
		// Resetting the shared cursor restarts from the first entry and disturbs any iteration
		// still in progress.
		cursor = 0;
		return this;
	}

	/**
	 * Reports whether more entries remain to be iterated.
	 *
	 * @return {@code true} if there are more entries.
	 */
	@Override
	public boolean hasNext() {return cursor<entries.size();}

	/**
	 * Returns the next entry formatted as a line.
	 *
	 * @return the next formatted entry line.
	 */
	public String nextLine() {
		final PropertyEntry e = entries.get(cursor);
		cursor++;
		return e.formatLine(keyWidth);
	}

	/**
	 * @return the name of the file this one inherits from, or {@code null}.
	 */
	public String getInheritedName() {return inheritedName;}

	/**
	 * @return the entries in this property file.
	 */
	public List<PropertyEntry> getEntries() {return entries;}

	/**
	 * Computes the additions and removals to turn this property file into the specified one.
	 *
	 * @param other the property file to compare against.
	 * @return the difference between this file and {@code other}.
	 */
	public PropertyDiff diff(PropertyFile other) {
		final PropertyDiff diff = new PropertyDiff();
		// Matching is by key only, so a key on both sides with a changed value appears in neither
		// list.
		for (PropertyEntry e : entries)
			if (!other.containsKey(e))
				diff.removed.add(e);
		for (PropertyEntry e : other.entries)
			if (!containsKey(e))
				diff.added.add(e);
		return diff;
	}

	/**
	 * Checks whether this file contains an entry with the same key.
	 *
	 * @param other the entry to compare keys against.
	 * @return {@code true} if an entry with the same key exists.
	 */
	private boolean containsKey(PropertyEntry other) {
		for (PropertyEntry e : entries)
			if (e.key.equals(other.getKey()))
				return true;
		return false;
	}

	/**
	 * Loads a property file from disk.
	 *
	 * @param path the property file path.
	 * @return the parsed property file.
	 * @throws IOException if the file cannot be read.
	 */
	public static PropertyFile load(Path path) throws IOException {
		return parse(Files.readAllLines(path));
	}

	/**
	 * Loads the property file contained in the specified file channel, reading from the channel's
	 * current position.
	 *
	 * @throws IOException if the channel cannot be read.
	 */
	public static PropertyFile loadChannel(FileChannel fc) throws IOException {
		final Reader r = Channels.newReader(fc, StandardCharsets.UTF_8);
		final BufferedReader br = new BufferedReader(r);
		final ArrayList<String> lines = new ArrayList<>();
		String line;
		while ((line = br.readLine())!=null)
			lines.add(line);
		return parse(lines);
	}

	/**
	 * Parses already-read property-file lines into a property file.
	 *
	 * @param lines the property-file lines.
	 * @return the parsed property file.
	 * @throws IOException if the file declares an empty inherited-file name.
	 */
	public static PropertyFile parse(List<String> lines) throws IOException {
		// Loads the property file from the specified list of lines
		final PropertyFile pf = new PropertyFile();
		if (lines.isEmpty())
			return pf;
		pf.inheritedName = null;

		// Get the name of the inherited file, if any
		int offset = 0;
		// Only the first line can declare inheritance. For example, "  : base " gives "base"; a
		// ":" line further down is parsed like any other line.
		String firstLine = lines.getFirst().trim();
		if (firstLine.startsWith(":")) {
			pf.inheritedName = firstLine.substring(1).trim();
			if (pf.inheritedName.isEmpty())
				throw new IOException("Inherited property name is empty");
			++offset;
		}

		// Load the properties from the file
		pf.keyWidth = Integer.MIN_VALUE;
		PropertyEntry entry;
		String ls, key;
		for (int i = offset; i<lines.size(); ++i) {
			ls = lines.get(i);
			String trimmed = ls.trim();
			// Untrimmed text is kept so comments and blank lines are written back as read.
			if (trimmed.isEmpty() || trimmed.startsWith("#")) {
				// Keep comment and blank lines as they are
				pf.lines.add(new PropertyLine(ls, null));
				continue;
			}
			// Only the first '=' separates, so "expr = a==b" keeps "a==b" as its value.
			final int split = ls.indexOf('=');
			key = (split<0 ? ls : ls.substring(0, split)).trim();
			// Example: keys "a" and "name" give a width of 4, so formatLine pads keys to 7.
			if (key.length()>pf.keyWidth) pf.keyWidth = key.length();
			entry = new PropertyEntry(key, split<0 ? "" : ls.substring(split+1).trim());
			pf.entries.add(entry);
			// Parsed lines keep their raw text, so saving writes them as read rather than
			// reformatting them from the entry.
			pf.lines.add(new PropertyLine(ls, entry));
		}
		return pf;
	}

	/**
	 * Saves this property file to the specified path.
	 *
	 * @param path the save path.
	 * @throws FileNotFoundException if the file cannot be opened for writing.
	 */
	public void save(Path path) throws FileNotFoundException {
		// FileOutputStream replaces any existing content, and the writer built in writeTo closes
		// this stream when done.
		this.writeTo(new FileOutputStream(path.toFile()));
	}

	/**
	 * Saves this property file to the specified output stream.
	 *
	 * @param out the output stream to write to.
	 */
	public void writeTo(FileOutputStream out) {
		final OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		final PrintWriter pw = new PrintWriter(new BufferedWriter(writer));
		this.writeLines(pw);
	}

	/**
	 * Writes this property file to the specified print writer and closes it.
	 *
	 * @param pw the print writer to write to.
	 */
	public void writeLines(PrintWriter pw) {
		// The inheritance line is written first so parse finds it on the first line again.
		if (inheritedName!=null)
			pw.print(":"+inheritedName+LINE_SEPARATOR);
		String ls;
		for (PropertyLine line : lines) {
			ls = line.getText();
			if (ls==null)
				ls = line.getEntry().formatLine(keyWidth);
			// Every line ends with CRLF on any platform; readAllLines and readLine both accept it
			// when reading back.
			pw.print(ls+LINE_SEPARATOR);
		}
		pw.flush();
		// Closing the writer also closes the stream it wraps, so the caller's stream cannot be
		// reused.
		pw.close();
	}

	/**
	 * Compares this property file to another by inherited name, key width and entries in order.
	 *
	 * @param obj the object to compare with.
	 * @return {@code true} if both files have the same inherited name, key width, and entries.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this==obj) return true;
		if (obj instanceof PropertyFile) {
			final PropertyFile other = (PropertyFile) obj;
			// Comment and blank lines are not compared, so files differing only in those are
			// equal.
			if (keyWidth!=other.keyWidth || !Objects.equals(inheritedName, other.inheritedName))
				return false;
			if (entries.size()!=other.entries.size())
				return false;
			final List<PropertyEntry> otherEntries = other.getEntries();
			for (int i = 0; i<entries.size(); ++i) {
				if (!entries.get(i).equals(otherEntries.get(i)))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * @return the hash code computed from this file.
	 */
	@Override
	public int hashCode() {return Objects.hash(inheritedName, entries, keyWidth);}

	/**
	 * Adds the entries not already present in this property file.
	 *
	 * @param newEntries the entries to add.
	 */
	public void addEntries(List<PropertyEntry> newEntries) {
		// Keys already present are skipped even when the value differs, and a key repeated within
		// newEntries is added once. New entries go last and are written formatted with keyWidth.
		for (PropertyEntry e : newEntries)
			if (!containsKey(e)) {
				entries.add(e);
				lines.add(new PropertyLine(null, e));
			}
	}

	/**
	 * Removes entries sharing a key with the specified entries.
	 *
	 * @param entriesToRemove the entries whose keys select what to remove.
	 */
	public void removeEntries(List<PropertyEntry> entriesToRemove) {
		// Removal is by key only; every entry and line with that key goes, not just the first.
		for (PropertyEntry e : entriesToRemove) {
			for (var it = entries.iterator(); it.hasNext();) {
				if (it.next().getKey().equals(e.getKey()))
					it.remove();
			}
			for (var it = lines.iterator(); it.hasNext();) {
				final PropertyEntry pe = it.next().getEntry();
				if (pe!=null && pe.getKey().equals(e.getKey()))
					it.remove();
			}
		}
	}

	/**
	 * Delegates to nextLine; the raw Iterator type makes this return Object.
	 */
	@Override
	public Object next() {return this.nextLine();}
}
