/*
 * Renders user messages made of several parts, writing each part in its original order. Text parts
 * go through MarkdownConverter.quoteNonCodeLines, and images get an italic note. Audio
 * transcriptions are printed with a voice label, while audio asset pointers and unknown part types
 * produce no chat output.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.martiansoftware.openai.chatgpt.types.MultiModalPart;

public class MultimodalRenderer extends TypedRenderer {

    public MultimodalRenderer() {
        super(m ->
            m.author().isUser() &&
            m.content().isMultiModalText()
        );
    }

    @Override
    public RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context) {
        boolean conversationContextRendered = false;
        for (MultiModalPart part : m.content().multiModalParts()) {
            if (part.isText()) {
                out.text(MarkdownConverter.quoteNonCodeLines(part.text())).newline();
            } else if (part.isImage()) {
                out.text("> ").italic("You uploaded a %s.", describePart(part)).newline();
                // Conversation context is written once per message, after the first image only,
                // however many images follow.
                if (!conversationContextRendered) {
                    renderConversationContext(out, c);
                    conversationContextRendered = true;
                }
            } else if (part.isAudioTranscription()) {
                Object text = part.get("text");
                // Printed only when the "text" entry is a String; any other value, or none, prints
                // nothing.
                if (text instanceof String transcript) {
                    out
                        .text("%s ", Icons.VOICE)
                        .italic("(via voice input)")
                        .blankLine()
                        .text(transcript)
                        .newline();
                }
            } else if (part.isAudioAssetPointer() || part.isRealTimeUserAudioVideoAssetPointer()) {
                // audio pointers are skipped without output
            } else {
                // Unknown part types go to standard error only; the message is still reported as
                // handled.
                System.err.format("%nIgnoring unknown multipart content type [%s]%n", part.get("content_type"));
            }
        }

        return RenderResult.HANDLED;
    }

}
