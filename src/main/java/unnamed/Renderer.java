/*
 * Base for the renderers a chain tries in turn: matches applies a predicate from the constructor,
 * and render returns HANDLED to stop the chain or NOT_HANDLED to let the next renderer try.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

import java.util.function.Predicate;

public abstract class Renderer {

    /**
     * May be null when a subclass overrides matches, as CanvasRenderer does.
     */
    private final Predicate<Message> predicate;

    public enum RenderResult {
        HANDLED,
        NOT_HANDLED
    };

    Renderer(Predicate<Message> predicate) {
        this.predicate = predicate;
    }

    /**
     * No-op by default; renderers that keep state between messages override it.
     */
    public void reset() {}

    public boolean matches(Message m) {
        return predicate.test(m);
    }

    public abstract RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context);

}
