/*
 * Names the plain light Contour theme, overriding only the display label and the dark flag.
 */
package CommonLibrary.theme;

public class LightTheme extends Theme {

	public LightTheme() {
		super("ContourLight", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourLightLookAndFeel");
	}

	@Override
	public String toString() {
		return "Contour Light";
	}

	@Override
	public boolean isDark() {
		return false;
	}
}
