/*
 * Configures a Swing file chooser that browses files and directories and accepts an export in one
 * of three forms: a .zip file, a file named conversations.json, or a directory holding
 * conversations.json. Browsing and final selection share isValidExport. The display filter calls
 * it shallowly, so every existing directory stays visible and can be opened. isValidSelection and
 * the static isExportPath, which the drop handler also uses, call it deeply, so a directory only
 * passes if it contains a regular conversations.json file.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser for selecting a ChatGPT export: a {@code .zip} file, a
 * {@code conversations.json} file, or a directory containing one.
 * Views are initialized to <i>Details</i> rather than <i>List</i>.
 */
public class ChatGptExportChooser extends FileChooserBase {

    ChatGptExportChooser() {
        super("Choose ChatGPT Export");
        setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        getActionMap().get("viewTypeDetails").actionPerformed(null);
        setApproveButtonToolTipText("Choose your ChatGPT Export .zip, conversations.json, or unzipped export directory");

        setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                try {
                    // Shallow check: any directory passes so the user can navigate into it, and an
                    // exception from the path check simply hides the entry.
                    return isValidExport(f.toPath(), false);
                } catch (Exception ignored) {
                }
                return false;
            }

            public String getDescription() {
                return "ChatGPT Exports: *.zip, conversations.json, or folders with conversations.json";
            }
        });

        setDialogTitle("Choose ChatGPT Export");
    }

    /**
     * A non-directory is judged by its name alone and its contents are never opened; for example,
     * notes.ZIP passes because the extension comparison ignores case.
     */
    private static boolean isValidExport(Path p, boolean deep) {
        if (p == null) return false;
        if (!Files.exists(p)) return false;
        if (Files.isDirectory(p)) {
            if (deep) {
                return Files.isRegularFile(p.resolve("conversations.json"));
            } else {
                return true;
            }
        }
        if (p.getFileName().toString().equals("conversations.json")) {
            return true;
        }
        return "zip".equalsIgnoreCase(Extensions.extensionOf(p.getFileName().toString()).orElse(""));
    }

    static boolean isExportPath(Path p) {
        return isValidExport(p, true);
    }

    @Override
    protected boolean isValidSelection(Path p) {
        return isValidExport(p, true);
    }
}
