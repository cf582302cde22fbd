/*
 * Names the dark Graphite & Brass theme in the base Contour family; only its label adds Dark.
 */
package CommonLibrary.theme;

public class GraphiteBrassTheme extends Theme {
	public GraphiteBrassTheme() {
		super("ContourGraphiteBrass", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourGraphiteBrassLookAndFeel");
	}

	@Override
	public String toString() {
		return "Graphite & Brass Dark";
	}

	@Override
	public String getAccent() {
		return "Graphite & Brass";
	}
}
