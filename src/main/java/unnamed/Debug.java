package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;

/** Debug switches, and the ids of the messages being rendered on this thread. */
public class Debug {

    /**
     * Read once, when the class loads, from -Dchatkeeper.recordRenderers and
     * -Dchatkeeper.showRenderers.
     */
    public static boolean recordRenderers = Boolean.getBoolean("chatkeeper.recordRenderers");
    public static boolean showRenderers = Boolean.getBoolean("chatkeeper.showRenderers");

    /**
     * Per thread, so renders on different threads keep separate traces.
     */
    private static final ThreadLocal<Deque<String>> ids = ThreadLocal.withInitial(ArrayDeque::new);

    public static class TraceScope implements AutoCloseable {

        public TraceScope(String id) {
            // A null id is recorded as "null".
            ids.get().addLast(String.valueOf(id));
        }

        @Override
        public void close() {
            // Returns null on an empty stack rather than throwing; scopes are meant to be closed
            // in the order they were opened.
            ids.get().pollLast();
        }
    }

    /** The open ids, outermost first. */
    public static String trace() {
        return String.join(" > ", ids.get());
    }
}
