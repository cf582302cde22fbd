/*
 * Checks that theme classes report their name, display name, dark flag, family and accent.
 * Aurora's accent is the plain string "Australis", while the dark and macOS themes use Theme
 * constants.
 */
package CommonLibrary.theme;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ThemeTest {

    @Test
    void themesNameTheirKind() {
        Theme light = new AuroraAustralisLightTheme();
        // getName gives a Contour-prefixed name with no spaces, while toString gives the spaced
        // display name.
        assertEquals("ContourAuroraAustralisLight", light.getName());
        assertEquals("Aurora Australis Light", light.toString());
        assertFalse(light.isDark());
        assertEquals(Theme.AURORA, light.getFamily());
        assertEquals("Australis", light.getAccent());
        Theme dark = new DarkTheme();
        assertTrue(dark.isDark());
        assertEquals(Theme.CONTOUR, dark.getFamily());
        assertEquals(Theme.STANDARD, dark.getAccent());
        assertEquals(Theme.MACOS_ACCENT, new MacOsLightTheme().getAccent());
    }
}
