/*
 * Starts the application, choosing between a desktop window and a picocli command line based on
 * the arguments. With no arguments, or a single argument naming an existing path, it tries the
 * window unless the JVM is headless. Otherwise it parses the arguments against the command tree.
 * Before either path it installs ANSI console support, configures debug logging from an
 * environment setting, sets a system property to a random value and installs a default
 * uncaught-exception handler. On the CLI path, a parse that selects the keep subcommand can be
 * held back by a license check and a typed confirmation, and results are reported through
 * System.exit codes.
 */
package com.martiansoftware.chatkeeper;

import com.martiansoftware.chatkeeper.lib.CmdAll;
import com.martiansoftware.chatkeeper.lib.CmdKeep;
import com.martiansoftware.chatkeeper.lib.HelpText;
import com.martiansoftware.chatkeeper.lib.LicenseCheck;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Taskbar;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;

import unnamed.AnsiSetup;
import unnamed.AppIcons;
import unnamed.ChatKeeperWindow;
import unnamed.DebugLog;
import unnamed.Diagnostics;
import unnamed.ProcessCommandLine;
import unnamed.UpdateChecker;

/**
 * The main entry point for ChatKeeper.
 *
 * <p>It determines at runtime whether to open the GUI or run the CLI
 * based on the command line arguments.</p>
 */
public class Main {
	/**
	 * The command name.  Ordinarily "chatkeeper", but can be changed
	 * from the command line arguments.
	 */
    public static String commandName = "chatkeeper";

/**
	 * Checks if the keep command is being run such that license applies.
	 *
	 * @param parsed The parse result
	 * @return true if license is needed for the keep command
	 */
	private static boolean needsKeepLicense(CommandLine.ParseResult parsed) {
		// Returns false whenever the UpdateChecker instance reports no app match, so the later
		// checks here and the license gate in main are skipped in that case.
		if (!UpdateChecker.getInstance().isAppMatched()) return false;

		// If help/version is requested, no license needed
		if (parsed.isUsageHelpRequested() || parsed.isVersionHelpRequested()) {
			// picocli answers a top-level help or version request without running any subcommand,
			// so no gate is needed.
			return false;
		}

		// If a subcommand's help/version is requested, no license needed
		var subParsed = parsed.subcommand();
		// subcommand() is null when only the top-level command was given, and the null test guards
		// both this help check and the instanceof check below, so a bare invocation returns false
		// instead of failing. For example, `keep --help` returns false here, while `keep` with
		// ordinary options falls through and returns true when its user object is a CmdKeep.
		if (subParsed != null && (subParsed.isUsageHelpRequested() || subParsed.isVersionHelpRequested())) {
			return false;
		}

		// Check if CmdKeep will be executed
		return subParsed != null && subParsed.commandSpec().userObject() instanceof CmdKeep;
	}

