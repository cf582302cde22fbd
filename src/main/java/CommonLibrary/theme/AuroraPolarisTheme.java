/*
 * Names a dark Aurora theme with the Polaris accent, keeping the base class's isDark value of
 * true.
 */
package CommonLibrary.theme;

public class AuroraPolarisTheme extends Theme {
	public AuroraPolarisTheme() {
		super("ContourAuroraPolaris", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourAuroraPolarisLookAndFeel");
	}

	@Override
	public String toString() {
		return "Aurora Polaris";
	}

	@Override
	public String getFamily() {
		return AURORA;
	}

	@Override
	public String getAccent() {
		return "Polaris";
	}
}
