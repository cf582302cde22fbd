package localization.format;

/**
 * Chooses which plural form of a message to use for a number.
 */
@FunctionalInterface
public interface PluralRule {
    /** One/other rule: 1 takes the first form, every other number the second. */
    PluralRule DEFAULT = number -> number == 1 ? 0 : 1;

    /**
     * @param number the number the message counts.
     * @return the 0-based index of the form to use.
     */
    int select(double number);
}
