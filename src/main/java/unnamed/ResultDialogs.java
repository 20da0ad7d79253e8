/*
 * Builds the modal summary shown after a sync. showResults turns the SyncResult counts into an
 * HTML message and a list of buttons. showDialog lays these out through buildContent: an icon
 * beside a width-limited HTML label, with the feedback button on the left and the others on the
 * right. The dialog last shown is kept in currentDialog so the Back to Results button can dispose
 * it.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.SyncResult;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.View;

public final class ResultDialogs {

    /**
     * Holds the dialog last shown until dispose closes and clears it.
     */
    private static volatile JDialog currentDialog = null;

    /**
     * The dialog has no owner and is modal, so setVisible blocks until it closes; currentDialog
     * and focus are therefore set before it. Only the root panel keeps its background, because
     * makeTransparent clears opacity on its descendants only.
     */
    private static void showDialog(String title, String message, List<JButton> buttons, JButton defaultButton) {
        final JDialog dialog = new JDialog((Frame) null, title, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        final JPanel content = buildContent(dialog, message, buttons, defaultButton);
        content.setBackground(Colors.dialogBackground);
        dialog.setContentPane(content);
        makeTransparent(content);
        dialog.pack();

        final Dimension size = dialog.getSize();
        // Caps the packed width at 600 pixels while keeping the height, since the message already
        // wraps at 472.
        size.width = Math.min(size.width, 600);
        dialog.setSize(size);

        dialog.setLocationRelativeTo(null);
        dialog.setResizable(false);
        currentDialog = dialog;
        defaultButton.requestFocus();
        dialog.setVisible(true);
    }

    private static void dispose() {
        if (currentDialog != null) {
            currentDialog.dispose();
            currentDialog = null;
        }
    }

    private static String plural(int n) {
        return n == 1 ? "" : "s";
    }

    public static void showResults(SyncResult r) {
        final var settings = r.settings();
        // Skipped, ignored, excluded and filtered conversations are counted as one skipped total.
        final var skipped =
                r.skipped().size()
                        + r.ignored().size()
                        + r.excluded().size()
                        + r.filtered().size();
        final var old = r.unchanged().size();
        final var upd = r.synced().size();
        final var err = r.failed().size();
        final var syncedImages = r.syncedImages().size();
        final var unchangedImages = r.unchangedImages().size();

        boolean showTip = false;
        // Any failure replaces the title; otherwise the title depends only on the dry-run flag.
        var title = settings.dryRun() ? "Successful Dry Run!" : "Success!";
        if (err > 0) {
            title = "All Done!";
        }

        final var message = new StringBuilder("<html><p><b>All done!</b>");

        if (settings.dryRun()) {
            message.append("  This was only a dry run so we didn't actually touch any files.");
        }

        // No failures and nothing synced means everything was already up to date; skipped
        // conversations only change the ending of that sentence.
        if (err == 0 && upd == 0 && syncedImages == 0) {
            message.append("  It turns out that your chat history was already fully synced");
            if (skipped > 0) {
                message.append(" (but I did skip some conversations due to your settings or license status).");
            } else {
                message.append("!");
            }
        }

        message.append("</p>");

        // For example, 3 synced conversations, 1 synced image and 2 unchanged conversations,
        // outside a dry run, read: We just synced 3 conversations and 1 image (and found 2
        // conversations from a previous sync), which are now yours forever as local files! HTML
        // collapses the doubled spaces.
        if (upd > 0 || syncedImages > 0) {
            message.append("<p></p><p>");
            if (settings.dryRun()) {
                message.append("  We would have synced");
            } else {
                message.append("  We just synced");
                showTip = true;
            }
            if (upd > 0) {
                message.append(" %d conversation%s".formatted(upd, plural(upd)));
            }

            if (syncedImages > 0) {
                if (upd > 0) message.append(" and ");
                message.append(" %d image%s".formatted(syncedImages, plural(syncedImages)));
            }
            if (old > 0 || unchangedImages > 0) {
                message.append(" (and found ");
                if (old > 0) message.append(" %d conversation%s".formatted(old, plural(old)));
                if (unchangedImages > 0) {
                    if (old > 0) message.append(" + ");
                    message.append(" %d image%s".formatted(unchangedImages, plural(unchangedImages)));
                }
                message.append(" from a previous sync)");
            }
            // The verb uses the total of all four counts; for example, a single synced image alone
            // gives sum 1 and "is now", and a dry run overrides both forms with "would be".
            int sum = upd + syncedImages + old + unchangedImages;
            var isAre = "are now";
            if (sum == 1) isAre = "is now";
            if (settings.dryRun()) isAre = "would be";
            message.append(", which %s yours forever as local files!".formatted(isAre));
        }

        if (err > 0) {
            message.append("<p></p><p>I had trouble converting ");
            message.append(err == 1 ? "one" : ("" + err));
            message.append(" of your conversations.  Your local files are safe, but there are more details available in the window behind this one.</p>");
            // A failure suppresses the re-run tip even when something was synced.
            showTip = false;
        }

        if (showTip) {
            message.append("<p></p><p><b>Tip:</b> Re-run ChatKeeper occasionally to sync new conversations and continue updating existing ones.</p>");
        }

        message.append("<p></p><p><b>What would you like to do next?</p>");

        final var mail = "mailto:%s?subject=I%%20think%%20I%%20found%%20a%%20ChatKeeper%%20Bug%%21".formatted("feedback@mail.example");
        final var feedbackButton = new FeedbackButton("I have feedback!", mail);

        final List<JButton> buttons = new ArrayList<>();

        // Show My Files is offered only when something was synced, the desktop API exists, and the
        // conversation directory exists as a directory, with the vault path used when that
        // directory is null. A failure to open it is shown in an error dialog.
        if ((upd > 0 || syncedImages > 0) && Desktop.isDesktopSupported()) {
            Path p = settings.conversationDir();
            if (p == null) {
                p = settings.vaultPath();
            }
            if (Files.isDirectory(p)) {
                final var b = new JButton("Show My Files");
                final var f = p.toFile();
                b.addActionListener(e -> {
                    try {
                        Desktop.getDesktop().open(f);
                    } catch (IOException ioException) {
                        JOptionPane.showMessageDialog(null,
                                "I couldn't open your conversation directory: %s".formatted(ioException.getMessage()),
                                "Unable to show files", JOptionPane.ERROR_MESSAGE);
                    }
                });
                b.setToolTipText("Open my conversation folder in my local file manager.");
                buttons.add(b);
            }
        }

        JButton b = new JButton("Back to Results");
        b.setToolTipText("Close this dialog and see my full sync results.");
        b.addActionListener(e -> {
            dispose();
        });
        buttons.add(b);

        b = new JButton("Close ChatKeeper");
        b.addActionListener(e -> System.exit(0));
        buttons.add(b);
        buttons.add(feedbackButton);

        // The first button becomes the default, which is Show My Files when present and Back to
        // Results otherwise; buildButtons makes it bold and binds it to Enter.
        showDialog(title, message.toString(), buttons, buttons.getFirst());

    }

    private static JPanel buildContent(JDialog dialog, String message, List<JButton> buttons, JButton defaultButton) {
        final JPanel root = new JPanel(new BorderLayout(12, 12));
        root.setBorder(new EmptyBorder(20, 20, 20, 20));

        root.add(buildMessage(message), BorderLayout.CENTER);
        root.add(buildButtons(dialog, buttons, defaultButton), BorderLayout.SOUTH);

        return root;
    }

    /**
     * The progress image sits on the left and the label wraps at 472 pixels; the grid bag centres
     * the wrapper and lets it stretch horizontally.
     */
    private static JComponent buildMessage(String message) {
        final JPanel panel = new JPanel(new BorderLayout());
        final var icon = new JLabel(EmojiIcons.progressIcon(8));
        int textWidth = 472;
        icon.setVerticalAlignment(SwingConstants.CENTER);
        icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
        panel.add(icon, BorderLayout.WEST);
        JLabel label = new JLabel(message);
        label.setVerticalAlignment(SwingConstants.TOP);
        var w = wrapHtmlLabel(label, textWidth);

        // center the wrapper within this panel
        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.setOpaque(false);
        GridBagConstraints cc = new GridBagConstraints();
        cc.gridx = 0;
        cc.gridy = 0;
        cc.weightx = 1.0;
        cc.weighty = 1.0;
        cc.fill = GridBagConstraints.HORIZONTAL;
        cc.anchor = GridBagConstraints.CENTER;
        centerPanel.add(w, cc);

        panel.add(centerPanel, BorderLayout.CENTER);
        return panel;
    }

    private static JComponent buildButtons(JDialog dialog, List<JButton> buttons, JButton defaultButton) {
        final JPanel panel = new JPanel(new BorderLayout());

        final JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        final JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));

        // FeedbackButton instances go left; every other button keeps its list order on the right.
        for (var b : buttons) {
            (b instanceof FeedbackButton ? left : right).add(b);
        }

        panel.add(left, BorderLayout.WEST);
        panel.add(right, BorderLayout.EAST);

        dialog.getRootPane().setDefaultButton(defaultButton);
        defaultButton.setFont(defaultButton.getFont().deriveFont(Font.BOLD));

        return panel;
    }


    /**
     * Recurses through every descendant JComponent but leaves container itself opaque, so the
     * root's background shows behind all children.
     */
    private static void makeTransparent(final Container container) {
        for (final var c : container.getComponents()) {
            if (c instanceof JComponent jc) {
                jc.setOpaque(false);
                makeTransparent(jc);
            }
        }
    }

    /**
     * The wrapper reports a size that makes the HTML label wrap at maxWidth. Text that fits keeps
     * its natural size. Longer text gets maxWidth and the height the HTML view needs at that
     * width, and without a view it falls back to the label's own height.
     */
    private static JComponent wrapHtmlLabel(final JLabel label, final int maxWidth) {
        final JPanel wrapper = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getPreferredSize() {
                // If the label's own preferred size is smaller than the wrap width, use that.
                label.setSize(new Dimension(maxWidth, Integer.MAX_VALUE));
                Dimension pl = label.getPreferredSize();
                if (pl.width <= maxWidth) {
                    return pl;
                }

                // Ask the label's HTML view to compute a preferred height for the given width.
                label.setSize(maxWidth, Integer.MAX_VALUE);
                View view = (View) label.getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);
                if (view != null) {
                    // Fixing the view's width first makes the Y-axis preferred span the wrapped
                    // height, which is rounded up to whole pixels.
                    view.setSize(maxWidth, 0);
                    float h = view.getPreferredSpan(View.Y_AXIS);
                    return new Dimension(maxWidth, (int) Math.ceil(h));
                }

                // Fallback: the wrap width with the label's own preferred height.
                return new Dimension(maxWidth, pl.height);
            }
        };
        wrapper.setOpaque(false);
        wrapper.add(label, BorderLayout.CENTER);
        return wrapper;
    }
}
