/*
 * Names a dark macOS-family theme that points at the same look and feel class as DarkTheme.
 */
package CommonLibrary.theme;

public class MacOsDarkTheme extends Theme {
	public MacOsDarkTheme() {
		super("MacOsDark", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourDarkLookAndFeel");
	}

	@Override
	public String toString() {
		return "macOS Dark";
	}

	@Override
	public String getFamily() {
		return MACOS;
	}

	@Override
	public String getAccent() {
		return MACOS_ACCENT;
	}
}
