/*
 * Writes a user's text message as a Markdown quote, with code fences left unquoted by
 * quoteNonCodeLines and a blank line on each side. Blank messages write nothing, but every message
 * counts as handled.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** The user's text, quoted, between blank lines. */
public class UserTextRenderer extends Renderer {

    UserTextRenderer() {
        super(m -> m.author().isUser() && m.content().isText());
    }

    @Override
    public RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context) {
        if (!m.text().isBlank()) {
            out.blankLine().text(MarkdownConverter.quoteNonCodeLines(m.text())).newline().blankLine();
        }
        return RenderResult.HANDLED;
    }
}
