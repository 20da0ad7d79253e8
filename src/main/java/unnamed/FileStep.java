/*
 * Lets the user pick the vault folder with a directory chooser and toggle dry run, and both are
 * written straight into the shared settings. apply shows the resulting conversation folder, syncs
 * the checkbox and marks the step by whether a vault is set. applySettings reads both values from
 * saved properties.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.SyncSettings;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

/** The vault folder the files go into, and the dry run switch. */
class FileStep extends ChatKeeperWindow.Step {
    private final JLabel folder = new JLabel();
    private final JCheckBox dryRun = new JCheckBox("Dry run: show what would change, but write nothing");

    FileStep(ChatKeeperWindow window) {
        super(window, "Vault Folder");
    }

    @Override
    void buildPanel(ContentPanel b) {
        final var choose = new JButton("Choose…");
        choose.addActionListener(e -> {
            final var chooser = new FileChooserBase("Choose Your Vault Folder");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Opens at the current vault when one is set; otherwise the chooser starts in its
            // default directory.
            if (settings.vaultPath() != null) {
                chooser.setCurrentDirectory(settings.vaultPath().toFile());
            }
            if (chooser.showOpenDialog(choose) == JFileChooser.APPROVE_OPTION) {
                settings.vaultPath(chooser.getSelectedFile().toPath());
            }
        });
        dryRun.addActionListener(e -> settings.dryRun(dryRun.isSelected()));
        b.addRow(new JLabel("Choose your vault: the conversations go into a ChatGPT folder inside it."));
        b.addSpacer();
        b.addRow(ContentPanel.line(choose, folder));
        b.addSpacer();
        b.addRow(dryRun);
    }

    @Override
    void apply(SyncSettings s) {
        // Shows the settings' conversationDir rather than the vault path itself.
        folder.setText(s.vaultPath() == null ? "No folder chosen yet." : s.conversationDir().toString());
        // The checkbox is changed only when it differs, so a matching checkbox is left untouched.
        if (dryRun.isSelected() != s.dryRun()) {
            dryRun.setSelected(s.dryRun());
        }
        setState(window.validationStep.stateFor(s.vaultPath() != null));
    }

    @Override
    void applySettings(Properties props) {
        Optional.ofNullable(props.getProperty("vaultPath")).ifPresent(v -> settings.vaultPath(Path.of(v)));
        // parseBoolean gives true only for "true" in any letter case; any other value turns dry
        // run off.
        Optional.ofNullable(props.getProperty("dryRun")).ifPresent(v -> settings.dryRun(Boolean.parseBoolean(v)));
    }
}
