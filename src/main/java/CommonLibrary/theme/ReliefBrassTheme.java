/*
 * Names a dark Relief-family theme with the Brass accent, relying on the base isDark of true.
 */
package CommonLibrary.theme;

public class ReliefBrassTheme extends Theme {
	public ReliefBrassTheme() {
		super("ContourReliefBrass", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourReliefBrassLookAndFeel");
	}

	@Override
	public String toString() {
		return "Relief Brass";
	}

	@Override
	public String getFamily() {
		return RELIEF;
	}

	@Override
	public String getAccent() {
		return "Brass";
	}
}
