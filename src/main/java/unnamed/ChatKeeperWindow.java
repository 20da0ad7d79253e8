/*
 * Builds and drives the main sync wizard. One shared SyncSettings object is handed to eight Step
 * panels, which render and edit it, and a SyncWindow shows those panels with a sync button.
 * Settings changes, task updates and loaded properties all funnel into refresh. refresh lets every
 * step re-apply the settings and enables sync once an automatic step reports COMPLETE or ERROR.
 * Pressing sync runs runSync on a new thread, which snapshots the settings, marks untouched steps,
 * executes the job, saves settings, shows the results dialog and finally resets the settings on
 * the event thread.
 */
package unnamed;

import com.formdev.flatlaf.FlatLightLaf;
import com.martiansoftware.chatkeeper.lib.Defaults;
import com.martiansoftware.chatkeeper.lib.LicenseCheck;
import com.martiansoftware.chatkeeper.lib.ProgressListener;
import com.martiansoftware.chatkeeper.lib.SettingsStore;
import com.martiansoftware.chatkeeper.lib.SyncSettings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * The main ChatKeeper window, which walks the user through the sync steps and runs the sync.
 */
public class ChatKeeperWindow {

    final SyncSettings settings = new SyncSettings();
    final ConversationStep conversationStep;
    final SelectionStep selectionStep;
    final ValidationStep validationStep;
    final ConversionStep conversionStep;
    final ImageStep imageStep;
    final FileStep fileStep;
    final LicenseStep licenseStep;
    final ResultsStep resultsStep;

    private final SyncWindow window;
    private final List<Step> steps = new ArrayList<>();
    private boolean busy = false;

    /**
     * Debug logging is off while steps are built and settings applied, then restored. The settings
     * listener can call refresh before window is assigned, which is why refresh and updateButtons
     * check window for null.
     */
    public ChatKeeperWindow(Path path) {
        settings.zipPath(path);
        settings.listener(this::refresh);
        final var originalLogEnabled = DebugLog.isEnabled();
        DebugLog.setEnabled(false);
        steps.add(this.conversationStep = new ConversationStep(this));
        steps.add(this.selectionStep = new SelectionStep(this));
        steps.add(this.validationStep = new ValidationStep(this));
        steps.add(this.conversionStep = new ConversionStep(this));
        steps.add(this.imageStep = new ImageStep(this));
        steps.add(this.fileStep = new FileStep(this));
        steps.add(this.licenseStep = new LicenseStep(this));
        steps.add(this.resultsStep = new ResultsStep(this));
        // Panels are built only after every step has been constructed, so all sibling step fields
        // are already set when any init runs.
        steps.stream().forEach(step -> step.init());

        this.window = new SyncWindow(steps, "Sync Now");
        this.window.frame().setIconImage(AppIcons.appImage());
        int w = 760;
        // Starts at 760 x 678 (760 * 0.75 = 570, plus 108) and is capped at 830 x 704.
        int h = (int) (w * 0.75) + 108;
        this.window.setSize(new Dimension(w, h));
        w = 830;
        h = 596 + 108;
        this.window.setMaximumSize(new Dimension(w, h));

        final var uc = UpdateChecker.getInstance();
        this.window.setTitle("%s %s".formatted("ChatKeeper", uc.getUpdateUrl().orElse("(undefined)")));

        // A dropped export is made absolute and normalised, stored in the selection step, and that
        // step is brought to the front.
        new DropZone(this.window.frame(), f -> {
            final var p = f.toPath();
            DebugLog.debug("File dropped: [%s]", f);
            selectionStep.setExportPath(p.toAbsolutePath().normalize());
            selectionStep.select();
        });

        Tasks.onUpdate(() -> {
            refresh(this.settings);
        });
        this.window.onSync(() -> new Thread(() -> runSync()).start());
        // Stored properties are loaded, merged and handed to every step on the event thread before
        // the first refresh and before the selection step is shown.
        final var props = SettingsStore.load();
        SettingsStore.merge(props);
        runOnEventThreadIfNeeded(() -> {
            for (var step : steps) {
                step.applySettings(props);
            }
            refresh(settings);
            selectionStep.select();
        });

        this.window.onSaveSettings(this::saveSettings);
        DebugLog.setEnabled(originalLogEnabled);
        DebugLog.setOutput(System.out);
    }

    /**
     * A ValidationException is printed and the run continues. Before the job starts, each step
     * still READY is marked USED_DEFAULTS and the results step is selected. Settings are saved
     * only when execute returns without a SyncException. The finally block resets the shared
     * settings and finishes diagnostics either way.
     */
    private void runSync() {
        try {
            final var s = settingsSnapshot();
            Diagnostics.recordSettings(s);
            try {
                s.validate();
            } catch (SyncSettings.ValidationException e) {
                e.printStackTrace();
            }

            runOnEventThread(() -> {
                steps.stream().forEach(step -> {
                    if (step.getState() == SyncWindow.SyncStep.StepState.READY) {
                        step.setState(SyncWindow.SyncStep.StepState.USED_DEFAULTS);
                    }
                });
                resultsStep.select();
            });

            final var job = new Defaults(s)
                    .addListener(new ProgressListener());
            try {
                this.window.setRunning(true);
                job.execute();
                SettingsStore.save(settings);
                // Posted with invokeLater so this worker thread continues to the finally block
                // without waiting for the modal dialog to close.
                SwingUtilities.invokeLater(() -> {
                    ResultDialogs.showResults(Defaults.lastResult);
                });
            } catch (Diagnostics.SyncException e) {
            }
        } finally {
            runOnEventThread(settings::reset);
            try {
                Diagnostics.finish();
            } catch (Diagnostics.SyncException ex) {
            }
        }
    }

