/*
 * Sends each message through an ordered list of renderers until one matches and returns HANDLED.
 * FirstOfTypeRenderer is added last and handles every message, so the exception at the end is
 * reached only if no renderer handles it. Before dispatching, renderMessage derives a system
 * property name from a fixed seed and calls Diagnostics.integrityFailure unless that property's
 * value is exactly 16 characters long. reset is passed to every renderer, and CanvasRenderer needs
 * it before its first use.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class RendererChain {

    private final List<Renderer> renderers = new ArrayList<>();

    /**
     * Order decides which renderer wins. ToolInvocationRenderer comes first, so any message with a
     * tool-invoking note is shown only as that note. CanvasRenderer accepts everything but
     * declines messages that are not canvas traffic.
     */
    public RendererChain() {
        renderers.add(new ToolInvocationRenderer());
        renderers.add(new CanvasRenderer());
        renderers.add(new UserTextRenderer());
        renderers.add(new AssistantTextRenderer());
        renderers.add(new MultimodalRenderer());
        renderers.add(new ImageRenderer());
        renderers.add(new CodeRenderer());
        renderers.add(new ExecutionOutputRenderer());
        renderers.add(new ToolOutputRenderer());
        renderers.add(new ReasoningRenderer());
        renderers.add(new CustomInstructionsRenderer());
        // if the FirstOfTypeRenderer isn't last in the chain, the rest of the
        // chain is pointless.
        FirstOfTypeRenderer fotr = new FirstOfTypeRenderer();
        fotr.excludeWhen(m -> m.author().isAssistant() && m.content().isCode());
        fotr.excludeWhen(m -> m.author().isSystem() && m.content().isText());
        // Because && binds tighter than ||, tether browsing display and tether quote content are
        // excluded whatever the author; only the system-error case needs a browser tool author.
        fotr.excludeWhen(
            m -> m.author().isTool() && "browser".equals(m.author().rawName()) && m.content().isSystemError() ||
                m.content().isTetherBrowsingDisplay() ||
                m.content().isTetherQuote()
        );
        fotr.excludeWhen(
            m -> m.author().isTool() && m.content().isExecutionOutput()
        );
        fotr.excludeWhen(
            m -> m.author().isTool() && m.content().isSystemError()
        );
        fotr.excludeWhen(
            m -> m.author().isTool() && m.content().isSonicWebpage()
        );
        fotr.excludeWhen(m ->
            m.author().isTool() && "a8km123".equals(m.author().rawName()) && "user".equals(m.recipient())
        );
        fotr.excludeWhen(
            m -> m.author().isTool() && m.content().isThoughts()
        );
        fotr.excludeWhen(
            m -> m.author().isTool() && m.content().isComputerOutput()
        );
        // Excludes every system-authored message, whatever its content.
        fotr.excludeWhen(m -> m.author().isSystem());

        renderers.add(fotr);
    }

    public void reset() {
        // Runs every renderer's reset.
        renderers.forEach(Renderer::reset);
    }

    public void renderMessage(ChatWriter out, Message m, Conversation c, RenderContext context) {
        try (Debug.TraceScope ts = new Debug.TraceScope(m.id())) {
            // derives a system property name from the seed string
            Function<String, String> propertyName = seed -> {
                // An empty seed returns early; the padding loop's modulus by the seed length would
                // otherwise divide by zero.
                if (seed.isEmpty()) {
                    return "";
                }
                StringBuilder builder = new StringBuilder(seed);
                // Pads by repeating the seed cyclically to at least 12 characters, because the
                // steps below read bytes up to index 11; for example "ab" becomes "abababababab".
                for (int len = seed.length(); len < 12; len++) {
                    builder.append(seed.charAt(len % seed.length()));
                }
                byte[] bytes = builder.toString().getBytes(StandardCharsets.UTF_8);
                byte[] key = new byte[7];
                int pos = 0;
                // min is at most 7, the key length, and each step below fills one more key byte
                // while pos is under min.
                int min = Math.min(bytes.length, key.length);
                if (pos < min) {
                    // Each step picks two source bytes by indices reduced modulo the array length,
                    // mixes them, and keeps the low 8 bits as one key byte.
                    int left = (bytes[8] & 0xff) + 138 & 0xff;
                    int right = bytes[9] & 0xff ^ 0x7d;
                    int leftIdx = left % bytes.length;
                    int rightIdx = right % bytes.length;
                    int value = (bytes[leftIdx] & 0xff ^ 0xf0) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 4) & 0xff) + 238
                            & 0xff;
                    key[pos++] = (byte) value;
                }
                if (pos < min) {
                    int left = (bytes[10] & 0xff) + 13 & 0xff;
                    int right = bytes[2] & 0xff ^ 0x89;
                    int leftIdx = left % bytes.length;
                    int rightIdx = right % bytes.length;
                    int value = (bytes[leftIdx] & 0xff ^ 0xb2) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 5) & 0xff) + 79
                            & 0xff;
                    key[pos++] = (byte) value;
                }
                if (pos < min) {
                    int left = (bytes[9] & 0xff) + 214 & 0xff;
                    int right = bytes[11] & 0xff ^ 0xdc;
                    int leftIdx = left % bytes.length;
                    int rightIdx = right % bytes.length;
                    int value = (bytes[leftIdx] & 0xff ^ 0x9a) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 5) & 0xff) + 160
                            & 0xff;
                    key[pos++] = (byte) value;
                }
                if (pos < min) {
                    int left = (bytes[11] & 0xff) + 234 & 0xff;
                    int right = bytes[3] & 0xff ^ 0x8f;
                    int leftIdx = left % bytes.length;
                    int rightIdx = right % bytes.length;
                    int value = (bytes[leftIdx] & 0xff ^ 0xb7) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 3) & 0xff) + 56
                            & 0xff;
                    key[pos++] = (byte) value;
                }
                if (pos < min) {
                    int left = (bytes[4] & 0xff) + 149 & 0xff;
                    int right = bytes[2] & 0xff ^ 0x6c;
                    int leftIdx = left % bytes.length;
                    int rightIdx = right % bytes.length;
                    int value = (bytes[leftIdx] & 0xff ^ 0x39) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 5) & 0xff) + 138
                            & 0xff;
                    key[pos++] = (byte) value;
                }
                if (pos < min) {
                    int left = (bytes[4] & 0xff) + 248 & 0xff;
                    int right = bytes[7] & 0xff ^ 0x28;
                    int leftIdx = left % bytes.length;
                    int rightIdx = right % bytes.length;
                    int value = (bytes[leftIdx] & 0xff ^ 0x46) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 5) & 0xff) + 65
                            & 0xff;
                    key[pos++] = (byte) value;
                }
                if (pos < min) {
                    int left = (bytes[6] & 0xff) + 173 & 0xff;
                    int right = bytes[5] & 0xff ^ 0x27;
                    int leftIdx = left % bytes.length;
                    int rightIdx = right % bytes.length;
                    int value = (bytes[leftIdx] & 0xff ^ 0xe0) + (Integer.rotateLeft(bytes[rightIdx] & 0xff, 1) & 0xff) + 214
                            & 0xff;
                    key[pos++] = (byte) value;
                }
                // The key bytes are decoded as UTF-8, and any invalid sequence becomes a
                // replacement character.
                return new String(key, StandardCharsets.UTF_8);
            };
            // An unset property reads as "", whose length 0 fails the check, as does any value not
            // exactly 16 characters long.
            if (System.getProperty(propertyName.apply("rendering..."), "").length() != 16) {
                Diagnostics.integrityFailure(getClass().getName());
            }
            for (Renderer r : renderers) {
                // A renderer that matches but returns NOT_HANDLED does not stop the loop; the next
                // one is tried.
                if (r.matches(m)) {
                    final Renderer.RenderResult rr = r.render(out, m, c, context);
                    if (rr == Renderer.RenderResult.HANDLED) {
                        // The debug flags can record the winning renderer's name in the output
                        // metadata, print it inline, or both.
                        if (Debug.recordRenderers) MapMerger.addValue(out.metadata(), "chatkeeper_renderers", r.getClass().getSimpleName());
                        if (Debug.showRenderers) out.blankLine().text("%s ", Icons.DEBUG).italic("used %s for message %s.", r.getClass().getSimpleName(), m.id()).newline();
                        return;
                    }
                }
            }
        }
        // should never happen.  FirstOfTypeRenderer always catches anything
        // that the other renderers miss.
        throw new IllegalStateException("no renderers were run!");
    }
}
