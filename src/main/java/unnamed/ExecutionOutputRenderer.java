/*
 * Writes a tool's execution output under an italic Output: label as an untagged fenced block, set
 * off by a blank line.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

/** What the assistant's code printed. */
public class ExecutionOutputRenderer extends Renderer {

    ExecutionOutputRenderer() {
        super(m -> m.author().isTool() && m.content().isExecutionOutput());
    }

    @Override
    public RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context) {
        // Blank output writes nothing but is still HANDLED.
        if (!m.text().isBlank()) out.blankLine().italic("Output:").codeBlock("", m.text());
        return RenderResult.HANDLED;
    }
}
