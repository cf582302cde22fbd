package CommonLibrary.sysinfo;

/**
 * The zero-based index and bounds of one screen device.
 */
public record ScreenDevice(int index, int width, int height, int x, int y) {
}
