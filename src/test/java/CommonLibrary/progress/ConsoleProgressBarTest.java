/*
 * Captures System.out while driving a ConsoleProgressBar, then checks the bars it drew. The bar is
 * 20 cells wide, one '=' for each 5%. A ProgressMonitor is then checked for its stored value and
 * its done flag.
 */
package CommonLibrary.progress;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ConsoleProgressBarTest {

    @Test
    void printsBarsAndTracksMonitorState() {
        var out = new ByteArrayOutputStream();
        var console = System.out;
        // Autoflush is on, and the finally block restores the console so a failure cannot leave
        // stdout redirected.
        System.setOut(new PrintStream(out, true));
        try {
            var bar = new ConsoleProgressBar();
            bar.start("Copy");
            // 1 of 4 is 25%, which fills 5 of the 20 cells and is followed by 15 spaces.
            bar.setFraction(1, 4);
            // An empty total reports 0% instead of dividing by zero.
            bar.updateFraction(0, 0);
            bar.setPercent(50);
            bar.finish("Copy");
            bar.beginTask("Part", 1);
            bar.setTaskPercent(30, 1);
            // A second task at the same percent still draws its own bar.
            bar.beginTask("Side", 2);
            bar.setTaskPercent(30, 2);
        } finally {
            System.setOut(console);
        }
        String text = out.toString();
        assertTrue(text.contains("Copy [=====               ] 25%"), text);
        assertTrue(text.contains("Copy [==========          ] 50%"), text);
        // The finished bar is full at 100% and followed by " - " and further text the test does
        // not check.
        assertTrue(text.contains("Copy [====================] 100% - "), text);
        // 30% fills 6 cells, the same for both tasks.
        assertTrue(text.contains("Part [======              ] 30%"), text);
        assertTrue(text.contains("Side [======              ] 30%"), text);

        ProgressMonitor monitor = ProgressMonitor.create();
        assertNull(monitor.getValue());
        assertFalse(monitor.isDone());
        monitor.setValue("result");
        ((DefaultProgressMonitor) monitor).markDone();
        assertEquals("result", monitor.getValue());
        assertTrue(monitor.isDone());
    }
}
