/*
 * Turns a JFrame into a drop target for an export, using two drop targets that hand off to each
 * other. Existing drop targets inside the frame are cleared, so a drag entering the frame reaches
 * the frame's target. That target checks the dragged data and shows a glass-pane overlay tinted
 * with the accepted or rejected colour. The overlay's own target is active only while the overlay
 * is visible. It accepts the drag as a copy, hides the overlay on exit, and on drop passes a
 * single valid export to the handler.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DropZone {
    private final JFrame frame;
    private final JPanel overlayPanel;
    private final JLabel messageLabel;


    private final DropTarget overlayDropTarget;
    private final DropTarget frameDropTarget;

    private final Consumer<File> onFileDropped;

    /**
     * Construct a new DropZone for the given frame. The overlay is initially hidden;
     * dropped ChatGPT exports are passed to the given handler.
     */
    DropZone(JFrame frame, Consumer<File> onFileDropped) {
        this.frame = frame;
        this.onFileDropped = onFileDropped;


        // clear the drop targets of the frame's components
        ComponentUtils.walk(frame, c -> c.setDropTarget(null));

        // label showing the drop message
        this.messageLabel = new JLabel();
        // overlay shown as the frame's glass pane while dragging
        this.overlayPanel = createOverlay();

        // Set up drop target to detect drags
        this.frameDropTarget = createFrameDropTarget();

        // Created last because it attaches to overlayPanel, just as createOverlay needed
        // messageLabel to exist first.
        this.overlayDropTarget = createOverlayDropTarget();
    }


    /**
     * Hops to the event thread when needed. A null file means the drag is not a usable export, so
     * the overlay shows the rejection text and colour. The overlay's drop target is switched
     * together with the overlay, so it only receives events while the overlay is shown.
     */
    private void setOverlayVisible(boolean visible, File file) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> setOverlayVisible(visible, file));
        } else {
            final var isDropOk = file != null;
            this.overlayDropTarget.setActive(visible);
            final var t = isDropOk
                    ? "Drop Your ChatGPT Export Here!"
                    : "You can only drop ChatGPT Exports Here.";
            this.messageLabel.setText("""
                        <html><center><b>%s</b><br>\
                        <br>\
                        I accept any of:<br>\
                        <br>\
                        a .zip file<br>\
                        a conversations.json file<br>\
                        a directory with a conversations.json file</center></html>""".formatted(t));
            overlayPanel.setBackground(isDropOk ? Colors.dropAccepted : Colors.dropRejected);
            overlayPanel.setVisible(visible);
        }
    }

    /**
     * The panel is non-opaque but fills itself with its background colour, so the colour chosen by
     * setOverlayVisible is what shows; the panel becomes the frame's glass pane and starts hidden.
     */
    private JPanel createOverlay() {
        final JPanel p = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g.create();
                g2d.setColor(overlayPanel.getBackground());
                g2d.fillRect(0, 0, getWidth(), getHeight());
                g2d.dispose();
            }
        };
        p.setOpaque(false);

        p.setLayout(new GridBagLayout());

        messageLabel.setFont(new Font("Arial", Font.BOLD, 24));
        messageLabel.setForeground(Color.WHITE);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(24, 48, 24, 48));
        p.add(messageLabel, new GridBagConstraints());

        // Consume all mouse events to prevent interaction with components behind
        p.addMouseListener(new MouseAdapter() {
        });

        this.frame.setGlassPane(p);
        p.setVisible(false);

        return p;
    }

    private DropTarget createFrameDropTarget() {
        return new DropTarget(this.frame, new DropTargetListener() {
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                // Only entry is handled on the frame target; once the overlay covers the frame,
                // its own target receives exit and drop.
                var f = extractFile(dtde.getTransferable());
                DebugLog.debug("DragEnter, f=%s", f);
                setOverlayVisible(true, f);
            }

            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                // do nothing
            }

            @Override
            public void dropActionChanged(DropTargetDragEvent dtde) {
                // do nothing
            }

            @Override
            public void dragExit(DropTargetEvent dte) {
                // do nothing
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                // do nothing
            }
        });
    }

    /**
     * Returns the file only when exactly one item is dragged and it passes the deep export check;
     * for example, dragging two zips gives null. Data that cannot be read is printed and also
     * gives null.
     */
    private File extractFile(Transferable t) {
        if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            try {
                final var files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                if (files.size() != 1 || !ChatGptExportChooser.isExportPath(files.get(0).toPath())) {
                    return null;
                }
                return files.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private DropTarget createOverlayDropTarget() {
        return new DropTarget(this.overlayPanel, new DropTargetListener() {
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                // Accepted as a copy whether or not the data is a valid export; validity is
                // checked again at drop.
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            }

            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                // do nothing
            }

            @Override
            public void dropActionChanged(DropTargetDragEvent dtde) {
                // do nothing
            }

            @Override
            public void dragExit(DropTargetEvent dte) {
                setOverlayVisible(false, null);
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                // The drop is accepted before the data is read, as the drag-and-drop API requires.
                // dropComplete then reports whether the handler received a file, and the overlay
                // is hidden in both cases.
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                final var t = dtde.getTransferable();
                final var f = extractFile(t);
                if (f == null) {
                    dtde.dropComplete(false);
                } else {
                    onFileDropped.accept(f);
                    dtde.dropComplete(true);
                }
                setOverlayVisible(false, null);
            }
        });
    }
}
