/*
 * A step with one checkbox that controls whether images are copied. Ticking it writes straight
 * into the shared settings, apply mirrors the settings back onto the box, and applySettings reads
 * a saved downloadImages property. Its state follows the validation step, with its own setting
 * always counted as fine.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.SyncSettings;

import java.util.Optional;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/** Whether the export's images are copied into the vault. */
class ImageStep extends ChatKeeperWindow.Step {
    private final JCheckBox copy = new JCheckBox("Copy images into the vault");

    ImageStep(ChatKeeperWindow window) {
        super(window, "Images");
    }

    @Override
    void buildPanel(ContentPanel b) {
        copy.addActionListener(e -> settings.downloadImages(copy.isSelected()));
        b.addRow(new JLabel("The images of your conversations can be copied from the export."));
        b.addSpacer();
        b.addRow(copy);
    }

    @Override
    void apply(SyncSettings s) {
        if (copy.isSelected() != s.downloadImages()) {
            copy.setSelected(s.downloadImages());
        }
        setState(window.validationStep.stateFor(true));
    }

    @Override
    void applySettings(Properties props) {
        // A missing property leaves the setting as it is. Any value other than "true", in any
        // case, turns copying off.
        Optional.ofNullable(props.getProperty("downloadImages")).ifPresent(v -> settings.downloadImages(Boolean.parseBoolean(v)));
    }
}
