/*
 * Loads the chosen export on a background task and reports how many conversations it holds and the
 * dates they span. apply starts a load only for a new export path. It then shows a placeholder, an
 * error, or the stored result if that result matches the current path. The task only stores its
 * result, and the result is shown on the next apply. Other steps derive their state from this one
 * through stateFor.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.SyncSettings;
import com.martiansoftware.openai.chatgpt.types.Conversation;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Objects;

import javax.swing.JLabel;

/** Reads the chosen export in the background and tells what it holds. */
class ValidationStep extends ChatKeeperWindow.Step {
    private record Result(Path path, StepState state, String text) {
    }

    private final JLabel status = new JLabel();
    /**
     * Written by apply and read on the task thread, hence volatile. It lets a finished load tell
     * whether its path is still the one asked for.
     */
    private volatile Path asked;
    private volatile Result result;

    ValidationStep(ChatKeeperWindow window) {
        super(window, "Validate Export");
    }

    @Override
    void buildPanel(ContentPanel b) {
        b.addRow(status);
    }

    @Override
    void apply(SyncSettings s) {
        final var p = s.zipPath();
        final var isExport = p != null && ChatGptExportChooser.isExportPath(p);
        if (isExport && !p.equals(asked)) {
            asked = p;
            Tasks.run(() -> {
                final var r = load(p);
                // A load for a path the user has since changed is dropped, so a slow older load
                // cannot replace a newer one.
                if (p.equals(asked)) {
                    result = r;
                }
            });
        }
        final var r = result;
        final var shown = p == null ? new Result(p, StepState.READY, "Choose your export first.")
                : !isExport ? new Result(p, StepState.ERROR, "That is not a ChatGPT export.")
                : r != null && p.equals(r.path()) ? r
                : new Result(p, StepState.READY, "Reading your export…");
        status.setText("<html><body style='width:420px'>%s</body></html>".formatted(shown.text()));
        setState(shown.state());
    }

    private static Result load(Path p) {
        try {
            final var conversations = Conversation.load(p);
            final var dates = conversations.stream().map(Conversation::createTime).filter(Objects::nonNull)
                    .map(t -> LocalDate.ofInstant(t, ZoneId.systemDefault())).sorted().toList();
            if (conversations.isEmpty()) {
                return new Result(p, StepState.ERROR, "The export holds no conversations.");
            }
            return new Result(p, StepState.COMPLETE, "%d conversations from %s to %s"
                    .formatted(conversations.size(), dates.getFirst(), dates.getLast()));
        } catch (Exception e) {
            return new Result(p, StepState.ERROR, "I couldn't read this export: " + e.getMessage());
        }
    }

    /** The state of a step that needs a valid export: READY until it validates, then by its own setting. */
    StepState stateFor(boolean ok) {
        // Example: while this step is READY or ERROR, stateFor(true) gives READY. Once this step
        // is COMPLETE, it gives COMPLETE for true and ERROR for false.
        return getState() != StepState.COMPLETE ? StepState.READY : ok ? StepState.COMPLETE : StepState.ERROR;
    }
}
