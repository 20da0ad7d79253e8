package unnamed;

import com.martiansoftware.chatkeeper.lib.SyncSettings;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JTextField;

/** The date range of the conversations to sync; a blank field means no limit. */
class ConversationStep extends ChatKeeperWindow.Step {
    /**
     * Each keystroke re-reads both fields and re-validates the step.
     */
    private final JTextField from = ContentPanel.field(10, t -> edited());
    private final JTextField to = ContentPanel.field(10, t -> edited());

    ConversationStep(ChatKeeperWindow window) {
        super(window, "Date Range");
    }

    @Override
    void buildPanel(ContentPanel b) {
        b.addRow(new JLabel("Sync only the conversations started within this date range."));
        b.addRow(new JLabel("Dates are yyyy-MM-dd; leave a date blank for no limit."));
        b.addSpacer();
        b.addRow(ContentPanel.line(new JLabel("From:"), from, new JLabel("To:"), to));
    }

    private void edited() {
        // text that is not a date clears the bound and marks the step ERROR
        settings.dateFrom(Optional.ofNullable(date(from.getText())).flatMap(d -> d))
                .dateTo(Optional.ofNullable(date(to.getText())).flatMap(d -> d));
        // Re-applying validates the new text; show leaves text that is not a date as typed.
        apply(settings);
    }

    @Override
    void apply(SyncSettings s) {
        show(from, s.dateFrom());
        show(to, s.dateTo());
        final var f = date(from.getText());
        final var t = date(to.getText());
        // ERROR when either field is not a date, or when From is after To; equal dates are
        // allowed.
        if (f == null || t == null || f.isPresent() && t.isPresent() && f.get().isAfter(t.get())) {
            setState(StepState.ERROR);
        } else {
            // COMPLETE when at least one bound is set, READY when both are blank.
            setState(f.isPresent() || t.isPresent() ? StepState.COMPLETE : StepState.READY);
        }
    }

    /** Shows d unless the field holds text that is not a date, which the user is still editing. */
    private static void show(JTextField field, Optional<LocalDate> d) {
        final var shown = date(field.getText());
        // Rewrites the field only when it holds a date different from d, so text still being
        // edited is kept.
        if (shown != null && !shown.equals(d)) {
            field.setText(d.map(LocalDate::toString).orElse(""));
        }
    }

    /** Empty for blank text, null when the text is not a date. */
    private static Optional<LocalDate> date(String text) {
        try {
            // Stripped, so padded text still parses as an ISO date.
            return text.isBlank() ? Optional.empty() : Optional.of(LocalDate.parse(text.strip()));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    @Override
    void applySettings(Properties props) {
        // A saved value that is not a date maps to null, which map turns into empty, so it is
        // skipped; a blank value clears the bound.
        Optional.ofNullable(props.getProperty("dateFrom")).map(ConversationStep::date).ifPresent(settings::dateFrom);
        Optional.ofNullable(props.getProperty("dateTo")).map(ConversationStep::date).ifPresent(settings::dateTo);
    }
}
