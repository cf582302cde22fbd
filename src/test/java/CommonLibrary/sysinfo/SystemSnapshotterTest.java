/*
 * Checks that the SystemSnapshotter report has its sections and exactly one screen at (0,0), and
 * that uptime is formatted with padded units.
 */
package CommonLibrary.sysinfo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SystemSnapshotterTest {

    @Test
    void reportsSectionsAndTheXvfbScreen() {
        String report = SystemSnapshotter.snapshot().report();
        for (String section : new String[] {"-- Memory --", "-- JVM --", "-- Graphics --", "Screen Devices:   1\n"}) {
            assertTrue(report.contains(section), report);
        }
        assertTrue(report.matches("(?s).*Screen 1: +\\d+x\\d+ at \\(0,0\\)\n.*"), report);
        // 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000 + 1,000, which is one day, hour, minute
        // and second.
        assertEquals("1d 01h 01m 01s", SystemSnapshot.formatUptime(90_061_000));
    }
}