    /**
     * Blocks until r has run on the event thread; must only be called from another thread, since
     * invokeAndWait throws an Error when called on the event thread itself.
     */
    private void runOnEventThread(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException | InvocationTargetException e) {
        }
    }

    // without a license, sync with a restricted copy of the settings
    private SyncSettings settingsSnapshot() {
        if (LicenseCheck.getInstance().isLicensed()) {
            return this.settings;
        }
        // The restricted copy keeps paths, layout, formats, the dry-run flag and the listener. It
        // clears both date bounds and turns off image downloads, and every other setting takes the
        // SyncSettings default.
        return new SyncSettings()
                .zipPath(settings.zipPath())
                .vaultPath(settings.vaultPath())
                .folderLayout(settings.folderLayout())
                .dateFrom(Optional.empty())
                .dateTo(Optional.empty())
                .downloadImages(false)
                .dryRun(settings.dryRun())
                .dateFormat(settings.dateFormat())
                .titleFormat(settings.titleFormat())
                .fileNameFormat(settings.fileNameFormat())
                .listener(settings.listener());

    }

    private void runOnEventThreadIfNeeded(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException | InvocationTargetException e) {
            }
        }
    }


    /**
     * Only the vault and export paths are persisted, and either is left out when null; the
     * properties are merged into the store and re-applied to every step, as at startup.
     */
    private void saveSettings() {
        final var props = new Properties();
        if (settings.vaultPath() != null) {
            props.setProperty("vaultPath", settings.vaultPath().toString());
        }
        if (settings.zipPath() != null) {
            props.setProperty("zipPath", settings.zipPath().toString());
        }
        SettingsStore.merge(props);
        runOnEventThreadIfNeeded(() -> {
            for (var step : steps) {
                step.applySettings(props);
            }
            refresh(settings);
        });
    }

    private void updateButtons() {
        if (this.window == null) {
            return;    // not initialized
        }
        // Only the conversion, image, file and license steps count; for example, a single ERROR on
        // the image step is enough to enable sync.
        final var canSync = this.steps.stream()
                .filter(this::isAutoStep)
                .anyMatch(s -> s.getState() == SyncWindow.SyncStep.StepState.COMPLETE || s.getState() == SyncWindow.SyncStep.StepState.ERROR);
        this.window.setSyncEnabled(canSync);
    }

    private boolean isAutoStep(Step s) {

        return (s instanceof ConversionStep)
                || (s instanceof ImageStep)
                || (s instanceof FileStep)
                || (s instanceof LicenseStep);
    }

    public ChatKeeperWindow show() {
        this.window.show();
        return this;
    }

    public SyncWindow.SyncStep getStatus() {
        return this.window.currentStep();
    }

    public ChatKeeperWindow start() {
        this.window.start();
        this.steps.forEach(s -> s.onStart());
        return this;
    }


    /**
     * Clears the running flag, so any settings change also ends the running display.
     */
    private void refresh(SyncSettings settings) {
        if (this.window != null) {
            this.window.setRunning(false);
        }
        steps.stream().forEach(step -> step.apply(settings));
        updateButtons();
    }

    /**
     * Base for each wizard page: it keeps the owning window and its shared settings, fills
     * contentBuilder in buildPanel during init, and updates itself from the settings in apply on
     * every refresh.
     */
    abstract static class Step extends SyncWindow.SyncStep {
        protected final ChatKeeperWindow window;
        protected final SyncSettings settings;

        protected final ContentPanel contentBuilder = new ContentPanel();

        Step(ChatKeeperWindow window, String title) {
            super(title);
            this.window = window;
            this.settings = window.settings;
        }


        void init() {
            buildPanel(contentBuilder);
            setContent(contentBuilder.panel());
            this.setActive(true);
            this.setState(StepState.READY);
        }

        protected void addIconSeparator(ContentPanel panel, int i) {
            panel.addRow(new JPanel(new BorderLayout()).add(BorderLayout.CENTER, new JLabel(EmojiIcons.progressIcon(i))));
            panel.addSpacer();
            panel.addRow(new JSeparator());
            panel.addSpacer();
        }

        abstract void buildPanel(ContentPanel builder);

        abstract void apply(SyncSettings settings);

        void applySettings(Properties props) {

        }

        void onStart() {

        }


    }

    /**
     * When the update checker matches this app, a licensed user sees a welcome message. An
     * unlicensed user gets an activation prompt, and the process exits if that prompt leaves it
     * still unlicensed.
     */
    public static void launch(Path p) {
        AppIcons.preload();
        FlatLightLaf.setup();
        if (UpdateChecker.getInstance().isAppMatched()) {
            if (LicenseCheck.getInstance().isLicensed()) {
                Activation.showWelcome(null);
            } else {
                Activation.requestActivation(null);
                if (!LicenseCheck.getInstance().isLicensed()) {
                    System.exit(0);
                }
            }
        }

        final var w = new ChatKeeperWindow(p);
        w.show();
        w.start();
        // The process exits after start returns, so start must block until the window is
        // finished with.
        System.exit(0);
    }
}
