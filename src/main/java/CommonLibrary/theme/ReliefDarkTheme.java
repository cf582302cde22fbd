/*
 * Names the dark Relief theme, keeping the base Standard accent and dark default.
 */
package CommonLibrary.theme;

public class ReliefDarkTheme extends Theme {
	public ReliefDarkTheme() {
		super("ContourReliefDark", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourReliefDarkLookAndFeel");
	}

	@Override
	public String toString() {
		return "Relief Dark";
	}

	@Override
	public String getFamily() {
		return RELIEF;
	}
}
