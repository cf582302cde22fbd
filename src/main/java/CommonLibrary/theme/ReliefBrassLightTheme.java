/*
 * Names a light Relief-family theme with the Brass accent.
 */
package CommonLibrary.theme;

public class ReliefBrassLightTheme extends Theme {
	public ReliefBrassLightTheme() {
		// getClassName hands back this string because this constructor leaves the theme class
		// null.
		super("ContourReliefBrassLight", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourReliefBrassLightLookAndFeel");
	}

	@Override
	public String toString() {
		return "Relief Brass Light";
	}

	@Override
	public boolean isDark() {
		return false;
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
