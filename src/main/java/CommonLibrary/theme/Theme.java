package CommonLibrary.theme;

import java.util.Objects;

/**
 * A theme that names a look and feel for the application.
 */
public class Theme {

	//  Known theme families.
	public static final String CONTOUR = "Contour";
	public static final String RELIEF = "Relief";
	public static final String AURORA = "Aurora";
	public static final String WINDOWS = "Windows";
	public static final String MACOS = "macOS";

	//  Common accents.
	public static final String STANDARD = "Standard";
	public static final String WINDOWS_ACCENT = "Windows accent";
	public static final String MACOS_ACCENT = "macOS accent";

	/**
	 * Exactly one of themeClass or lookAndFeelName is set, depending on the constructor used.
	 */
	private final String name;
	private final Class<?> themeClass;
	private final String lookAndFeelName;

	public Theme(final String name, final Class<?> themeClass) {
		this.name = name;
		this.themeClass = themeClass;
		this.lookAndFeelName = null;
	}

	public Theme(final String name, final String lookAndFeelName) {
		this.name = name;
		this.themeClass = null;
		this.lookAndFeelName = lookAndFeelName;
	}

	public String getName() {
		return this.name;
	}

	public String getClassName() {
		// Gives the look-and-feel class name from whichever constructor built this theme.
		return this.themeClass != null ? this.themeClass.getName() : this.lookAndFeelName;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Does this theme support dark mode?
	 *
	 * @return true for dark mode and false for light mode
	 */
	@SuppressWarnings("SameReturnValue")
	public boolean isDark() {
		// Default for subclasses; light themes override it to return false.
		return true;
	}

	/**
	 * The family of themes this theme belongs to.
	 *
	 * @return the theme's family
	 */
	public String getFamily() {
		// Themes that don't override this belong to the Contour family.
		return CONTOUR;
	}

	/**
	 * The accent supported by this theme
	 *
	 * @return the accent name associated with this theme
	 */
	@SuppressWarnings("SameReturnValue")
	public String getAccent() {
		return STANDARD;
	}

	public void apply() {
		// does nothing.
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof Theme other) {
			// lookAndFeelName is ignored, so two string-built themes with the same name are equal
			// even when they name different look and feels.
			return Objects.equals(this.name, other.name) && Objects.equals(this.themeClass, other.themeClass);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals so hashing stays consistent with it.
		return Objects.hash(this.name, this.themeClass);
	}
}
