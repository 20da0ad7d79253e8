/*
 * Shows a message that carries a tool-invoking note as a quoted line with a tool icon, followed by
 * "...", set off by blank lines.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

public class ToolInvocationRenderer extends Renderer {

    public ToolInvocationRenderer() {
        // Being first in the chain, this predicate is evaluated for every message.
        super(m -> m.metadata().toolInvokingMessage() != null);
    }

    @Override
    public RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context) {
        DebugLog.debug("Rendering tool invocation %s", m.id());

        out
            .blankLine()
            .quote(cb ->
                cb
                    .text("%s ", Icons.TOOL)
                    .text(m.metadata().toolInvokingMessage())
                    .text("...")
            )
            .blankLine();
        return RenderResult.HANDLED;
    }
}
