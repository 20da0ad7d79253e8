/*
 * Builds a Swing frame from a list of SyncStep objects. The list on the left shows each step's
 * mark and title, coloured by state; selecting a step switches a CardLayout to that step's card,
 * which holds its title and content holder. Steps receive their window in the constructor, and
 * from then on setState, setActive and select repaint or change the list. The sync and save
 * buttons run callbacks that are set later. The sync button is enabled only when enabling was
 * requested and no run is in progress, and start blocks until the frame is disposed.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A window that walks through a list of steps: the step titles with a mark for their state on the
 * left, the selected step's content in the centre, Save Settings and the sync button below.
 */
public class SyncWindow {
    /**
     * Both arrays are indexed by StepState ordinal (READY, USED_DEFAULTS, COMPLETE, ERROR), so
     * each must keep four entries in that order.
     */
    private static final String[] MARKS = {"○", "●", "✔", "✘"};
    private static final Color[] STATE_COLORS = {Color.DARK_GRAY, Color.GRAY, new Color(0x107C10), new Color(0xC42B1C)};

    private final JFrame frame = new JFrame();
    private final JList<SyncStep> list;
    private final CardLayout cards = new CardLayout();
    private final JPanel centre = new JPanel(cards);
    private final JButton sync;
    private final JProgressBar busy = new JProgressBar();
    /**
     * Counted down when the frame is disposed, which lets start return.
     */
    private final CountDownLatch closed = new CountDownLatch(1);
    private Runnable onSync = () -> {};
    private Runnable onSaveSettings = () -> {};
    /**
     * Both flags are only read and written on the event thread, because their setters move there
     * first.
     */
    private boolean running;
    private boolean syncEnabled;

    public SyncWindow(List<? extends SyncStep> steps, String syncLabel) {
        list = new JList<>(steps.toArray(new SyncStep[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int i, boolean selected, boolean focus) {
                final var s = (SyncStep) value;
                // The cell reads "mark  title". For example, a COMPLETE step shows "✔  Title".
                super.getListCellRendererComponent(l, MARKS[s.state.ordinal()] + "  " + s.title, i, selected, focus);
                // Selected cells keep the look-and-feel selection colour. Unselected inactive
                // steps are greyed out whatever their state.
                if (!selected) {
                    setForeground(s.active ? STATE_COLORS[s.state.ordinal()] : Color.LIGHT_GRAY);
                }
                setBorder(BorderFactory.createEmptyBorder(6, 14, 6, 20));
                return this;
            }
        });
        for (var s : steps) {
            // This back reference is what lets a step's later changes repaint or select in this
            // list.
            s.window = this;
            final var title = new JLabel(s.title);
            title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() * 1.4f));
            title.setBorder(BorderFactory.createEmptyBorder(16, 16, 0, 16));
            final var card = new JPanel(new BorderLayout());
            card.add(title, BorderLayout.NORTH);
            card.add(s.holder, BorderLayout.CENTER);
            // Cards are keyed by title and shown by title, so step titles must be unique.
            centre.add(card, s.title);
        }
        list.addListSelectionListener(e -> {
            // The selection can be cleared, giving null; the visible card then stays as it was.
            if (list.getSelectedValue() != null) {
                cards.show(centre, list.getSelectedValue().title);
            }
        });

        sync = new JButton(syncLabel);
        sync.setEnabled(false);
        sync.addActionListener(e -> onSync.run());
        final var save = new JButton("Save Settings");
        save.addActionListener(e -> onSaveSettings.run());
        busy.setIndeterminate(true);
        busy.setVisible(false);
        final var bottom = new JPanel(new BorderLayout(12, 0));
        bottom.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(10, 12, 10, 12)));
        bottom.add(save, BorderLayout.WEST);
        bottom.add(busy, BorderLayout.CENTER);
        bottom.add(sync, BorderLayout.EAST);

        list.setBackground(new Color(0xF0F0F0));
        frame.add(list, BorderLayout.WEST);
        frame.add(centre, BorderLayout.CENTER);
        frame.add(bottom, BorderLayout.SOUTH);
        // windowClosed fires only after the frame is disposed, and this close operation disposes
        // it, so closing the window releases start.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                closed.countDown();
            }
        });
    }

    public JFrame frame() {
        return frame;
    }

    public void setSize(Dimension d) {
        frame.setSize(d);
    }

    public void setMaximumSize(Dimension d) {
        frame.setMaximumSize(d);
    }

    public void setTitle(String title) {
        frame.setTitle(title);
    }

    public void onSync(Runnable r) {
        onSync = r;
    }

    public void onSaveSettings(Runnable r) {
        onSaveSettings = r;
    }

    /** While running, sync is disabled and the busy bar shows; callable from any thread. */
    public void setRunning(boolean r) {
        // Off the event thread, the same call is queued there and this one returns at once. On the
        // event thread, the fields and widgets change immediately.
        if (!laterIfOffEventThread(() -> setRunning(r))) {
            running = r;
            busy.setVisible(r);
            // Example: with enabling requested and a run in progress, the button is off; when the
            // run ends it turns on again without another setSyncEnabled call.
            sync.setEnabled(syncEnabled && !running);
        }
    }

    public void setSyncEnabled(boolean enabled) {
        if (!laterIfOffEventThread(() -> setSyncEnabled(enabled))) {
            syncEnabled = enabled;
            sync.setEnabled(syncEnabled && !running);
        }
    }

    /**
     * Returns true when r was queued for later, and false when the caller is already on the event
     * thread and should act itself.
     */
    private static boolean laterIfOffEventThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            return false;
        }
        SwingUtilities.invokeLater(r);
        return true;
    }

    public void show() {
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /** Blocks the caller until the window is closed. */
    public void start() {
        try {
            // An interrupt ends the wait early and restores the interrupt flag for the caller.
            closed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public SyncStep currentStep() {
        return list.getSelectedValue();
    }

    /** One step of the window; it may exist before its window and tells the window of changes. */
    public static class SyncStep {
        public enum StepState { READY, USED_DEFAULTS, COMPLETE, ERROR }

        private final String title;
        /**
         * The holder exists as soon as the step does, so content can be set before any window is
         * built.
         */
        private final JPanel holder = new JPanel(new BorderLayout());
        private StepState state = StepState.READY;
        private boolean active;
        /**
         * Null until a SyncWindow is built with this step; until then, changes only update the
         * fields.
         */
        private SyncWindow window;

        public SyncStep(String title) {
            this.title = title;
        }

        public void setContent(JComponent content) {
            holder.removeAll();
            holder.add(content, BorderLayout.CENTER);
            holder.revalidate();
        }

        public void setActive(boolean active) {
            this.active = active;
            changed();
        }

        public void setState(StepState state) {
            this.state = state;
            changed();
        }

        public StepState getState() {
            return state;
        }

        /** Selects this step in its window. */
        public void select() {
            if (window != null) {
                // Selecting in the list fires the selection listener, which shows this step's
                // card; the true argument scrolls the list to it.
                window.list.setSelectedValue(this, true);
            }
        }

        private void changed() {
            if (window != null) {
                window.list.repaint();
            }
        }
    }
}
