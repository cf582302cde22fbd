/*
 * Names the dark Aurora theme, keeping the base Standard accent and dark default.
 */
package CommonLibrary.theme;

public class AuroraTheme extends Theme {
	public AuroraTheme() {
		super("ContourAurora", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourAuroraLookAndFeel");
	}

	@Override
	public String toString() {
		return "Aurora";
	}

	@Override
	public String getFamily() {
		return AURORA;
	}
}
