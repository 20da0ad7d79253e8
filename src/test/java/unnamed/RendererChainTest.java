/*
 * Renders hand-built conversations through RendererChain and compares the Markdown it produces.
 * Messages are built as plain maps and chained into one linear mapping. Moshi writes them to
 * conversations.json, Conversation.load reads them back, and each message is passed in order to a
 * RendererChain that writes into a ChatWriter. Tests therefore go through the same parsing as real
 * exports. The overload that takes a chain lets a test keep one chain across several
 * conversations, to check what carries over from one to the next.
 */
package unnamed;

import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.squareup.moshi.Moshi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RendererChainTest {

    @TempDir
    Path dir;

    /** A message; author is "role" or "role:name". */
    static Map<String, Object> msg(String id, String author, String recipient, Map<String, Object> content, Map<String, Object> meta) {
        // The split is at the first colon only, so "tool:canmore.create_textdoc" gives role tool
        // and name canmore.create_textdoc.
        String[] a = author.split(":", 2);
        // This is copied into a HashMap because Map.of is immutable and a name may need to be
        // added.
        Map<String, Object> au = new HashMap<>(Map.of("role", a[0]));
        if (a.length > 1) au.put("name", a[1]);
        return Map.of("id", id, "author", au, "recipient", recipient, "content", content, "metadata", meta);
    }

    static Map<String, Object> text(String type, String text) {
        return Map.of("content_type", type, "parts", List.of(text));
    }

    static Map<String, Object> canvas(long version, long from) {
        // Builds the metadata of a tool reply about canvas document d1. version and from_version
        // number its successive edits, so canvas(2, 1) follows canvas(1, 0).
        return Map.of("canvas", Map.of("textdoc_id", "d1", "textdoc_type", "code/python", "title", "Doc", "version", version, "from_version", from));
    }

    /** Writes one conversation of these messages as an export and renders it the way the sync job does. */
    @SafeVarargs
    final String render(Map<String, Object>... messages) throws Exception {
        return render(new RendererChain(), messages);
    }

    /** Renders with a chain that the sync job keeps from one conversation to the next. */
    @SafeVarargs
    final String render(RendererChain chain, Map<String, Object>... messages) throws Exception {
        Map<String, Object> mapping = new LinkedHashMap<>();
        String parent = null;
        for (Map<String, Object> m : messages) {
            // Each node names the previous message as its parent, so the messages form one chain
            // in argument order. The first node has no parent key at all.
            Map<String, Object> node = new HashMap<>(Map.of("id", m.get("id"), "message", m));
            if (parent != null) node.put("parent", parent);
            // The assignment inside put keys the node by this id, and that id then becomes the
            // next node's parent. After the loop, it is the current_node.
            mapping.put(parent = (String) m.get("id"), node);
        }
        Map<String, Object> conv = Map.of("title", "T", "conversation_id", "c1", "create_time", 1.7e9, "update_time", 1.7e9, "current_node", parent, "mapping", mapping);
        Path file = dir.resolve("conversations.json");
        Files.writeString(file, new Moshi.Builder().build().adapter(Object.class).toJson(List.of(conv)));
        Conversation c = Conversation.load(file).get(0);
        ChatWriter out = new ChatWriter();
        // The chain is reset before each conversation, so reused state is cleared the same way as
        // between conversations in a sync.
        chain.reset();
        for (Message m : c.messages()) chain.renderMessage(out, m, c, null);
        return out.build();
    }

    static int count(String s, String part) {
        // A limit of -1 keeps trailing empty strings, so the piece count minus one is the number
        // of matches; for example, count("a-b-", "-") splits into "a", "b", "" and returns 2.
        // Pattern.quote makes characters such as [ and ! match literally.
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void canvasVersionsAndNotices() throws Exception {
        // a1 and t1 create version 1 with two lines. a2 and t2 replace the text matching
        // print\(2\). a3 carries truncated JSON, and t3 and t4 are further create replies. Between
        // them, exactly one [!bug] note, one [!warning] note and t4's id are expected.
        String out = render(
            msg("a1", "assistant", "canmore.create_textdoc", text("text", "{\"type\":\"code/python\",\"content\":\"print(1)\nprint(2)\"}"), Map.of()),
            msg("t1", "tool:canmore.create_textdoc", "all", text("text", "Created"), canvas(1, 0)),
            msg("a2", "assistant", "canmore.update_textdoc", text("text", "{\"updates\":[{\"pattern\":\"print\\\\(2\\\\)\",\"replacement\":\"print($3)\"}]}"), Map.of()),
            msg("t2", "tool:canmore.update_textdoc", "all", text("text", "Updated"), canvas(2, 1)),
            msg("a3", "assistant", "canmore.create_textdoc", text("text", "{\"content\": \"trunc"), Map.of()),
            msg("t3", "tool:canmore.create_textdoc", "all", text("text", "Created"), canvas(3, 2)),
            msg("t4", "tool:canmore.create_textdoc", "all", text("text", "Created"), canvas(4, 3)));
        assertTrue(out.contains("```python\nprint(1)\nprint(2)\n```\n"), out);
        // "$3" shows up unchanged in version 2, so the replacement text is inserted literally, not
        // read as a group reference.
        assertTrue(out.contains("(v2)\n```python\nprint(1)\nprint($3)\n```\n"), out);
        assertEquals(1, count(out, "> [!bug]"), out);
        assertEquals(1, count(out, "> [!warning]"), out);
        assertTrue(out.contains("t4"), out);
    }

    @Test
    void canvasRequestLeftPendingDoesNotCarryIntoTheNextConversation() throws Exception {
        RendererChain chain = new RendererChain();
        // a1 leaves a create request with no tool reply at the end of the first conversation.
        render(chain, msg("a1", "assistant", "canmore.create_textdoc", text("text", "{\"content\":\"x\"}"), Map.of()));
        String out = render(chain,
            msg("b1", "assistant", "canmore.create_textdoc", text("text", "{\"type\":\"code/python\",\"content\":\"y\"}"), Map.of()),
            msg("b2", "tool:canmore.create_textdoc", "all", text("text", "Created"), canvas(1, 0)));
        // The second conversation renders only its own canvas, with content y, so the request left
        // pending earlier did not reach it.
        assertEquals("**Canvas:**  Doc (v1)\n```python\ny\n```\n", out);

        render(chain, msg("c1", "assistant", "canmore.update_textdoc", text("text", "{\"updates\":[]}"), Map.of()));
        out = render(chain, msg("d1", "tool:canmore.update_textdoc", "all", text("text", "Updated"), canvas(2, 1)));
        // The update request and its reply fall in different conversations, so the reply renders a
        // details line naming finishCanvasUpdate instead of an updated document.
        assertTrue(out.contains("Details:  finishCanvasUpdate"), out);
    }

    @Test
    void uploadNamesEachImageAndLinksOnce() throws Exception {
        Map<String, Object> sized = Map.of("content_type", "image_asset_pointer", "asset_pointer", "file-service://f1", "width", 1024, "height", 768);
        Map<String, Object> plain = Map.of("content_type", "image_asset_pointer", "asset_pointer", "file-service://f2");
        String out = render(msg("u1", "user", "all", Map.of("content_type", "multimodal_text", "parts", List.of(sized, plain, "look")), Map.of()));
        // The sized image is described as 1024x768, and the unsized one is described without a
        // size. The link to conversation c1 appears once for both images, and the text part "look"
        // is quoted last.
        assertTrue(out.contains("> *You uploaded a 1024x768 image.*\n"), out);
        assertTrue(out.contains("> *You uploaded a image.*\n"), out);
        assertEquals(1, count(out, "https://chatgpt.com/c/c1"), out);
        assertTrue(out.endsWith("> look\n"), out);
    }

    @Test
    void codeOutputsAndHiddenToolOutput() throws Exception {
        String out = render(
            msg("a1", "assistant", "python", Map.of("content_type", "code", "language", "unknown", "text", "1+1"), Map.of()),
            msg("t1", "tool:python", "all", Map.of("content_type", "execution_output", "text", "2"), Map.of()),
            msg("t2", "tool:python", "all", text("text", "{\"a\": \"x\ny\"}"), Map.of()),
            msg("t3", "tool:bio", "assistant", text("text", "Model set context updated."), Map.of()),
            msg("t4", "tool:python", "all", text("text", " "), Map.of()),
            msg("t5", "tool:python", "all", text("text", "result 42"), Map.of()));
        // The language "unknown" gives a fence with no language tag, and execution_output is shown
        // under *Output:*. Nothing appears from t2 (JSON holding a raw newline), t3 (addressed to
        // the assistant) or t4 (blank), while t5's text is fenced.
        assertEquals("```\n1+1\n```\n\n*Output:*\n```\n2\n```\n```\nresult 42\n```\n", out);
    }

    @Test
    void textNotesAndReasoning() throws Exception {
        String out = render(
            msg("u0", "user", "all", text("user_editable_context", "be brief"), Map.of()),
            msg("u1", "user", "all", text("text", "Hi 100%\n```\nx\n```"), Map.of()),
            msg("a1", "assistant", "web", text("text", "{}"), Map.of("tool_invoking_message", "Searching")),
            msg("a2", "assistant", "all", Map.of("content_type", "thoughts", "thoughts", List.of(Map.of("summary", "S", "content", "C"))), Map.of()),
            msg("a3", "assistant", "all", text("text", "Answer"), Map.of()));
        // The custom-instructions message shows only a note, not its text. User text is quoted
        // with "> " but its fenced block is not, and the percent sign passes through unchanged.
        // The web call shows its invoking message with "...", and the thought becomes a collapsed
        // note with a bold summary.
        assertEquals(Icons.INSTRUCTIONS + " *Including custom instructions...*\n\n> Hi 100%\n```\nx\n```\n\n"
            + "> " + Icons.TOOL + " Searching...\n\n\n" + Icons.REASONING + " *Reasoning...*\n"
            + "> [!note]-\n> **S**\n> C\n\nAnswer\n\n", out);
    }

    @Test
    void jsonFixer() {
        // The raw newline and tab inside the string are escaped as \n and \t, while the newline
        // after the closing brace is kept.
        JsonFixer jf = new JsonFixer("{\"a\": \"x\n\ty\"}\n");
        assertEquals("{\"a\": \"x\\n\\ty\"}\n", jf.getJson());
        assertTrue(jf.isJson());
        // A second value after the first, an unterminated string, a bare string and null all fail
        // isJson.
        assertFalse(new JsonFixer("{\"a\": 1} {}").isJson());
        assertFalse(new JsonFixer("{\"a\": \"tr").isJson());
        assertFalse(new JsonFixer("\"text\"").isJson());
        assertFalse(new JsonFixer(null).isJson());
    }
}
