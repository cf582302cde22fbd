/*
 * Names a dark Nocturne-accent theme that stays in the base Contour family.
 */
package CommonLibrary.theme;

public class NocturneTheme extends Theme {
	public NocturneTheme() {
		super("ContourNocturne", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourNocturneLookAndFeel");
	}

	@Override
	public String toString() {
		return "Nocturne";
	}

	@Override
	public String getAccent() {
		return "Nocturne";
	}
}
