/*
 * Collects problems from any thread under one lock, each tagged with the message ids open on the
 * reporting thread. finish prints them together with the recorded settings, clears the state and
 * throws SyncException carrying the largest exit code.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.SyncSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Problems met during a run; finish() reports them and ends the run with the highest exit code.
 */
public class Diagnostics {

    public static class SyncException extends RuntimeException {
        private final int exitCode;

        public SyncException(int exitCode) {
            super("The run ended with exit code " + exitCode);
            this.exitCode = exitCode;
        }

        public int exitCode() {
            return exitCode;
        }
    }

    private record Problem(Throwable error, Object context, int exitCode, String trace) {}

    private static final List<Problem> problems = new ArrayList<>();
    private static SyncSettings settings;
    private static boolean integrityReported;

    public static synchronized void report(Throwable error, Object context, int exitCode) {
        // Debug.trace() is read here, on the reporting thread, because the id stack is
        // thread-local.
        problems.add(new Problem(error, context, exitCode, Debug.trace()));
    }

    public static synchronized void recordSettings(SyncSettings s) {
        settings = s;
    }

    public static synchronized void integrityFailure(String where) {
        // Only the first integrity failure per run is recorded, with exit code 4; later calls do
        // nothing until finish resets the flag.
        if (!integrityReported) {
            integrityReported = true;
            report(new IllegalStateException("Integrity check failed"), where, 4);
        }
    }

    public static synchronized void finish() {
        // With no problems it returns normally; with any problem, even if every code is 0, it ends
        // by throwing.
        if (problems.isEmpty()) return;
        final var err = System.err;
        err.println("There were problems during this run:");
        int code = 0;
        for (var p : problems) {
            err.printf("  [%d] %s%s%s%n", p.exitCode(), p.error(), p.context() == null ? "" : " (" + p.context() + ")",
                    p.trace() == null || p.trace().isEmpty() ? "" : " at " + p.trace());
            // For problems with codes 2 and 4, the run ends with 4.
            code = Math.max(code, p.exitCode());
        }
        if (settings != null) {
            final var s = settings;
            err.printf("Settings: export %s, vault %s, layout %s, from %s, to %s, images %s, dry run %s, "
                    + "date format \"%s\", title format \"%s\", file name format \"%s\"%n",
                    s.zipPath(), s.vaultPath(), s.folderLayout(), s.dateFrom().orElse(null), s.dateTo().orElse(null),
                    s.downloadImages(), s.dryRun(), s.dateFormat(), s.titleFormat(), s.fileNameFormat());
        }
        // Cleared before the throw, so a later run starts with no problems and a fresh integrity
        // flag.
        problems.clear();
        integrityReported = false;
        throw new SyncException(code);
    }
}
