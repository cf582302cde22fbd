/*
 * Names a light Aurora theme with the Australis accent for the Theme base class.
 */
package CommonLibrary.theme;

public class AuroraAustralisLightTheme extends Theme {
	public AuroraAustralisLightTheme() {
		// Theme.equals compares the name and a theme class that this constructor leaves null, so
		// equality rests on this name alone.
		super("ContourAuroraAustralisLight", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourAuroraAustralisLightLookAndFeel");
	}

	@Override
	public String toString() {
		return "Aurora Australis Light";
	}

	@Override
	public boolean isDark() {
		return false;
	}

	@Override
	public String getFamily() {
		return AURORA;
	}

	@Override
	public String getAccent() {
		return "Australis";
	}
}
