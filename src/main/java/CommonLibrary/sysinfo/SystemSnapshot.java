package CommonLibrary.sysinfo;

import CommonLibrary.Functions.TextUtil;

import java.util.Date;

/**
 * Immutable snapshot of heap, thread, operating system, and display information.
 */
public final class SystemSnapshot
{
	public final long timestamp; // epoch millis

	// Memory (bytes)
	public final long heapUsed;          // Runtime: total - free
	public final long heapAllocated;     // Runtime: total
	public final long heapMax;           // Runtime: max
	public final long nonHeapUsed;       // MemoryMXBean
	public final long nonHeapMax;        // MemoryMXBean (may be -1)

	// GC
	public final String[] gcNames;
	/**
	 * Parallel to gcNames by index. An entry may be -1 when the collector does not report it.
	 */
	public final long[] gcCollections;   // accumulated
	public final long[] gcTimes;      // ms

	// Threads
	public final int liveThreads;
	public final int peakThreads;
	public final int daemonThreads;
	public final long totalStartedThreads;
	/**
	 * An estimate taken from the topmost ThreadGroup, so it can differ from liveThreads.
	 */
	public final int activeThreads;      // root ThreadGroup activeCount()
	public final int activeGroups;       // active thread groups

	// CPU / Load
	public final int processors;
	public final double systemLoadAverage; // OS-level (1m); -1 if unsupported
	public final double processCpuLoad;    // HotSpot: 0..1 or -1
	public final double systemCpuLoad;     // HotSpot: 0..1 or -1

	// OS memory (HotSpot)
	public final long physicalTotal;       // -1 if unsupported
	public final long physicalFree;        // -1 if unsupported
	public final long committedVirtualMemory; // -1 if unsupported

	// JVM / VM
	public final String vmName, vmVersion, vmVendor;
	public final String javaVersion, javaVendor;
	public final String runtimeName, runtimeVersion;
	public final String specVersion;
	public final long startTime; // epoch millis
	public final long uptime;    // millis
	public final int classpathEntries;
	public final String classPath;

	// Class loading
	public final int loadedClassCount;
	public final long totalLoadedClassCount;
	public final long unloadedClassCount;

	// OS / Arch / User / Env
	public final String osName, osVersion, osArch, dataModel;
	public final String userName, userHome, userDir, javaHome;
	/**
	 * In report, lineSeparator is escaped so that CR and LF print as \r and \n.
	 */
	public final String fileEncoding, fileSeparator, lineSeparator, pathSeparator;
	public final String tempDirectory;

	// Graphics / Displays
	public final boolean headless;
	/**
	 * Empty when headless. report reads it only when headless is false.
	 */
	public final ScreenDevice[] screenDevices;

