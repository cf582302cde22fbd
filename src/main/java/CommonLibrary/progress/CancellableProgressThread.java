/*
 * Thread base holding a progress monitor and a volatile stop flag, so that a requestStop call from
 * another thread is seen by isStopRequested.
 */
package CommonLibrary.progress;

public class CancellableProgressThread extends Thread {

    protected final ProgressMonitor monitor;
    protected volatile boolean stopRequested = false;

    public CancellableProgressThread(ProgressMonitor monitor ) {
        this.monitor = monitor;
    }

    public void requestStop() {
        this.stopRequested = true;

    }

    public boolean isStopRequested() {
        return this.stopRequested;
    }

}