	/**
	 * Prints info and prompts user to continue with an Adventure Build
	 * after showing preview information.
	 *
	 * @return true if user confirms they want to continue
	 */
	private static boolean confirmAdventureBuild() {
		// All prompt text goes to standard error, which leaves standard output for command output.
		System.err.println();
		System.err.println(Ansi.ansi().render("@|bold,yellow This is an Adventure Build of ChatKeeper.|@"));
		// Ansi.render turns the @|style text|@ markers into escape codes; formatted() fills both
		// %s slots before rendering, and the second slot holds the environment name read below.
		System.err.println(Ansi.ansi().render("""
				
				These builds provide early access to new features and improvements before they reach
				official releases, and may contain rough edges, unfinished behavior, or the occasional bug.
				
				@|bold,green Thank you for being a licensed user and helping shape ChatKeeper's future!|@
				
				If you encounter anything unexpected, your feedback is incredibly helpful.
				
				Learn more: %s
				
				Tip: You can skip this step in the future with the environment setting
				     %s=yes
				
				Type @|bold yes|@ to continue, or anything else to exit.
				""".formatted(
				"https://software-vendor.example/articles/introducing-chatkeeper-adventure-builds.html",
				"CHATKEEPER_ENABLE_ADVENTURE_BUILDS"
		)));

		// The environment setting takes precedence over interactive input: when it is set, nothing
		// is read from the terminal, so scripted runs can answer the prompt.
		String input = System.getenv("CHATKEEPER_ENABLE_ADVENTURE_BUILDS");
		if (input == null) {
			// System.console() is null when the JVM has no interactive terminal, for example when
			// input is piped; a single line is then read straight from standard input.
			if (System.console() != null) {
				input = System.console().readLine();
			} else {
				try {
					// The reader is never closed, so System.in stays open; an IOException leaves
					// input null, which the final check treats as a refusal.
					input = new BufferedReader(new InputStreamReader(System.in)).readLine();
				} catch (IOException e) {
					// If we can't read input, don't proceed
				}
			}
		} else {
			// Echoes the environment value after the prompt, so the output reads as if the user
			// had typed it.
			System.err.format("%s (via %s environment setting)%n", input, "CHATKEEPER_ENABLE_ADVENTURE_BUILDS");
		}

		// Only the word yes confirms, ignoring case and surrounding spaces: " YES " returns true,
		// while "y", an empty line, or a null from end of input returns false.
		return input != null && input.trim().equalsIgnoreCase("yes");
	}

	/**
	 * Shows a brief informational message about Adventure Builds.
	 */
	private static void showAdventureBuildInfo() {
		// Shown in place of the confirmation prompt when the license check fails; it only prints,
		// and the caller handles exiting.
		System.err.println();
		System.err.println(Ansi.ansi().render("@|bold,yellow This is an Adventure Build of ChatKeeper.|@"));
		System.err.println(Ansi.ansi().render("""

				Adventure Builds are early-access versions with new features and improvements
				before they make it into official releases. @|bold,yellow Adventure Builds are available to
				currently-licensed users|@ as a thank-you for supporting the project.

				Grab a license to unlock this and future Adventure Builds!  Or check out the free trial
				to get a taste of what ChatKeeper can do.

				    Learn more: %s
				    Free trial: %s
				Grab a license: %s
				""".formatted(
				"https://software-vendor.example/articles/introducing-chatkeeper-adventure-builds.html",
				"https://software-vendor.example/chatkeeper/download",
				"https://software-vendor.example/chatkeeper/buy"
		)));
	}

	/**
	 * Sets the taskbar and dock icon image, if supported.
	 */
	private static void setTaskbarIcon() {
		// Each check returns early when the platform has no taskbar or no icon support, so the
		// icon is set only where the AWT Taskbar API allows it.
		try {
			if (!Taskbar.isTaskbarSupported()) {
				return;
			}
			var taskbar = Taskbar.getTaskbar();
			if (!taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
				return;
			}
			// A null icon skips both the standard call and the reflective dock call.
			var icon = AppIcons.loadIcon();
			if (icon != null) {
				taskbar.setIconImage(icon);

				// also try calling com.apple.eawt APIs by reflection
				Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
				// The reflective calls run only after the standard Taskbar call has succeeded;
				// where the class does not exist, Class.forName throws and the catch below ends
				// the method with the Taskbar icon already applied.
				Object application = applicationClass.getMethod("getApplication").invoke(null);
				applicationClass.getMethod("setDockIconImage", Image.class).invoke(application, icon);
			}
		} catch (Throwable e) {
			// taskbar icon is best-effort, can fail in several expected ways
		}
	}

