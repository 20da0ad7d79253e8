/*
 * Handles tool output addressed to the assistant or to all. Most known kinds are silenced: they
 * are reported as handled with no output, so later renderers never see them. One tool author's
 * text is printed as quoted reasoning, and anything else is written as a plain fenced block.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;

public class ToolOutputRenderer extends Renderer {

    ToolOutputRenderer() {
        super(m ->
            m.author().isTool() &&
            (
                m.content().isText() ||
                m.content().isStderr() ||
                m.content().isMultiModalText() ||
                m.content().isCode()
            ) &&
            (
                "assistant".equalsIgnoreCase(m.recipient()) ||
                "all".equalsIgnoreCase(m.recipient())
            )
        );
    }

    @Override
    public RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context) {
        // Stderr and multi-part content are accepted by the predicate only so they can be silenced
        // here.
        if (m.content().isStderr() || m.content().isMultiModalText()) {
            DebugLog.debug("not rendering");
            return RenderResult.HANDLED;
        } else if (m.text().isBlank() || new JsonFixer(m.text()).isJson()) {
            DebugLog.debug("not rendering");
            return RenderResult.HANDLED;
        } else if ("bio".equals(m.author().rawName()) && "Model set context updated.".equals(m.text())) {
            DebugLog.debug("not rendering");
            return RenderResult.HANDLED;
        } else if ("dalle.text2im".equals(m.author().rawName())) {
            DebugLog.debug("not rendering");
            return RenderResult.HANDLED;
        } else if ("t2uay3k.sj1i4kz".equals(m.author().rawName())) {
            DebugLog.debug("not rendering");
            return RenderResult.HANDLED;
        } else if ("tool:web.search".equals(m.author().realAuthor()) && m.text().startsWith("Context for search results:")) {
            DebugLog.debug("not rendering");
            return RenderResult.HANDLED;
        } else if (m.author().isTool() && "api_tool.list_resources".equals(m.author().rawName())) {
            DebugLog.debug("not rendering");
            return RenderResult.HANDLED;
        } else if ("a8km123".equals(m.author().rawName())) {
            out.text("%s ", Icons.REASONING).italic("Reasoning...").newline();
            out.text(MarkdownConverter.quoteNonCodeLines(m.content().text())).newline();
            DebugLog.debug("Rendering reasoning");
            return RenderResult.HANDLED;
        }


        DebugLog.debug("Rendering markdown by default");
        // The fallback fence has no language tag and writes the content text unchanged.
        out
            .text("```")
            .newline()
            .text(m.content().text())
            .newline()
            .text("```")
            .newline();
        return RenderResult.HANDLED;
    }
}
