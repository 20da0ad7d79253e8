/*
 * Prints a one-line notice in place of a user message whose content type is user_editable_context.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

public class CustomInstructionsRenderer extends Renderer {

    public CustomInstructionsRenderer() {
        super(m ->
            m.author().isUser() &&
                m.content() != null &&
                "user_editable_context".equals(m.content().contentType())
        );
    }

    @Override
    public RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context) {
        out.text("%s ", Icons.INSTRUCTIONS).italic("Including custom instructions...").newline();
        return RenderResult.HANDLED;
    }
}
