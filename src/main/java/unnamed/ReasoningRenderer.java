/*
 * Renders assistant reasoning: a "thoughts" message becomes a collapsible list of summaries with
 * their bodies, and a "reasoning_recap" becomes a single italic line in parentheses.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.Thought;

public class ReasoningRenderer extends Renderer {

    ReasoningRenderer() {
        // The predicate calls equals on the content type directly, so it expects content and
        // content type to be present on assistant messages.
        super(m ->
            m.author().isAssistant() &&
            (
                m.content().contentType().equals("thoughts") ||
                m.content().contentType().equals("reasoning_recap")
            )
        );
    }

    private RenderResult renderThoughts(ChatWriter out, Message m, Conversation c, RenderContext context) {
        Thought[] thoughts = m.content().thoughts();
        // An empty thoughts array prints nothing but still counts as handled.
        if (thoughts.length > 0) {
            out.newline();
            out.text("%s ", Icons.REASONING).italic("Reasoning...").newline();
            ContentBuilder cb = new ContentBuilder();
            for (int i = 0; i < thoughts.length; ++i) {
                Thought t = thoughts[i];
                // A blank line separates entries, but none comes before the first.
                if (i > 0) cb.blankLine();
                cb.bold(t.summary()).newline().text(t.content());
            }
            // The entries are built in a separate ContentBuilder so all of them end up inside a
            // single collapsible section.
            out.collapsible(o -> o.text(cb.build()));
        }
        return RenderResult.HANDLED;
    }

    private RenderResult renderRecap(ChatWriter out, Message m, Conversation c, RenderContext context) {
        out.italic("(%s)".formatted(m.content().content()));
        return RenderResult.HANDLED;
    }

    @Override
    public RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context) {
        return switch (m.content().contentType()) {
            case "thoughts" -> renderThoughts(out, m, c, context);
            case "reasoning_recap" -> renderRecap(out, m, c, context);
            // Any other content type is declined so the chain can try later renderers.
            default -> RenderResult.NOT_HANDLED;
        };
    }
}
