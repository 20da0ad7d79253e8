/*
 * Drives the Swing ChatKeeperWindow end to end. Each test writes a two-conversation export under a
 * temp folder shared by the class, opens the window on the event thread, sets a vault path and
 * finds buttons by label among the visible windows. Results appear later, so tests poll with await
 * and read Swing state through onEdt, which keeps every component access on the event thread.
 * user.home is redirected once for the class, and every window is disposed after each test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatKeeperWindowTest {
    @TempDir
    static Path tmp;
    private final ArrayList<ChatKeeperWindow> opened = new ArrayList<>();

    @BeforeAll
    static void home() {
        // A static @TempDir is ready before @BeforeAll runs, so every test in the class shares
        // this home folder.
        System.setProperty("user.home", tmp.resolve("home").toString());
    }

    @AfterEach
    void close() throws Exception {
        // Disposing every window, dialogs included, means a lookup by label in the next test can
        // only find that test's own buttons.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    private static String conversation(String id, String text, long time) {
        // %1$s is the id, %2$s the message text and %3$d both timestamps. Node a has no message,
        // so the text in b is the conversation's only message.
        return """
                {"title": "Chat %1$s", "conversation_id": "%1$s", "create_time": %3$d, "update_time": %3$d,
                 "current_node": "b", "mapping": {
                  "a": {"id": "a", "parent": null, "message": null},
                  "b": {"id": "b", "parent": "a", "message": {"id": "m%1$s", "author": {"role": "user"},
                        "content": {"content_type": "text", "parts": ["%2$s"]}, "metadata": {}, "recipient": "all"}}}}
                """.formatted(id, text, time);
    }

    private static Path export(String name) throws Exception {
        final var dir = Files.createDirectories(tmp.resolve(name));
        return Files.writeString(dir.resolve("conversations.json"),
                "[" + conversation("c1", "Hello there", 1_700_000_000) + "," + conversation("c2", "Second one", 1_710_000_000) + "]");
    }

    private ChatKeeperWindow open(Path export) throws Exception {
        final var w = new ChatKeeperWindow(export);
        // show runs on the event thread and is waited for, so the window is up before the test
        // searches for buttons.
        SwingUtilities.invokeAndWait(w::show);
        return w;
    }

    private static <T> T onEdt(Callable<T> c) throws Exception {
        final var r = new AtomicReference<T>();
        // invokeAndWait blocks until the callable has run, so the AtomicReference already holds
        // its result when this returns. Checked exceptions are wrapped because a Runnable cannot
        // throw them.
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return r.get();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, then checks once more so that a
        // timeout fails with "timed out".
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call(), "timed out");
    }

    private static JButton button(String text) throws Exception {
        return onEdt(() -> {
            final var found = new ArrayList<JButton>();
            for (var w : Window.getWindows()) {
                if (w.isVisible()) {
                    ComponentUtils.walk(w, c -> {
                        if (c instanceof JButton b && text.equals(b.getText())) {
                            found.add(b);
                        }
                    });
                }
            }
            // getFirst throws if no visible button has this label, so a missing button fails the
            // test at the lookup.
            return found.getFirst();
        });
    }

    @Test
    void syncNowWritesTheConversationsThenShowsTheResults() throws Exception {
        final var w = open(export("export1"));
        final var vault = Files.createDirectories(tmp.resolve("vault1"));
        SwingUtilities.invokeAndWait(() -> w.settings.vaultPath(vault));
        final var sync = button("Sync Now");
        // The test waits until Sync Now is enabled, and only then expects the validation step to
        // be COMPLETE.
        await(() -> onEdt(sync::isEnabled));
        assertEquals(SyncWindow.SyncStep.StepState.COMPLETE, w.validationStep.getState());
        SwingUtilities.invokeAndWait(sync::doClick);

        // A visible dialog is taken as the sign that the sync has ended. Its disposal is queued
        // with invokeLater, so this thread goes on to check the files without waiting.
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(d -> d instanceof JDialog && d.isVisible()));
        SwingUtilities.invokeLater(() -> Arrays.stream(Window.getWindows())
                .filter(d -> d instanceof JDialog).forEach(Window::dispose));
        try (var files = Files.walk(vault)) {
            final var md = files.filter(p -> p.toString().endsWith(".md")).toList();
            // The export holds two conversations, so two Markdown files are expected. Their titles
            // are "Chat c1" and "Chat c2", so whichever file comes first contains "Chat c".
            assertEquals(2, md.size());
            assertTrue(Files.readString(md.getFirst()).contains("Chat c"));
        }
    }

    @Test
    void savedSettingsComeBackInANewWindow() throws Exception {
        final var export = export("export2");
        final var vault = Files.createDirectories(tmp.resolve("vault2"));
        final var w = open(export);
        SwingUtilities.invokeAndWait(() -> w.settings.vaultPath(vault));
        final var save = button("Save Settings");
        SwingUtilities.invokeAndWait(save::doClick);
        // The first window is disposed and the second opens with a null export, so vaultPath and
        // zipPath can only come from the saved settings. The zip path is expected to be the
        // conversations.json file that was opened.
        close();

        final var again = open(null);
        assertEquals(vault, onEdt(again.settings::vaultPath));
        assertEquals(export, onEdt(again.settings::zipPath));
    }

    @Test
    void aFileThatIsNotAnExportIsAnErrorAndCannotBeSynced() throws Exception {
        final var notExport = Files.writeString(tmp.resolve("notes.txt"), "");
        final var w = open(notExport);
        // The test sleeps half a second instead of polling, then reads the selection step's state
        // once.
        Thread.sleep(500);
        assertEquals(SyncWindow.SyncStep.StepState.ERROR, onEdt(w.selectionStep::getState));
        // The button is looked up on this thread, and its enabled state is read on the event
        // thread.
        assertFalse(onEdt(button("Sync Now")::isEnabled));
    }
}
