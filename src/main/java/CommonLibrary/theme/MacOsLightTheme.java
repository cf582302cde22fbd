/*
 * Names a light macOS-family theme with the macOS accent.
 */
package CommonLibrary.theme;

public class MacOsLightTheme extends Theme {
	public MacOsLightTheme() {
		// Shares its look and feel class with LightTheme; the distinct name keeps the two themes
		// unequal.
		super("MacOsLight", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourLightLookAndFeel");
	}

	@Override
	public String toString() {
		return "macOS Light";
	}

	@Override
	public boolean isDark() {
		return false;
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
