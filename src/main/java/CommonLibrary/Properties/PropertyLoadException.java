package CommonLibrary.Properties;

/**
 * A failure raised while reading or applying a properties file. It
 * carries a detail string alongside the message.
 */
public class PropertyLoadException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	/** A detail string describing the cause of the failure. */
	final String detail;
	
	/**
	 * Creates an exception with a human-readable message and a detail string.
	 * 
	 * @param message a human-readable explanation.
	 * @param detail  the detail string.
	 */
	public PropertyLoadException(String message, String detail) {
		super(message);
		// Kept apart from the message so callers can read the cause through getDetail without
		// parsing the message text.
		this.detail = detail;
	}
	
	/**
	 * Returns the detail string of this failure.
	 * 
	 * @return the detail string.
	 */
	public String getDetail() {
		return detail;
	}
}