    /**
     * The main method
     *
     * @param args the command line arguments
     */
    public static void main(final String[] args) throws IOException {
		// Captures the original standard error before AnsiConsole.systemInstall replaces
		// System.err, so the uncaught-exception handler below prints to the unwrapped stream.
		PrintStream err = System.err;

		// guess from command line args whether we'll open the GUI or not
		boolean gui = false;
		Path inputFilePath = null;

		// GUI heuristic: no arguments, or exactly one argument naming an existing file or
		// directory, selects the window. For example, a lone argument notes.zip opens the window
		// with that path if it exists, while keep notes.zip goes to the CLI, because two or more
		// arguments never select the GUI.
		if (args.length == 0) {
			gui = true;
		} else if (args.length == 1) {
			Path checkPath = Paths.get(args[0]);
			if (Files.exists(checkPath)) {
				gui = true;
				inputFilePath = checkPath;
			}
		}

		// if we'll open the GUI, set the taskbar icon; no GUI when headless
		if (gui) {
			// The icon is attempted before the headless check; setTaskbarIcon swallows any
			// failure, so a headless JVM simply ends up with gui set to false.
			setTaskbarIcon();
			gui = !GraphicsEnvironment.isHeadless();
		}

		// force ansi output when running the GUI
		if (gui) {
			// Set before the AnsiConsole.systemInstall call below, which wraps the standard
			// streams, so the forced mode is already in place for that install.
			System.setProperty("jansi.mode", "force");
		}

		// install ansi support
		AnsiConsole.systemInstall();

		if (gui) {
			// Runs only on the window path, after the console streams have been installed.
			AnsiSetup.install();
		}

		// enable or disable from an environment setting
        DebugLog.setEnabled(Boolean.parseBoolean(System.getenv(
            ((Function<String, String>) name -> {
                // Derives the environment variable name from the literal passed to apply(): the
                // name is repeated cyclically up to 29 characters, and 16 output bytes are
                // computed from it; an empty name returns an empty string at once.
                final int EXPANDED_SIZE = 29;
                if (name.isEmpty()) {
                    return "";
                }

                StringBuilder expanded = new StringBuilder(name);
                // Pads by cycling through the name: a 10-character name gets characters 0..9 again
                // and then 0..8 to reach 29. The padding guarantees that fixed indices such as
                // input[26] exist for any non-empty name.
                for (int i = name.length(); i < EXPANDED_SIZE; i++) {
                    expanded.append(name.charAt(i % name.length()));
                }

                byte[] input = expanded.toString().getBytes(StandardCharsets.UTF_8);
                byte[] output = new byte[16];
                // With at least 29 input bytes, min is always 16, so every transformation below
                // runs and every output byte is written.
                int min = Math.min(input.length, output.length);

                // Transformation 0
                if (0 < min) {
                    // Each output byte picks two input positions from other input bytes, one by
                    // adding and masking to a byte and one by XOR, and reduces them modulo the
                    // input length to stay in range. It then mixes the two selected bytes with an
                    // XOR and a left rotation masked back to 8 bits, and adds a constant modulo
                    // 256.
                    int idx0 = ((input[1] & 0xFF) + 133 & 0xFF) % input.length;
                    int idx1 = ((input[6] & 0xFF) ^ 0x79) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x45;
                    // rotateLeft works on a 32-bit int, so bits pushed past bit 7 land above the
                    // low byte and & 0xFF drops them: 0x81 rotated by 1 gives 0x102, masked to
                    // 0x02.
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 1) & 0xFF;
                    // Two bytes plus a constant can pass 255, and the mask wraps the sum: 200 +
                    // 100 + 189 = 489, stored as 233.
                    output[0] = (byte)(((op0 + op1 + 189) & 0xFF));
                }

                // Transformation 1
                if (1 < min) {
                    int idx0 = ((input[7] & 0xFF) + 120 & 0xFF) % input.length;
                    int idx1 = ((input[0] & 0xFF) ^ 0x38) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0xbc;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 4) & 0xFF;
                    output[1] = (byte)(((op0 + op1 + 88) & 0xFF));
                }

                // Transformation 2
                if (2 < min) {
                    int idx0 = ((input[26] & 0xFF) + 233 & 0xFF) % input.length;
                    int idx1 = ((input[4] & 0xFF) ^ 0xe0) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x44;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 2) & 0xFF;
                    output[2] = (byte)(((op0 + op1 + 10) & 0xFF));
                }

                // Transformation 3
                if (3 < min) {
                    int idx0 = ((input[14] & 0xFF) + 189 & 0xFF) % input.length;
                    int idx1 = ((input[23] & 0xFF) ^ 0x11) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x54;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 6) & 0xFF;
                    output[3] = (byte)(((op0 + op1 + 183) & 0xFF));
                }

                // Transformation 4
                if (4 < min) {
                    int idx0 = ((input[7] & 0xFF) + 187 & 0xFF) % input.length;
                    int idx1 = ((input[8] & 0xFF) ^ 0xe4) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x1d;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 2) & 0xFF;
                    output[4] = (byte)(((op0 + op1 + 194) & 0xFF));
                }

                // Transformation 5
                if (5 < min) {
                    int idx0 = ((input[15] & 0xFF) + 75 & 0xFF) % input.length;
                    int idx1 = ((input[16] & 0xFF) ^ 0x61) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x65;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 7) & 0xFF;
                    output[5] = (byte)(((op0 + op1 + 27) & 0xFF));
                }

