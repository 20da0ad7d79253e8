package unnamed;

import java.nio.file.Path;
import java.util.Optional;

/**
 * How the program was started, from the process's own command line.
 */
public class ProcessCommandLine {

    /**
     * The file name of the launcher that started the program (the command line less the given
     * trailing args), or empty for a plain java start or when it cannot be told.
     */
    public static Optional<String> stripTrailingArgs(String[] args) {
        // commandLine() is empty where the platform does not report it.
        return ProcessHandle.current().info().commandLine().flatMap(line -> {
            final var tail = args.length == 0 ? "" : " " + String.join(" ", args);
            // E.g. "/opt/app/bin/App a b" with args a, b gives "App"; "java -jar x.jar a" gives
            // empty.
            if (!line.endsWith(tail)) return Optional.empty();
            final var rest = line.substring(0, line.length() - tail.length()).trim();
            final var first = Path.of(rest.split(" ")[0]).getFileName();
            if (first == null || first.toString().matches("(?i)javaw?(\\.exe)?")) return Optional.empty();
            return Optional.of(Path.of(rest).getFileName().toString());
        });
    }
}
