/*
 * A step whose panel is a read-only monospaced text pane, built on the document from
 * AnsiSetup.console(), inside a scroll pane. It becomes complete once Defaults.lastResult is set;
 * otherwise its state is left as it was.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.Defaults;
import com.martiansoftware.chatkeeper.lib.SyncSettings;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.DefaultCaret;

/** The program's output, as the sync runs. */
class ResultsStep extends ChatKeeperWindow.Step {

    ResultsStep(ChatKeeperWindow window) {
        super(window, "Results");
    }

    @Override
    void buildPanel(ContentPanel b) {
        final var output = new JTextPane(AnsiSetup.console());
        output.setEditable(false);
        output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        ((DefaultCaret) output.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        final var scroll = new JScrollPane(output);
        scroll.setPreferredSize(new Dimension(480, 470));
        b.addRow(scroll);
    }

    @Override
    void apply(SyncSettings s) {
        if (Defaults.lastResult != null) {
            setState(StepState.COMPLETE);
        }
    }
}
