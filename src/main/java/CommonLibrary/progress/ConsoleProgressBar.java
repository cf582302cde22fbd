package CommonLibrary.progress;

import CommonLibrary.Functions.SystemUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A console progress bar with optional parallel tasks
 */
public class ConsoleProgressBar implements ProgressRenderer, ProgressReporter {

    private final int labelWidth;
    /**
     * Serializes console writes from parallel tasks, so lines do not interleave.
     */
    private final Object lock = new Object();
    /**
     * A null label means no primary bar is active, and finishMain has nothing to close.
     */
    private final ProgressEntry mainTask = new ProgressEntry(0);
    private final ConcurrentHashMap<Integer, ProgressEntry> tasks = new ConcurrentHashMap<>();
    private long startTime;
    private boolean headerPrinted = false;

    /** Creates a console progress bar without label padding. */
    public ConsoleProgressBar() {
        this(0);
    }

    /** Creates a console progress bar with a fixed label width, or no padding when zero. */
    public ConsoleProgressBar(int labelWidth) {
      this.labelWidth = labelWidth;
    }

    @Override
    public void beginTask(String taskTitle, int taskId) {
        var task = tasks.get(taskId);
        // New task ids get their own entry. Existing ones are relabelled and marked for repaint.
        if (task == null) {
            task = new ProgressEntry(taskId);
            tasks.put(taskId, task);
        }
        task.dirty = true;
        task.label = taskTitle;
        renderTask(task);
    }

    /** Starts the primary progress bar, completing any previous one. */
    @Override
    public void start(String title) {
        synchronized (this.lock) {
            // Closes any bar still open with a completed line before the new one starts.
            finishMain();
            // A blank line is printed once, before the first bar only.
            if (!this.headerPrinted) {
                System.out.println();
                this.headerPrinted = true;
            }
            this.mainTask.label = title;
            this.mainTask.percent = 0;
            this.mainTask.dirty = true;
            // Elapsed time for the completed line is measured from here.
            this.startTime = System.nanoTime();
            this.renderProgress(this.mainTask.percent, this.mainTask.label, this.labelWidth);
        }
    }

    /** Sets progress for a sub-task, rendering only when the value changes. */
    @Override
    public void setTaskPercent(int percent, int taskId) {

        var task = tasks.get(taskId);
        boolean changed = task.percent != percent;
        task.percent = percent;
        // Redraws when the value moved or a repaint is pending, such as after a relabel.
        if (changed || task.dirty) {
            renderTask(task);
            task.dirty = false;
        }

    }

    /** Sets progress for the primary task, rendering only when the value changes. */
    @Override
    public void setPercent(int percent) {

        boolean changed = this.mainTask.percent != percent;
        this.mainTask.percent = percent;
        if (changed || this.mainTask.dirty) {
            renderTask(this.mainTask);
            this.mainTask.dirty = false;
        }

    }

    /** Renders one task while holding the console lock. */
    private void renderTask(ProgressEntry task) {
        synchronized (this.lock) {
            this.renderProgress(task.percent, task.label, this.labelWidth);
        }
    }

    /** Prints the current primary task as complete. */
    private void finishMain() {
        // Does nothing when no primary bar is active, so reset and start can be called repeatedly.
        if (this.mainTask.label == null) {
            return;
        }
        printFinished(this.mainTask.label);
        this.mainTask.label = null;
    }

    /** Prints a completed progress line with elapsed time. */
    private void printFinished(String title) {

        // Uses the start time of the latest start or startIndeterminate call.
        String elapsedTime = SystemUtil.formatElapsed(this.startTime, System.nanoTime());
        System.out.print("\r");
        printLabel(title);
        int totalSteps = 20;
        String bar = "=".repeat(totalSteps);

        System.out.print("[" + bar + "] 100%" + " - " + elapsedTime);
        // Ends the line, so the next bar starts below this completed one instead of overwriting
        // it.
        System.out.println();

        System.out.flush();

    }

    /** Prints a label and optional fixed-width padding. */
    private void printLabel(String title) {
        if (title != null) {
            System.out.print(title + " ");
            if (this.labelWidth != 0) {
                System.out.print(" ".repeat(Math.max(0, this.labelWidth - title.length())));
            }
        }
    }

    /** Completes the primary task and allows a later progress bar to be started. */
    public void reset() {
        synchronized (this.lock) {
            finishMain();
        }
    }


    @Override
    public void startIndeterminate(String title) {
        synchronized (this.lock) {
            finishMain();
            if (!this.headerPrinted) {
                System.out.println();
                this.headerPrinted = true;
            }
            this.mainTask.label = title;
            this.startTime = System.nanoTime();
            this.renderIndeterminate(title, this.labelWidth);
        }
    }

    @Override
    public void finish(String title) {
        synchronized (this.lock) {
            // Prints the completed line even when no bar was started, then clears the primary bar.
            printFinished(title);
            this.mainTask.label = null;
        }
    }
}