	/* ==========================
			 Constructor
		 ========================== */
	/// <summary>
	/// Constructor of a snapshot of the system state.
	/// </summary>
	/// <param name="timestamp">Timestamp of the snapshot (epoch millis)</param>
  /// <param name="heapUsed">Heap memory used (bytes)</param>
  /// <param name="heapAllocated">Heap memory allocated (bytes)</param>
  /// <param name="heapMax">Maximum heap memory (bytes)</param>
  /// <param name="nonHeapUsed">Non-heap (Metaspace, Code Cache, etc.) used memory (bytes)</param>
  /// <param name="nonHeapMax">Maximum non-heap memory (bytes, may be -1 if unlimited)</param>
  /// <param name="gcNames">Names of garbage collectors</param>
  /// <param name="gcCollections">Total garbage collection counts</param>
  /// <param name="gcTimes">Total garbage collection times (ms)</param>
  /// <param name="liveThreads">Current number of live threads</param>
  /// <param name="peakThreads">Peak number of live threads</param>
  /// <param name="daemonThreads">Number of daemon threads</param>
  /// <param name="totalStartedThreads">Total number of threads started</param>
  /// <param name="activeThreads">Estimated number of active threads in ThreadGroup</param>
  /// <param name="activeGroups">Estimated number of active subgroups in ThreadGroup</param>
  /// <param name="processors">Number of available processors/cores</param>
  /// <param name="systemLoadAverage">OS load average (1m), -1 if unsupported</param>
  /// <param name="processCpuLoad">Process CPU load (0..1), -1 if unsupported</param>
  /// <param name="systemCpuLoad">System CPU load (0..1), -1 if unsupported</param>
  /// <param name="physicalTotal">Physical memory total (bytes), -1 if unsupported</param>
  /// <param name="physicalFree">Physical memory free (bytes), -1 if unsupported</param>
  /// <param name="committedVirtualMemory">Committed virtual memory (bytes), -1 if unsupported</param>
  /// <param name="vmName">JVM virtual machine name</param>
  /// <param name="vmVersion">JVM virtual machine version</param>
  /// <param name="vmVendor">JVM virtual machine vendor</param>
  /// <param name="javaVersion">Java runtime version</param>
  /// <param name="javaVendor">Java vendor</param>
  /// <param name="runtimeName">Java runtime environment name</param>
  /// <param name="runtimeVersion">Java runtime environment version</param>
  /// <param name="specVersion">Java specification version</param>
  /// <param name="startTime">JVM start time (epoch millis)</param>
  /// <param name="uptime">JVM uptime (millis)</param>
  /// <param name="classpathEntries">Number of entries in the classpath</param>
  /// <param name="classPath">Full classpath string</param>
  /// <param name="loadedClassCount">Number of currently loaded classes</param>
  /// <param name="totalLoadedClassCount">Total loaded classes since startup</param>
  /// <param name="unloadedClassCount">Total unloaded classes since startup</param>
  /// <param name="osName">Operating system name</param>
  /// <param name="osVersion">Operating system version</param>
  /// <param name="osArch">Operating system architecture</param>
  /// <param name="dataModel">JVM data model (32 or 64-bit)</param>
  /// <param name="userName">Operating system user name</param>
  /// <param name="userHome">User home directory</param>
  /// <param name="userDir">Current working directory</param>
  /// <param name="javaHome">Java home directory</param>
  /// <param name="fileEncoding">Default file encoding</param>
  /// <param name="fileSeparator">File system separator (/, \)</param>
  /// <param name="lineSeparator">End-of-line separator</param>
  /// <param name="pathSeparator">Path separator (:, ;)</param>
  /// <param name="tempDirectory">Temporary directory</param>
  /// <param name="headless">Whether running in headless (non-interactive) mode</param>
  /// <param name="screenDevices">Array of detected screen devices/monitors</param>
	public SystemSnapshot(
		// 1. Timestamp
		long timestamp,

		// 2. Memory
		long heapUsed,             // bytes
		long heapAllocated,        // bytes
		long heapMax,              // bytes
		long nonHeapUsed,          // bytes
		long nonHeapMax,           // bytes (-1 se illimitato)

		// 3. Garbage Collectors
		String[] gcNames,
		long[] gcCollections,
		long[] gcTimes,

		// 4. Threads
		int liveThreads,
		int peakThreads,
		int daemonThreads,
		long totalStartedThreads,
		int activeThreads,         // thread group
		int activeGroups,

		// 5. CPU / Load
		int processors,
		double systemLoadAverage,  // -1 se non supportato
		double processCpuLoad,     // 0..1, -1 se non supportato
		double systemCpuLoad,      // 0..1, -1 se non supportato
		long physicalTotal,        // -1 se non supportato
		long physicalFree,         // -1 se non supportato
		long committedVirtualMemory,

		// 6. JVM / VM
		String vmName,
		String vmVersion,
		String vmVendor,
		String javaVersion,
		String javaVendor,
		String runtimeName,
		String runtimeVersion,
		String specVersion,
		long startTime,
		long uptime,               // ms
		int classpathEntries,
		String classPath,

		// 7. Class Loading
		int loadedClassCount,
		long totalLoadedClassCount,
		long unloadedClassCount,

		// 8. OS
		String osName,
		String osVersion,
		String osArch,
		String dataModel,          // "32" / "64" (sun.arch.data.model)

		// 9. User / Environment
		String userName,
		String userHome,
		String userDir,
		String javaHome,
		String fileEncoding,
		String fileSeparator,
		String lineSeparator,
		String pathSeparator,
		String tempDirectory,

		// 10. Graphics / Displays
		boolean headless,
		ScreenDevice[] screenDevices
	) {
		// Values are stored as passed, without checks. The arrays are kept by reference, not
		// copied.
		this.timestamp = timestamp;

		this.heapUsed = heapUsed;
		this.heapAllocated = heapAllocated;
		this.heapMax = heapMax;
		this.nonHeapUsed = nonHeapUsed;
		this.nonHeapMax = nonHeapMax;

		this.gcNames = gcNames;
		this.gcCollections = gcCollections;
		this.gcTimes = gcTimes;

		this.liveThreads = liveThreads;
		this.peakThreads = peakThreads;
		this.daemonThreads = daemonThreads;
		this.totalStartedThreads = totalStartedThreads;
		this.activeThreads = activeThreads;
		this.activeGroups = activeGroups;

		this.processors = processors;
		this.systemLoadAverage = systemLoadAverage;
		this.processCpuLoad = processCpuLoad;
		this.systemCpuLoad = systemCpuLoad;
		this.physicalTotal = physicalTotal;
		this.physicalFree = physicalFree;
		this.committedVirtualMemory = committedVirtualMemory;

		this.vmName = vmName;
		this.vmVersion = vmVersion;
		this.vmVendor = vmVendor;
		this.javaVersion = javaVersion;
		this.javaVendor = javaVendor;
		this.runtimeName = runtimeName;
		this.runtimeVersion = runtimeVersion;
		this.specVersion = specVersion;
		this.startTime = startTime;
		this.uptime = uptime;
		this.classpathEntries = classpathEntries;
		this.classPath = classPath;

		this.loadedClassCount = loadedClassCount;
		this.totalLoadedClassCount = totalLoadedClassCount;
		this.unloadedClassCount = unloadedClassCount;

		this.osName = osName;
		this.osVersion = osVersion;
		this.osArch = osArch;
		this.dataModel = dataModel;

		this.userName = userName;
		this.userHome = userHome;
		this.userDir = userDir;
		this.javaHome = javaHome;
		this.fileEncoding = fileEncoding;
		this.fileSeparator = fileSeparator;
		this.lineSeparator = lineSeparator;
		this.pathSeparator = pathSeparator;
		this.tempDirectory = tempDirectory;

		this.headless = headless;
		this.screenDevices = screenDevices;
	}

