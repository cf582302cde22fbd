/*
 * Names a light Aurora theme with the Polaris accent.
 */
package CommonLibrary.theme;

public class AuroraPolarisLightTheme extends Theme {
	public AuroraPolarisLightTheme() {
		super("ContourAuroraPolarisLight", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourAuroraPolarisLightLookAndFeel");
	}

	@Override
	public String toString() {
		// This display label differs from the name key that getName and equals use.
		return "Aurora Polaris Light";
	}

	@Override
	public boolean isDark() {
		return false;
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
