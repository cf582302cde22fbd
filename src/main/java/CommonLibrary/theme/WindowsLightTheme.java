/*
 * Names a light Windows-family theme with the Windows accent.
 */
package CommonLibrary.theme;

public class WindowsLightTheme extends Theme {
	public WindowsLightTheme() {
		// Same look and feel class as LightTheme and MacOsLightTheme; equality still differs by
		// name.
		super("WindowsLight", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourLightLookAndFeel");
	}

	@Override
	public String toString() {
		return "Windows Light";
	}

	@Override
	public boolean isDark() {
		return false;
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
