/*
 * Builds a SystemSnapshot by reading the Runtime, the platform management beans, system
 * properties, the default charset and file system, and the AWT screen list, then passing
 * everything positionally to the SystemSnapshot constructor. Metrics that the platform bean cannot
 * supply are left at -1. Screen devices are read only when the environment is not headless, and
 * display errors yield a shorter or empty list instead of an exception.
 */
package CommonLibrary.sysinfo;

import CommonLibrary.Parsing.StringSplitter;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds SystemSnapshot instances from the current runtime and operating system state.
 */
public class SystemSnapshotter
{
	/**
	 * Collects the current JVM, operating system, environment, and display information.
	 *
	 * @return A captured system snapshot describing the current runtime environment.
	 */
	public static SystemSnapshot snapshot() {
		// Each management bean is fetched once and reused for every metric it supplies.
		final Runtime rt = Runtime.getRuntime();
		final MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
		final ThreadMXBean thr = ManagementFactory.getThreadMXBean();
		final RuntimeMXBean run = ManagementFactory.getRuntimeMXBean();
		final ClassLoadingMXBean cls = ManagementFactory.getClassLoadingMXBean();
		final OperatingSystemMXBean osb = ManagementFactory.getOperatingSystemMXBean();
		@SuppressWarnings("BoundedWildcard")
		final List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();

		final long freeMem = rt.freeMemory();
		final long totalMem = rt.totalMemory();
		// Clamped at zero because free and total memory are sampled by separate calls.
		final long heapUsed = Math.max(0, totalMem - freeMem);
		final long heapMax = rt.maxMemory();
		final MemoryUsage nonHeapUsage = mem.getNonHeapMemoryUsage();
		final long nonHeapUsed = nonHeapUsage.getUsed();
		// MemoryUsage.getMax returns -1 when no maximum is defined, and the report prints that as
		// unlimited.
		final long nonHeapMax = nonHeapUsage.getMax();

		final int gcCount = gcs.size();
		final String[] gcNames = new String[gcCount];
		final long[] gcCollections = new long[gcCount];
		final long[] gcTimes = new long[gcCount];
		// The three arrays share one index per collector, and report() reads them in step, so they
		// must keep equal lengths.
		for (int i = 0; i < gcCount; i++) {
			final GarbageCollectorMXBean gc = gcs.get(i);
			gcNames[i] = gc.getName();
			gcCollections[i] = gc.getCollectionCount();
			gcTimes[i] = gc.getCollectionTime();
		}

		final int liveThreads = thr.getThreadCount();
		final int peakThreads = thr.getPeakThreadCount();
		final int daemonThreads = thr.getDaemonThreadCount();
		final long totalStarted = thr.getTotalStartedThreadCount();

		// Climbs to the group whose parent is null, so the active counts cover every group below
		// the root and not only the caller's group.
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		final int activeThreads = root.activeCount();
		final int activeGroups = root.activeGroupCount();

		final int nCpus = osb.getAvailableProcessors();
		final double loadAvg = osb.getSystemLoadAverage();
		// -1 marks a value as unsupported. The snapshot's text helpers print N/A for it, and
		// report() omits physical memory unless the total is positive.
		double procCpu = -1;
		double sysCpu = -1;
		long physTotal = -1;
		long physFree = -1;
		long committedVirtual = -1;
		// These five readings exist only on the com.sun.management extension of the bean.
		if (osb instanceof com.sun.management.OperatingSystemMXBean) {
			final com.sun.management.OperatingSystemMXBean osm = (com.sun.management.OperatingSystemMXBean) osb;
			procCpu = osm.getProcessCpuLoad();
			sysCpu = osm.getCpuLoad();
			physTotal = osm.getTotalMemorySize();
			physFree = osm.getFreeMemorySize();
			committedVirtual = osm.getCommittedVirtualMemorySize();
		}

		final String vmName = run.getVmName();
		final String vmVersion = run.getVmVersion();
		final String vmVendor = run.getVmVendor();
		final String specVer = run.getSpecVersion();
		final long startTime = run.getStartTime();
		final long uptime = run.getUptime();
		final String classPath = run.getClassPath();
		// Used only for display. The entry count below splits on File.pathSeparatorChar.
		String pathSep = System.getProperty("path.separator", ":");
		// A null class path counts as zero entries and is stored as an empty string.
		final int classpathEntries = (classPath == null) ? 0 : StringSplitter.splitChar(classPath, File.pathSeparatorChar).size();
		final String classPathOrEmpty = (classPath == null) ? "" : classPath;

		final int loadedClasses = cls.getLoadedClassCount();
		final long totalLoadedClasses = cls.getTotalLoadedClassCount();
		final long unloadedClasses = cls.getUnloadedClassCount();

		final String osName = osb.getName();
		final String osVersion = osb.getVersion();
		final String osArch = osb.getArch();
		// Missing properties are recorded as "-" instead of null.
		final String dataModel = System.getProperty("sun.arch.data.model", "-");
		final String userName = System.getProperty("user.name", "-");
		final String userHome = System.getProperty("user.home", "-");
		final String userDir = System.getProperty("user.dir", "-");
		final String javaHome = System.getProperty("java.home", "-");
		final String fileEncoding = Charset.defaultCharset().displayName();
		final String fileSep = FileSystems.getDefault().getSeparator();
		final String lineSep = System.lineSeparator();
		final String tmpDir = System.getProperty("java.io.tmpdir", "-");

		final boolean headless = GraphicsEnvironment.isHeadless();
		// The headless flag is read first so that screen queries are skipped without a display.
		final ArrayList<ScreenDevice> mons = collectScreenDevices(headless);

		// The snapshot time is taken after the metrics are gathered.
		final long now = System.currentTimeMillis();
		final String javaVer = System.getProperty("java.version", "-");
		final String javaVendor = System.getProperty("java.vendor", "-");
		final String runtimeName = System.getProperty("java.runtime.name", "-");
		final String runtimeVer = System.getProperty("java.runtime.version", "-");
		final ScreenDevice[] monsArr = mons.toArray(new ScreenDevice[0]);
		// Arguments are positional and many adjacent ones share a type (long, String), so a
		// swapped pair still compiles. The order must match the constructor's parameter list
		// exactly.
		return new SystemSnapshot(
			now,
			heapUsed, totalMem, heapMax,
			nonHeapUsed, nonHeapMax,
			gcNames, gcCollections, gcTimes,
			liveThreads, peakThreads, daemonThreads, totalStarted,
			activeThreads, activeGroups,
			nCpus, loadAvg, procCpu, sysCpu, physTotal, physFree, committedVirtual,
			vmName, vmVersion, vmVendor,
			javaVer, javaVendor, runtimeName, runtimeVer, specVer,
			startTime, uptime,
			classpathEntries, classPathOrEmpty,
			loadedClasses, totalLoadedClasses, unloadedClasses,
			osName, osVersion, osArch, dataModel,
			userName, userHome, userDir, javaHome,
			fileEncoding, fileSep, lineSep, pathSep, tmpDir,
			headless, monsArr
		);
	}

	/**
	 * Lists the bounds of all screen devices, or nothing when running headless.
	 */
	private static ArrayList<ScreenDevice> collectScreenDevices(boolean headless) {
		final ArrayList<ScreenDevice> mons = new ArrayList<ScreenDevice>();
		if (!headless) {
			// Any exception ends the listing. Devices added before the failure are kept.
			try {
				final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				final GraphicsDevice[] devices = ge.getScreenDevices();
				for (int i = 0; i < devices.length; i++) {
					// Bounds are in the shared desktop coordinate space, so x and y can be
					// negative for screens placed left of or above the primary one.
					final Rectangle bounds = devices[i].getDefaultConfiguration().getBounds();
					// The loop position is stored as the device index, and report() shows it as
					// index + 1.
					mons.add(new ScreenDevice(i, bounds.width, bounds.height, bounds.x, bounds.y));
				}
			}
			catch (final Exception ignored) {
				// ignore display errors when collecting system information
			}
		}
		// Empty when headless or when the first device query fails.
		return mons;
	}
}
