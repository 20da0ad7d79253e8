package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Builds a step's content: rows stacked at the top, each the full width. */
class ContentPanel {
    private final JPanel rows = new JPanel(new GridBagLayout());
    private final JPanel panel = new JPanel(new BorderLayout());
    private int count;

    ContentPanel() {
        panel.setBorder(BorderFactory.createEmptyBorder(12, 16, 16, 16));
        // In NORTH, the rows keep their preferred heights and any extra height stays empty below
        // them.
        panel.add(rows, BorderLayout.NORTH);
    }

    void addRow(Component c) {
        // Each row takes the next grid row; weightx 1 with HORIZONTAL fills the width, and a 6 px
        // gap follows each row.
        rows.add(c, new GridBagConstraints(0, count++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 0, 0));
    }

    void addSpacer() {
        addRow(Box.createVerticalStrut(10));
    }

    JPanel panel() {
        return panel;
    }

    /** Components side by side, at their own sizes, as one row. */
    static JPanel line(Component... cs) {
        // Zero gaps, so only the 8 px struts below space the components, with none before the
        // first.
        final var p = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        for (var c : cs) {
            if (p.getComponentCount() > 0) {
                p.add(Box.createHorizontalStrut(8));
            }
            p.add(c);
        }
        return p;
    }

    /**
     * A text field that hands each edit to onEdit; setting its text from the program to what it
     * already shows does nothing, and does not count as an edit.
     */
    static JTextField field(int columns, Consumer<String> onEdit) {
        final var f = new JTextField(columns) {
            boolean quiet;

            @Override
            public void setText(String t) {
                // Equal text is skipped entirely, so no document events fire at all.
                if (!Objects.equals(t, getText())) {
                    // super.setText removes and then inserts, and both fire events; quiet hides
                    // them from onEdit, and finally clears it even if setText throws.
                    quiet = true;
                    try {
                        super.setText(t);
                    } finally {
                        quiet = false;
                    }
                }
            }
        };
        f.getDocument().addDocumentListener(new DocumentListener() {
            // Inserts and removals go through one handler, so each edit reports the field's whole
            // current text.
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void changedUpdate(DocumentEvent e) {
                if (!f.quiet) {
                    onEdit.accept(f.getText());
                }
            }
        });
        return f;
    }
}
