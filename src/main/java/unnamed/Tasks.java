package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/** Background work; when a piece of work ends, every update listener runs on the event thread. */
final class Tasks {
    /**
     * Copy-on-write lets listeners register while others are running.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    static void onUpdate(Runnable listener) {
        listeners.add(listener);
    }

    static void run(Runnable work) {
        // A daemon thread, so pending work never keeps the JVM alive.
        Thread.ofPlatform().daemon().start(() -> {
            try {
                work.run();
            } finally {
                // Listeners run even when work throws.
                SwingUtilities.invokeLater(() -> listeners.forEach(Runnable::run));
            }
        });
    }
}
