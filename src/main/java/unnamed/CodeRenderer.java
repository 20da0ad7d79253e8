/*
 * Writes an assistant's code message as a fenced Markdown block tagged with the content's
 * language.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** The assistant's code, fenced in its language. */
public class CodeRenderer extends Renderer {

    CodeRenderer() {
        super(m -> m.author().isAssistant() && m.content().isCode());
    }

    @Override
    public RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context) {
        String lang = m.content().language();
        // A language of "unknown" becomes an untagged fence; blank code writes nothing but is
        // still HANDLED.
        if (!m.text().isBlank()) out.codeBlock("unknown".equals(lang) ? "" : lang, m.text());
        return RenderResult.HANDLED;
    }
}
