/*
 * Writes an assistant's plain-text message addressed to all as its own paragraph, with blank lines
 * around it.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** The assistant's answers, as they are. */
public class AssistantTextRenderer extends Renderer {

    AssistantTextRenderer() {
        super(m -> m.author().isAssistant() && m.content().isText() && "all".equals(m.recipient()));
    }

    @Override
    public RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context) {
        // Blank text writes nothing, yet the message still counts as HANDLED.
        if (!m.text().isBlank()) out.blankLine().text(m.text()).blankLine();
        return RenderResult.HANDLED;
    }
}
