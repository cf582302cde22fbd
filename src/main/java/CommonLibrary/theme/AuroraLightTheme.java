/*
 * Names a light Aurora theme; with no getAccent override it reports the base Standard accent.
 */
package CommonLibrary.theme;

public class AuroraLightTheme extends Theme {
	public AuroraLightTheme() {
		super("ContourAuroraLight", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourAuroraLightLookAndFeel");
	}

	@Override
	public String toString() {
		return "Aurora Light";
	}

	@Override
	public boolean isDark() {
		return false;
	}

	@Override
	public String getFamily() {
		return AURORA;
	}
}
