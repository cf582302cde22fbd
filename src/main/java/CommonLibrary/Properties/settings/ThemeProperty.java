package CommonLibrary.Properties.settings;

import CommonLibrary.Properties.PropertyStore;
import CommonLibrary.Properties.PropertyField;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Records which theme the user has chosen, by name. Older names are mapped
 * to their replacements, and unknown names fall back to
 * {@link #DEFAULT_THEME}.
 */
public class ThemeProperty extends PropertyField {

    /**
     * Must stay in THEMES, since loadValue falls back to it for unknown names.
     */
    public static final String DEFAULT_THEME = "ContourDark";

    /**
     * Returned as-is by getAvailableThemes. List.of makes it unmodifiable and null-free, and
     * contains(null) throws NullPointerException.
     */
    private static final List<String> THEMES = List.of(
            "ContourDark",
            "ContourLight",
            "ContourGraphiteBrass",
            "ContourGraphiteBrassLight",
            "ContourNocturne",
            "ContourObsidian",
            "ContourClubGreen",
            "ContourWalnut",
            "ContourReliefDark",
            "ContourReliefBrass",
            "ContourReliefLight",
            "ContourReliefBrassLight",

            "ContourAurora",
            "ContourAuroraPolaris",
            "ContourAuroraBorealis",
            "ContourAuroraAustralis",
            "ContourAuroraLight",
            "ContourAuroraPolarisLight",
            "ContourAuroraBorealisLight",
            "ContourAuroraAustralisLight",

            "WindowsDark",
            "WindowsLight",
            "GnomeDark",
            "GnomeLight",
            "BreezeDark",
            "BreezeLight",
            "MacOsDark",
            "MacOsLight");

    /**
     * Older theme names and the themes that replace them.
     */
    private static final Map<String, String> LEGACY_NAMES = Map.of(
            "SculptedNativeLight", "ContourLight",
            "SculptedLight", "ContourLight",
            "Light", "ContourLight",

            "SculptedNativeDark", "ContourDark",
            "SculptedDark", "ContourDark",
            "Dark", "ContourDark",

            "Standard", "ContourDark");

    public static ThemeProperty create(String savedName) {
        return new ThemeProperty(savedName);
    }

    /**
     * Creates a property without a store and loads the saved theme name.
     *
     * @param savedName A saved theme name
     */
    private ThemeProperty(String savedName) {
        // Loads immediately, so themeName is set from construction on.
        super(true);
        loadValue(savedName);
    }

    @SuppressWarnings("SameParameterValue")
    public ThemeProperty(PropertyStore store, String name, boolean persistent) {
        super(store, name, persistent);
    }

    @SuppressWarnings("SameParameterValue")
    public ThemeProperty(PropertyStore store, String name, String value) {
        super(store, name, true);
        loadValue(value);
    }

    /**
     * Names of the themes available for selection.
     */
    public static List<String> getAvailableThemes() {
        // Callers get the unmodifiable list itself, so adding or removing throws
        // UnsupportedOperationException.
        return THEMES;
    }

    private String themeName;

    @Override
    public void loadValue(String name) {
        var resolved = resolveAlias(name);
        // Unknown names fall back to the default without an error, and matching is case-sensitive.
        // "contourlight" becomes ContourDark, while "Light" becomes ContourLight through the
        // legacy map.
        this.themeName = THEMES.contains(resolved) ? resolved : DEFAULT_THEME;
    }

    /**
     * Replaces an older theme name with the theme that took its place;
     * other names are returned unchanged.
     */
    private static String resolveAlias(String value) {
        // Aliases resolve in one step only, so a mapping must point straight at an entry in
        // THEMES.
        return LEGACY_NAMES.getOrDefault(value, value);
    }

    public String getThemeName() {
        return themeName;
    }

    @Override
    public String describe() {
        return themeName;
    }

    /**
     * Sets the theme by its exact name.
     *
     * @throws NullPointerException     savedName is null
     * @throws IllegalArgumentException savedName is not one of the available themes
     */
    public void setThemeName(String savedName) {
        Objects.requireNonNull(savedName, "savedName");
        // Legacy names are not resolved here. "Light" throws, although loadValue accepts it.
        if (THEMES.contains(savedName)) {
            this.themeName = savedName;
            notifyChanged();
            return;
        }
        throw new IllegalArgumentException("no theme is saved as " + savedName);
    }
}
