package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.MessageType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Catch-all renderer that records, for each message type, the first message not excluded by any
 * registered predicate, and reports every message as handled.
 */
public class FirstOfTypeRenderer extends Renderer {

    private Predicate<Message> excluded = m -> false;
    /**
     * Static, so the record spans every conversation and every instance; reset is not overridden
     * and never clears it.
     */
    private static final Map<MessageType, Message> firstByType = new HashMap<>();

    FirstOfTypeRenderer() {
        super(m -> true);
    }

    public FirstOfTypeRenderer excludeWhen(Predicate<Message> p) {
        // Predicates are OR'ed: a message is skipped if any registered predicate accepts it.
        excluded = excluded.or(p);
        return this;
    }

    private void remember(ChatWriter out, Message m, Conversation c) {
        if (!firstByType.containsKey(m.messageType())) {
            // The owning conversation is attached to the message before it is stored, so the
            // stored message can be traced back to its conversation.
            m.setConversationId(c.conversationId());
            m.setConversation(c);
            firstByType.put(m.messageType(), m);
        }
    }

    public static Map<MessageType, Message> getFirstByType() {
        // A read-only view of the live map, so later additions still show through it.
        return Collections.unmodifiableMap(firstByType);
    }

    @Override
    public RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context) {
        if (!excluded.test(m)) {
            remember(out, m, c);
        }
        // Returning HANDLED for every message is what stops the chain at this renderer.
        return RenderResult.HANDLED; // always lie
    }
}
