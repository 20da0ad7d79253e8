/*
 * A step where the export is chosen, either through the file dialog or through setExportPath,
 * which only write the path into the shared settings. apply later shows the path and sets the
 * state: READY with no path, COMPLETE when ChatGptExportChooser accepts it as an export, and ERROR
 * otherwise.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.SyncSettings;

import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

/** The ChatGPT export to sync from. */
class SelectionStep extends ChatKeeperWindow.Step {
    private final JLabel path = new JLabel();

    SelectionStep(ChatKeeperWindow window) {
        super(window, "Choose Export");
    }

    @Override
    void buildPanel(ContentPanel b) {
        final var choose = new JButton("Choose…");
        choose.addActionListener(e -> {
            final var chooser = new ChatGptExportChooser();
            // Opening the dialog at the current path lets the user start from the export already
            // chosen.
            if (settings.zipPath() != null) {
                chooser.setSelectedFile(settings.zipPath().toFile());
            }
            if (chooser.showOpenDialog(choose) == JFileChooser.APPROVE_OPTION) {
                setExportPath(chooser.getSelectedFile().toPath());
            }
        });
        b.addRow(new JLabel("Choose your ChatGPT export: the .zip file, its conversations.json,"));
        b.addRow(new JLabel("or the unzipped folder. You can also drop it onto this window."));
        b.addSpacer();
        b.addRow(ContentPanel.line(choose, path));
    }

    void setExportPath(Path p) {
        settings.zipPath(p);
    }

    @Override
    void apply(SyncSettings s) {
        final var p = s.zipPath();
        path.setText(p == null ? "No export chosen yet." : p.toString());
        setState(p == null ? StepState.READY
                : ChatGptExportChooser.isExportPath(p) ? StepState.COMPLETE : StepState.ERROR);
    }

    @Override
    void applySettings(Properties props) {
        // A path already present in the settings takes precedence over the saved zipPath property.
        if (settings.zipPath() == null && props.getProperty("zipPath") != null) {
            settings.zipPath(Path.of(props.getProperty("zipPath")));
        }
    }
}
