/*
 * Spot-checks TextUtil formatting, BitUtils bit extraction and InputValidator rules with fixed
 * inputs.
 */
package CommonLibrary.Functions;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FunctionsTest {

    @Test
    void formatsSizesAndRates() {
        assertEquals("1.5 KB", TextUtil.formatByteSize(1500));
        assertTrue(TextUtil.formatByteRate(2_000_000_000_000L).endsWith(" TB/S"));
        // Padding abc to width 2, shorter than the text itself, is refused.
        assertThrows(IllegalArgumentException.class, () -> TextUtil.padRightTo("abc", 2));
    }

    @Test
    void extractsBits() {
        // Mask 1110 picks bits 1, 2 and 3 of 1010, which are 1, 0 and 1; packed into the low bits
        // in that order they give 101, which is 5, for both the long and the int form.
        assertEquals(5L, BitUtils.parallelBitExtract(0b1010L, 0b1110L));
        assertEquals(5, BitUtils.parallelBitExtract(0b1010, 0b1110));
    }

    @Test
    void validatesInput() {
        assertTrue(InputValidator.isValidEmail("someone@example.org"));
        assertFalse(InputValidator.isValidEmail("someone@@example.org"));
        assertTrue(InputValidator.isStrongPassword("Correct-Horse-Battery".toCharArray()));
        // This 15-character candidate with upper case, lower case and digits must still be
        // rejected.
        assertFalse(InputValidator.isStrongPassword("Password1234xyz".toCharArray()));
    }
}
