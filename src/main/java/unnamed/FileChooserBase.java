/*
 * Keeps the chooser open until a selection passes isValidSelection, which accepts everything
 * unless a subclass overrides it.
 */
package unnamed;

import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/** A file chooser that approves only a selection that {@link #isValidSelection} accepts. */
public class FileChooserBase extends JFileChooser {

    public FileChooserBase(String title) {
        setDialogTitle(title);
    }

    protected boolean isValidSelection(Path p) {
        return true;
    }

    @Override
    public void approveSelection() {
        final var f = getSelectedFile();
        if (f != null && isValidSelection(f.toPath())) {
            super.approveSelection();
            return;
        }
        // On a missing or rejected selection, the warning names the file and the current filter's
        // description; without super.approveSelection, the dialog stays open.
        JOptionPane.showMessageDialog(this, "%s can't be used here. Please choose one of: %s".formatted(
                        f == null ? "Nothing chosen" : f.getName(), getFileFilter().getDescription()),
                getDialogTitle(), JOptionPane.WARNING_MESSAGE);
    }
}
