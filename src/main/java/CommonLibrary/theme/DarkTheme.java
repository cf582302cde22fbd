/*
 * Names the plain dark Contour theme, taking every other value from the base class.
 */
package CommonLibrary.theme;

public class DarkTheme extends Theme {

	public DarkTheme() {
		super("ContourDark", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourDarkLookAndFeel");
	}

	@Override
	public String toString() {
		return "Contour Dark";
	}
}
