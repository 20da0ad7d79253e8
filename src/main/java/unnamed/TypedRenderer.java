package unnamed;

import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.MultiModalPart;

import java.util.function.Predicate;

/** A renderer of multimodal parts. */
public abstract class TypedRenderer extends Renderer {

    TypedRenderer(Predicate<Message> predicate) {
        super(predicate);
    }

    /** "1024x768 image" when the part gives its size, else "image". */
    protected String describePart(MultiModalPart part) {
        // Both must be Numbers, else just "image"; longValue drops fractions, so 1024.0 prints as
        // 1024.
        return part.get("width") instanceof Number w && part.get("height") instanceof Number h
            ? "%dx%d image".formatted(w.longValue(), h.longValue())
            : "image";
    }

    /** A quoted link to the conversation, where the uploaded file still is. */
    protected void renderConversationContext(ChatWriter out, Conversation c) {
        out.quote(q -> q.text("The uploaded file is still in ")
            .link("the conversation on ChatGPT", "https://chatgpt.com/c/" + c.conversationId())
            .text("."));
    }
}
