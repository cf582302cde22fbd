/*
 * Names a dark Walnut-accent theme in the base Contour family.
 */
package CommonLibrary.theme;

public class WalnutTheme extends Theme {
	public WalnutTheme() {
		super("ContourWalnut", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourWalnutLookAndFeel");
	}

	@Override
	public String toString() {
		return "Walnut";
	}

	@Override
	public String getAccent() {
		return "Walnut";
	}
}
