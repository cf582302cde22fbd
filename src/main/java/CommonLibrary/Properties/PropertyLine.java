/*
 * Keeps one line's raw text beside its parsed entry. Either one may be null, as the field comments
 * say, and both are fixed at construction.
 */
package CommonLibrary.Properties;

/**
 * One line of a property file: its text as read and the entry it holds.
 */
class PropertyLine {
	/** The raw line as read, or {@code null} for a line built from an entry. */
	private final String text;
	/** The entry on this line, or {@code null} for a comment or blank line. */
	private final PropertyEntry entry;

	PropertyLine(String text, PropertyEntry entry) {
		this.text = text;
		this.entry = entry;
	}

	String getText() {return text;}

	PropertyEntry getEntry() {return entry;}
}
