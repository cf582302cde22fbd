/*
 * Names a dark Windows-family theme that reuses the look and feel class named by DarkTheme.
 */
package CommonLibrary.theme;

public class WindowsDarkTheme extends Theme {
	public WindowsDarkTheme() {
		super("WindowsDark", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourDarkLookAndFeel");
	}

	@Override
	public String toString() {
		return "Windows Dark";
	}

	@Override
	public String getFamily() {
		return WINDOWS;
	}

	@Override
	public String getAccent() {
		return WINDOWS_ACCENT;
	}
}
