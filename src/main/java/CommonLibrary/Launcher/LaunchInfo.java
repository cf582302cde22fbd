/*
 * Mutable holder for the parsed launch parts, full token list, quoted command line and producing
 * source.
 */
package CommonLibrary.Launcher;

import java.util.List;

public class LaunchInfo {
	public String executable;
	public List<String> arguments;
	public List<String> jvmArgs;
	public String mainTarget;
	public String[] appArgs;
	public String commandLine;
	public boolean fromRuntime;
	public String source;
}
