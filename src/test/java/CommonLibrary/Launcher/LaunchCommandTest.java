/*
 * Checks LaunchCommand: the rebuilt command must start with a java executable, parseArguments must
 * split JVM options, main class and application arguments into a LaunchInfo, and quoteArgument
 * must quote arguments holding spaces or quotes.
 */
package CommonLibrary.Launcher;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LaunchCommandTest {

    @Test
    void reconstructsParsesAndQuotes() {
        String executable = LaunchCommand.getCommandList(new String[]{"run"}).getFirst();
        assertTrue(Path.of(executable).getFileName().toString().startsWith("java"), executable);

        LaunchInfo info = new LaunchInfo();
        // -cp takes the next word as its value, so lib stays among the JVM arguments and App, the
        // first word after them, becomes the main target, with -v left as an application argument.
        LaunchCommand.parseArguments(new String[]{"-Xmx1g", "-cp", "lib", "App", "-v"}, info);
        assertEquals(List.of("-Xmx1g", "-cp", "lib"), info.jvmArgs);
        assertEquals("App", info.mainTarget);
        assertArrayEquals(new String[]{"-v"}, info.appArgs);
        // An agent option holds its value after the colon, so the main class after it stays.
        LaunchCommand.parseArguments(new String[]{"-javaagent:agent.jar", "App", "-v"}, info);
        // The same info is reused, so jvmArgs must hold only this call's option, not those of the
        // first parse.
        assertEquals(List.of("-javaagent:agent.jar"), info.jvmArgs);
        assertEquals("App", info.mainTarget);

        assertEquals("\"a b\"", LaunchCommand.quoteArgument("a b"));
        // The inner double quote is escaped with a backslash, and the whole argument is quoted
        // because it contains a space.
        assertEquals("\"a\\\"b c\"", LaunchCommand.quoteArgument("a\"b c"));
        // A word with no space or quote comes back unchanged.
        assertEquals("plain", LaunchCommand.quoteArgument("plain"));
    }
}
