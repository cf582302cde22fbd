/*
 * Names a dark Aurora theme with the Borealis accent, relying on the base isDark default of true.
 */
package CommonLibrary.theme;

public class AuroraBorealisTheme extends Theme {
	public AuroraBorealisTheme() {
		super("ContourAuroraBorealis", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourAuroraBorealisLookAndFeel");
	}

	@Override
	public String toString() {
		return "Aurora Borealis";
	}

	@Override
	public String getFamily() {
		return AURORA;
	}

	@Override
	public String getAccent() {
		return "Borealis";
	}
}