	/* ==========================
				 Helpers UI
			========================== */
	/**
	 * Heap usage ratio in range [0,1]. Returns 0 when heapAllocated is 0.
	 */
	public float heapUsageRatio() {
		// The ratio is against the currently allocated heap, not heapMax. 256 MB used of 512 MB
		// gives 0.5 even when heapMax is 4 GB.
		return (heapAllocated <= 0) ? 0f : (float) heapUsed / (float) heapAllocated;
	}

	/**
	 * Heap usage as a percentage string.
	 */
	public String heapUsageText() {
		// Uses the same base as heapUsageRatio. An allocated size of 0 gives "0%".
		return formatPercent(heapUsed, heapAllocated);
	}

	/**
	 * Process CPU load as a percentage string, or "N/A" when unavailable.
	 */
	public String processCpuLoadText() {
		// Any negative value means unavailable. 0.256 gives "25.6%". String.format uses the
		// default locale, so the decimal mark may be a comma.
		return (processCpuLoad < 0) ? "N/A" : String.format("%.1f%%", processCpuLoad * 100.0);
	}

	/**
	 * System CPU load as a percentage string, or "N/A" when unavailable.
	 */
	public String systemCpuLoadText() {
		return (systemCpuLoad < 0) ? "N/A" : String.format("%.1f%%", systemCpuLoad * 100.0);
	}

	/**
	 * System load average text, or "N/A" when unavailable.
	 */
	public String systemLoadAverageText() {
		// Two decimals, so 1.5 prints as "1.50".
		return (systemLoadAverage < 0) ? "N/A" : String.format("%.2f", systemLoadAverage);
	}

