package CommonLibrary.progress;

/** Mutable progress state for one console progress line. */
class ProgressEntry {

    /** Task identity used for parallel progress. */
    final int index;
    /** Label displayed for the task. */
    String label;
    /** Last rendered percentage. */
    int percent;
    /** Whether the task needs a repaint before the next update. */
    boolean dirty;

    /** Creates a progress entry that is initially dirty. */
    public ProgressEntry(int index) {
        this.index = index;
        // Starts dirty, so the first update is rendered even if the percent equals the initial 0.
        this.dirty = true;
    }

}