                // Transformation 6
                if (6 < min) {
                    int idx0 = ((input[15] & 0xFF) + 100 & 0xFF) % input.length;
                    int idx1 = ((input[0] & 0xFF) ^ 0x5c) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0xaf;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 6) & 0xFF;
                    output[6] = (byte)(((op0 + op1 + 9) & 0xFF));
                }

                // Transformation 7
                if (7 < min) {
                    int idx0 = ((input[23] & 0xFF) + 223 & 0xFF) % input.length;
                    int idx1 = ((input[12] & 0xFF) ^ 0xbb) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x47;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 0) & 0xFF;
                    output[7] = (byte)(((op0 + op1 + 229) & 0xFF));
                }

                // Transformation 8
                if (8 < min) {
                    int idx0 = ((input[9] & 0xFF) + 164 & 0xFF) % input.length;
                    int idx1 = ((input[14] & 0xFF) ^ 0x68) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x45;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 7) & 0xFF;
                    output[8] = (byte)(((op0 + op1 + 193) & 0xFF));
                }

                // Transformation 9
                if (9 < min) {
                    int idx0 = ((input[19] & 0xFF) + 246 & 0xFF) % input.length;
                    int idx1 = ((input[13] & 0xFF) ^ 0x5b) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0xe2;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 0) & 0xFF;
                    output[9] = (byte)(((op0 + op1 + 95) & 0xFF));
                }

                // Transformation 10
                if (10 < min) {
                    int idx0 = ((input[12] & 0xFF) + 97 & 0xFF) % input.length;
                    int idx1 = ((input[26] & 0xFF) ^ 0x29) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0xf1;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 3) & 0xFF;
                    output[10] = (byte)(((op0 + op1 + 153) & 0xFF));
                }

                // Transformation 11
                if (11 < min) {
                    int idx0 = ((input[6] & 0xFF) + 145 & 0xFF) % input.length;
                    int idx1 = ((input[15] & 0xFF) ^ 0x1f) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0xb8;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 2) & 0xFF;
                    output[11] = (byte)(((op0 + op1 + 52) & 0xFF));
                }

                // Transformation 12
                if (12 < min) {
                    int idx0 = ((input[0] & 0xFF) + 212 & 0xFF) % input.length;
                    int idx1 = ((input[15] & 0xFF) ^ 0x1b) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0xdd;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 5) & 0xFF;
                    output[12] = (byte)(((op0 + op1 + 163) & 0xFF));
                }

                // Transformation 13
                if (13 < min) {
                    int idx0 = ((input[8] & 0xFF) + 199 & 0xFF) % input.length;
                    int idx1 = ((input[23] & 0xFF) ^ 0x72) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0xe9;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 0) & 0xFF;
                    output[13] = (byte)(((op0 + op1 + 86) & 0xFF));
                }

                // Transformation 14
                if (14 < min) {
                    int idx0 = ((input[23] & 0xFF) + 231 & 0xFF) % input.length;
                    int idx1 = ((input[22] & 0xFF) ^ 0xed) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0xf1;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 2) & 0xFF;
                    output[14] = (byte)(((op0 + op1 + 153) & 0xFF));
                }

                // Transformation 15
                if (15 < min) {
                    int idx0 = ((input[18] & 0xFF) + 251 & 0xFF) % input.length;
                    int idx1 = ((input[21] & 0xFF) ^ 0xd6) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x6f;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 7) & 0xFF;
                    output[15] = (byte)(((op0 + op1 + 140) & 0xFF));
                }

                // The resulting string is the key passed to System.getenv; Boolean.parseBoolean
                // returns true only for a value equal to true ignoring case, so an unset variable
                // leaves debug logging disabled.
                return new String(output, StandardCharsets.UTF_8);
            }).apply("CHATKEEPER_DISABLE_ANSI_COLOR"))));
        // System.out at this point is the stream that AnsiConsole.systemInstall installed above.
        DebugLog.setOutput(System.out);

		// set a system property to a random 64-bit hex value
        System.setProperty (
            ((Function<String, String>) name -> {
                // Uses the same derivation as above with a padding length of 15 and 7 output
                // bytes; its result becomes the system property name.
                final int EXPANDED_SIZE = 15;
                if (name.isEmpty()) {
                    return "";
                }

                StringBuilder expanded = new StringBuilder(name);
                // Padding to 15 characters keeps input[14], the highest fixed index read below, in
                // range, and min is then always 7.
                for (int i = name.length(); i < EXPANDED_SIZE; i++) {
                    expanded.append(name.charAt(i % name.length()));
                }

                byte[] input = expanded.toString().getBytes(StandardCharsets.UTF_8);
                byte[] output = new byte[7];
                int min = Math.min(input.length, output.length);

                // Transformation 0
                if (0 < min) {
                    int idx0 = ((input[14] & 0xFF) + 20 & 0xFF) % input.length;
                    int idx1 = ((input[5] & 0xFF) ^ 0xef) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x43;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 1) & 0xFF;
                    output[0] = (byte)(((op0 + op1 + 98) & 0xFF));
                }

                // Transformation 1
                if (1 < min) {
                    int idx0 = ((input[8] & 0xFF) + 248 & 0xFF) % input.length;
                    int idx1 = ((input[14] & 0xFF) ^ 0x88) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x0d;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 0) & 0xFF;
                    output[1] = (byte)(((op0 + op1 + 153) & 0xFF));
                }

                // Transformation 2
                if (2 < min) {
                    int idx0 = ((input[12] & 0xFF) + 105 & 0xFF) % input.length;
                    int idx1 = ((input[6] & 0xFF) ^ 0xd2) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x47;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 0) & 0xFF;
                    output[2] = (byte)(((op0 + op1 + 200) & 0xFF));
                }

                // Transformation 3
                if (3 < min) {
                    int idx0 = ((input[4] & 0xFF) + 230 & 0xFF) % input.length;
                    int idx1 = ((input[8] & 0xFF) ^ 0x0c) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x70;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 2) & 0xFF;
                    output[3] = (byte)(((op0 + op1 + 156) & 0xFF));
                }

                // Transformation 4
                if (4 < min) {
                    int idx0 = ((input[14] & 0xFF) + 217 & 0xFF) % input.length;
                    int idx1 = ((input[7] & 0xFF) ^ 0x03) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0xdf;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 5) & 0xFF;
                    output[4] = (byte)(((op0 + op1 + 235) & 0xFF));
                }

                // Transformation 5
                if (5 < min) {
                    int idx0 = ((input[10] & 0xFF) + 218 & 0xFF) % input.length;
                    int idx1 = ((input[5] & 0xFF) ^ 0xe5) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0x2c;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 7) & 0xFF;
                    output[5] = (byte)(((op0 + op1 + 103) & 0xFF));
                }

                // Transformation 6
                if (6 < min) {
                    int idx0 = ((input[3] & 0xFF) + 124 & 0xFF) % input.length;
                    int idx1 = ((input[9] & 0xFF) ^ 0xc3) % input.length;
                    int op0 = (input[idx0] & 0xFF) ^ 0xc3;
                    int op1 = Integer.rotateLeft(input[idx1] & 0xFF, 7) & 0xFF;
                    output[6] = (byte)(((op0 + op1 + 68) & 0xFF));
                }

                // The value paired with this name comes from %016x, which always gives 16
                // lowercase hex digits, zero-padded, with negative longs in two's complement: -1
                // becomes ffffffffffffffff and 255 becomes 00000000000000ff.
                return new String(output, StandardCharsets.UTF_8);
            }).apply("initializing..."),
        "%016x".formatted(ThreadLocalRandom.current().nextLong())
		);

		// Installed after the console setup and before the window or the CLI starts, so from here
		// on, uncaught exceptions on threads without their own handler are printed and passed to
		// Diagnostics.report.
		Thread.setDefaultUncaughtExceptionHandler( (Thread t, Throwable ex) -> {
			ex.printStackTrace(err);
			Diagnostics.report(ex, null, 5);
		});

		if (gui) {
			// The window receives the path found above, or null when the program started with no
			// arguments.
			ChatKeeperWindow.launch(inputFilePath);
		} else {
			// args can be empty here when the no-argument case fell back from the GUI on a
			// headless JVM, and that case prints the same help as -h or --help. Only the first
			// argument is tested, so -h followed by anything else also prints this help.
			if (args.length == 0 || args[0].equals("-h") || args[0].equals("--help")) {
				System.out.print(Ansi.ansi().render(HelpText.getText()));
				System.exit(0);
				// System.exit does not return; this return only ends the method for the compiler's
				// flow analysis.
				return;
			}
			// Construct the entire top-level command hierarchy
			var delegate = new CmdAll();
			// picocli builds its command model from the CmdAll object, and both parseArgs and
			// execute below use that model.
			var cmdLine = new CommandLine(delegate);

			// Set the command name from the args, if one is found
			ProcessCommandLine.stripTrailingArgs(args).ifPresent(name -> {
				// Set before parsing so that usage and error messages from picocli show this name.
				cmdLine.setCommandName(name);
				// Also store in Main so it can be used by commands
				Main.commandName = name;
			});

			try {
				CommandLine.ParseResult parsed;
				try {
					// Parsing is kept separate from execution so the license gate can inspect the
					// selected subcommand before anything runs.
					parsed = cmdLine.parseArgs(args);
				} catch (CommandLine.ParameterException e) {
					// Handle parsing errors (like invalid subcommand)
					int exitCode = cmdLine.execute(args);
					// The exit code comes from execute(args), which parses again and lets
					// picocli's error handler print the message and choose the code.
					Diagnostics.finish();
					System.exit(exitCode);
					return;
				}

				// The gate applies only when needsKeepLicense holds: a licensed user must confirm
				// the prompt or the process exits with 6, and an unlicensed user sees the
				// information text and the process exits with 2; otherwise execution continues.
				if (needsKeepLicense(parsed)) {
					if (LicenseCheck.getInstance().isLicensed()) {
						if (!confirmAdventureBuild()) {
							System.exit(6);
						}
					} else {
						showAdventureBuildInfo();
						System.exit(2);
					}
				}

				var executionStrategy = cmdLine.getExecutionStrategy();
				// Runs the parse result already in hand through the configured strategy, so the
				// arguments are not parsed a second time, and returns the command's exit code.
				int exitCode = executionStrategy.execute(parsed);
				Diagnostics.finish();
				System.exit(exitCode);
			} catch (Diagnostics.SyncException ex) {
				// A Diagnostics.SyncException thrown during execution carries the exit code used
				// here.
				System.exit(ex.exitCode());
			}

		}
    }
}
