/*
 * Names a dark Club Green theme that stays in the base Contour family.
 */
package CommonLibrary.theme;

public class ClubGreenTheme extends Theme {
	public ClubGreenTheme() {
		super("ContourClubGreen", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourClubGreenLookAndFeel");
	}

	@Override
	public String toString() {
		return "Club Green";
	}

	@Override
	public String getAccent() {
		return "Club Green";
	}
}
