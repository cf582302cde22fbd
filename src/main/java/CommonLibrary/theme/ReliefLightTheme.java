/*
 * Names the light Relief theme; with no getAccent override it reports the Standard accent.
 */
package CommonLibrary.theme;

public class ReliefLightTheme extends Theme {
	public ReliefLightTheme() {
		super("ContourReliefLight", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourReliefLightLookAndFeel");
	}

	@Override
	public String toString() {
		return "Relief Light";
	}

	@Override
	public boolean isDark() {
		return false;
	}

	@Override
	public String getFamily() {
		return RELIEF;
	}
}
