/*
 * Names a dark Obsidian-accent theme that stays in the base Contour family.
 */
package CommonLibrary.theme;

public class ObsidianTheme extends Theme {
	public ObsidianTheme() {
		super("ContourObsidian", "ApplicationFramework.UserInterface.Theme.LookAndFeel.ContourObsidianLookAndFeel");
	}

	@Override
	public String toString() {
		return "Obsidian";
	}

	@Override
	public String getAccent() {
		return "Obsidian";
	}
}
