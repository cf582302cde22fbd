/*
 * Names a light Aurora theme with the Borealis accent, overriding the base class's dark default.
 */
package CommonLibrary.theme;

public class AuroraBorealisLightTheme extends Theme {
	public AuroraBorealisLightTheme() {
		// getClassName returns this string, since this constructor leaves the theme class null.
		super("ContourAuroraBorealisLight", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourAuroraBorealisLightLookAndFeel");
	}

	@Override
	public String toString() {
		return "Aurora Borealis Light";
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
		return "Borealis";
	}
}
