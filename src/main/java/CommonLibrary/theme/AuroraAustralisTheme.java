/*
 * Names a dark Aurora theme with the Australis accent; isDark stays at the base default of true.
 */
package CommonLibrary.theme;

public class AuroraAustralisTheme extends Theme {
	public AuroraAustralisTheme() {
		super("ContourAuroraAustralis", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourAuroraAustralisLookAndFeel");
	}

	@Override
	public String toString() {
		return "Aurora Australis";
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
