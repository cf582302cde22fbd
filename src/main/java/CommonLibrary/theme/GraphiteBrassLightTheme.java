/*
 * Names a light Contour-family theme with the Graphite & Brass accent, overriding the base dark
 * default.
 */
package CommonLibrary.theme;

public class GraphiteBrassLightTheme extends Theme {
	public GraphiteBrassLightTheme() {
		super("ContourGraphiteBrassLight", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourGraphiteBrassLightLookAndFeel");
	}

	@Override
	public String toString() {
		return "Graphite & Brass Light";
	}

	@Override
	public boolean isDark() {
		return false;
	}

	@Override
	public String getAccent() {
		return "Graphite & Brass";
	}
}
