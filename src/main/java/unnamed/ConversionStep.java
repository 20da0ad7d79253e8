/*
 * Lets the user choose the folder layout and three format strings, and each edit goes straight
 * into the shared settings. apply copies the settings back into the widgets and marks the step by
 * whether the date format parses and the file name format is non-blank. applySettings loads the
 * same values from saved properties.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.SyncSettings;
import com.martiansoftware.chatkeeper.lib.SyncSettings.FolderLayout;

import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** How the Markdown files are filed and named. */
class ConversionStep extends ChatKeeperWindow.Step {
    // in the order of FolderLayout
    private final JComboBox<String> layout = new JComboBox<>(new String[] {
            "All in one folder", "A folder per year", "A folder per year and month"});
    private final JTextField dateFormat = ContentPanel.field(14, settings::dateFormat);
    private final JTextField titleFormat = ContentPanel.field(14, settings::titleFormat);
    private final JTextField fileNameFormat = ContentPanel.field(14, settings::fileNameFormat);

    ConversionStep(ChatKeeperWindow window) {
        super(window, "Conversion");
    }

    @Override
    void buildPanel(ContentPanel b) {
        // The combo's index is used as the FolderLayout ordinal, so the item list must follow the
        // enum's order.
        layout.addActionListener(e -> settings.folderLayout(FolderLayout.values()[layout.getSelectedIndex()]));
        b.addRow(new JLabel("How your conversations are filed and named in the vault."));
        b.addSpacer();
        b.addRow(ContentPanel.line(new JLabel("Folders:"), layout));
        b.addRow(ContentPanel.line(new JLabel("Date format:"), dateFormat));
        b.addRow(ContentPanel.line(new JLabel("Title format:"), titleFormat));
        b.addRow(ContentPanel.line(new JLabel("File name format:"), fileNameFormat));
        b.addRow(new JLabel("The formats may use {date}, {title} and {id}."));
    }

    @Override
    void apply(SyncSettings s) {
        // setSelectedIndex fires the action listener even for the current index, so this check
        // avoids writing the layout back needlessly.
        if (layout.getSelectedIndex() != s.folderLayout().ordinal()) {
            layout.setSelectedIndex(s.folderLayout().ordinal());
        }
        // These fields skip setText when the text is unchanged and never report a text set by the
        // program as an edit, so this does not loop back into settings.
        dateFormat.setText(s.dateFormat());
        titleFormat.setText(s.titleFormat());
        fileNameFormat.setText(s.fileNameFormat());
        boolean ok;
        try {
            // ofPattern throws IllegalArgumentException for a bad pattern, such as one with an
            // unclosed quote; the formatter itself is discarded.
            DateTimeFormatter.ofPattern(s.dateFormat());
            ok = !s.fileNameFormat().isBlank();
        } catch (IllegalArgumentException e) {
            ok = false;
        }
        setState(window.validationStep.stateFor(ok));
    }

    @Override
    void applySettings(Properties props) {
        // An unknown layout name in the properties is ignored, and the current layout is kept.
        try {
            Optional.ofNullable(props.getProperty("folderLayout")).map(FolderLayout::valueOf).ifPresent(settings::folderLayout);
        } catch (IllegalArgumentException ignored) {
        }
        Optional.ofNullable(props.getProperty("dateFormat")).ifPresent(settings::dateFormat);
        Optional.ofNullable(props.getProperty("titleFormat")).ifPresent(settings::titleFormat);
        Optional.ofNullable(props.getProperty("fileNameFormat")).ifPresent(settings::fileNameFormat);
    }
}
