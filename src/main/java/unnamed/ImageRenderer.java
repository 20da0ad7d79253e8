/*
 * Renders a non-user multimodal message as Markdown lines. Each non-blank text part goes on its
 * own line. Each image part becomes an embed when the render context yields a file name for its
 * asset pointer, and an italic description otherwise. The message counts as handled whatever its
 * parts hold.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.MultiModalPart;

/** Images and text from anyone but the user: copied images are embedded, others described. */
public class ImageRenderer extends TypedRenderer {

    ImageRenderer() {
        super(m -> !m.author().isUser() && m.content().isMultiModalText());
    }

    @Override
    public RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context) {
        out.blankLine();
        for (MultiModalPart part : m.content().multiModalParts()) {
            if (part.isText() && !part.text().isBlank()) {
                out.text(part.text()).newline();
            } else if (part.isImage()) {
                // Parts that are neither text nor image, and blank text parts, write nothing.
                context.image((String) part.get("asset_pointer")).ifPresentOrElse(
                    name -> out.text("![[%s]]", name),
                    () -> out.italic("(%s)", describePart(part)));
                out.newline();
            }
        }
        return RenderResult.HANDLED;
    }
}
