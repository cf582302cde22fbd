package CommonLibrary.progress;

/** Interface with default methods for rendering progress */

public interface ProgressRenderer {

    /**
     * Render a progress bar
     *
     * @param percent The percentage
     * @param title The title. Null means none
     * @param labelWidth The width the title is padded to, 0 means no padding
     */
    public default void renderProgress(int percent, String title, int labelWidth) {

        // The carriage return moves back to the line start, so each call overwrites the previous
        // bar in place.
        System.out.print("\r");

        if (title != null) {
            System.out.print(title + " ");
            if (labelWidth != 0) {
                // Pads the title to labelWidth so that bars line up. A title longer than labelWidth
                // gets no padding.
                System.out.print(" ".repeat(Math.max(0, labelWidth - title.length())));
            }
        }

        int totalSteps = 20;
        // Each step is 5%. For example, 47 gives 9 '=' and 11 spaces. percent must stay within 0
        // to 100, or a negative repeat count throws.
        int completedSteps = percent / 5;

        String bar = "=".repeat(completedSteps) + " ".repeat(totalSteps - completedSteps);

        System.out.print("[" + bar + "] " + percent + "%");

        System.out.flush();
    }

    /**
     * Render a progress bar without a percentage
     *
     * @param title The title. Null means none
     * @param labelWidth The width the title is padded to, 0 means no padding
     */
    public default void renderIndeterminate(String title, int labelWidth) {

        System.out.print("\r");

        if (title != null) {
            System.out.print(title + " ");
            if (labelWidth != 0) {
                System.out.print(" ".repeat(Math.max(0, labelWidth - title.length())));
            }
        }

        int totalSteps = 20;

        // Dashes fill the whole width because no fraction is known.
        String bar = "-".repeat(totalSteps);

        System.out.print("[" + bar + "] ");

        System.out.flush();

    }

    /**
     * Render a finished progress bar
     *
     * @param title The title. Null means none
     * @param labelWidth The width the title is padded to, 0 means no padding
     */
    public default void renderDone(String title, int labelWidth) {

        System.out.print("\r");

        if (title != null) {
            System.out.print(title + " ");
            if (labelWidth != 0) {
                System.out.print(" ".repeat(Math.max(0, labelWidth - title.length())));
            }
        }

        int totalSteps = 20;

        // Always full width, whatever percent was last rendered.
        String bar = "=".repeat(totalSteps);

        System.out.print("[" + bar + "] 100%");

        System.out.flush();

    }

}