	/**
	 * Returns a formatted, long-form report of the snapshot.
	 */
	public String report() {
		final StringBuilder sb = new StringBuilder();
		// Date.toString shows the epoch millis in the default time zone.
		sb.append("=== System Snapshot @ ").append(new Date(timestamp)).append(" ===\n");

		// Memory
		sb.append("\n-- Memory --\n")
			.append("  Heap Used:        ").append(TextUtil.formatFileSize(heapUsed)).append("\n")
			.append("  Heap Allocated:   ").append(TextUtil.formatFileSize(heapAllocated)).append("\n")
			.append("  Heap Max:         ").append(TextUtil.formatFileSize(heapMax)).append("\n")
			.append("  Heap Free:        ").append(TextUtil.formatFileSize(heapAllocated - heapUsed)).append("\n")
			.append("  Heap Usage:       ").append(heapUsageText()).append("\n")
			.append("  Non-Heap Used:    ").append(TextUtil.formatFileSize(nonHeapUsed)).append("\n")
			.append("  Non-Heap Max:     ").append((nonHeapMax < 0) ? "unlimited" : TextUtil.formatFileSize(nonHeapMax)).append("\n");
		// A physicalTotal of -1 hides both physical lines, including physicalFree.
		if (physicalTotal > 0) {
			sb.append("  Physical Total:   ").append(TextUtil.formatFileSize(physicalTotal)).append("\n")
				.append("  Physical Free:    ").append(TextUtil.formatFileSize(physicalFree)).append("\n");
		}

		// GC
		sb.append("\n-- Garbage Collectors --\n");
		// Assumes gcCollections and gcTimes are at least as long as gcNames.
		for (int i = 0; i < gcNames.length; i++) {
			sb.append("  ").append(gcNames[i]).append(": ")
				.append(gcCollections[i]).append(" collections, ")
				.append(gcTimes[i]).append(" ms\n");
		}

		// Threads
		sb.append("\n-- Threads --\n")
			.append("  Live:             ").append(liveThreads).append("\n")
			.append("  Peak:             ").append(peakThreads).append("\n")
			.append("  Daemon:           ").append(daemonThreads).append("\n")
			.append("  Total Started:    ").append(totalStartedThreads).append("\n")
			.append("  Active Count:     ").append(activeThreads).append("\n")
			.append("  Active Groups:    ").append(activeGroups).append("\n");

		// CPU / Load
		sb.append("\n-- CPU --\n")
			.append("  Processors:       ").append(processors).append("\n")
			.append("  System Load Avg:  ").append(systemLoadAverageText()).append("\n")
			.append("  CPU Load Process: ").append(processCpuLoadText()).append("\n")
			.append("  CPU Load System:  ").append(systemCpuLoadText()).append("\n");

		// JVM / Versions
		sb.append("\n-- JVM --\n")
			.append("  Name:             ").append(vmName).append("\n")
			.append("  Version:          ").append(vmVersion).append("\n")
			.append("  Vendor:           ").append(vmVendor).append("\n")
			.append("  Java Version:     ").append(javaVersion).append("\n")
			.append("  Java Vendor:      ").append(javaVendor).append("\n")
			.append("  Runtime Name:     ").append(runtimeName).append("\n")
			.append("  Runtime Version:  ").append(runtimeVersion).append("\n")
			.append("  Spec Version:     ").append(specVersion).append("\n")
			.append("  Start Time:       ").append(new Date(startTime)).append("\n")
			.append("  Uptime:           ").append(formatUptime(uptime)).append("\n")
			.append("  Classpath Entries:").append(classpathEntries).append("\n")
			.append("  Java Class Path:  ").append(classPath).append("\n");

		// Class loading
		sb.append("\n-- Class Loading --\n")
			.append("  Loaded:           ").append(loadedClassCount).append("\n")
			.append("  Total Loaded:     ").append(totalLoadedClassCount).append("\n")
			.append("  Unloaded:         ").append(unloadedClassCount).append("\n");

		// OS
		sb.append("\n-- OS --\n")
			.append("  Name:             ").append(osName).append("\n")
			.append("  Version:          ").append(osVersion).append("\n")
			.append("  Architecture:     ").append(osArch).append("\n")
			.append("  Data Model:       ").append(dataModel).append("-bit\n");

		// Env
		sb.append("\n-- Environment --\n")
			.append("  File Encoding:    ").append(fileEncoding).append("\n")
			.append("  File Separator:   ").append(fileSeparator).append("\n")
			.append("  Line Separator:   ").append(lineSeparator.replace("\n", "\\n").replace("\r", "\\r")).append("\n")
			.append("  Path Separator:   ").append(pathSeparator).append("\n")
			.append("  Temp Directory:   ").append(tempDirectory).append("\n");

		// Graphics
		sb.append("\n-- Graphics --\n")
			.append("  Headless:         ").append(headless).append("\n");
		// screenDevices must be non-null whenever headless is false.
		if (!headless) {
			sb.append("  Screen Devices:   ").append(screenDevices.length).append("\n");
			for (ScreenDevice d : screenDevices) {
				// index is zero-based, so the first screen prints as "Screen 1".
				sb.append("  Screen ").append(d.index() + 1).append(":         ")
					.append(d.width()).append("x").append(d.height())
					.append(" at (").append(d.x()).append(",").append(d.y()).append(")\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Formats uptime as "HHh MMm SSs", or "Dd HHh MMm SSs" if days > 0.
	 */
	public static String formatUptime(long ms) {
		// Integer division truncates each unit. 90,061,000 ms gives s=90061, m=1501, h=25, d=1,
		// printed as "1d 01h 01m 01s".
		long s = ms / 1000;
		long m = s / 60;
		long h = m / 60;
		long d = h / 24;
		if (d > 0) {
			return String.format("%dd %02dh %02dm %02ds", d, h % 24, m % 60, s % 60);
		}
		// Below one day the hours are not wrapped. 3,725,000 ms prints as "01h 02m 05s".
		return String.format("%02dh %02dm %02ds", h, m % 60, s % 60);
	}

	/**
	 * Formats (part/whole) as a percentage with one decimal place.
	 */
	public static String formatPercent(long part, long whole) {
		// Only zero is special-cased, and it returns "0%" without a decimal, unlike the "0.0%"
		// printed for a zero part.
		if (whole == 0) {
			return "0%";
		}
		// 1 of 3 gives "33.3%". Multiplying by 100.0 first keeps the division in floating point.
		return String.format("%.1f%%", 100.0 * part / (double) whole);
	}

}
