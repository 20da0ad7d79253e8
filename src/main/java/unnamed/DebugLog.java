/*
 * Prints debug lines with a "[debug]" prefix to a stream that can be replaced, but only while
 * enabled.
 */
package unnamed;

import java.io.PrintStream;

/** Debug output, off by default. */
public class DebugLog {

    /**
     * Volatile, so a switch or a new stream set on one thread is seen by the logging threads.
     */
    private static volatile boolean enabled = false;
    private static volatile PrintStream out = System.out;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        DebugLog.enabled = enabled;
    }

    public static void setOutput(PrintStream out) {
        DebugLog.out = out;
    }

    public static void debug(String fmt, Object... args) {
        if (enabled) out.println("[debug] " + (args.length > 0 ? fmt.formatted(args) : fmt));
    }
}
