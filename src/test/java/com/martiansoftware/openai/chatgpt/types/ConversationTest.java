/*
 * Writes small conversations.json exports from single-quoted JSON templates and checks what
 * Conversation.load returns. It covers three things: a bare file, a zip with the file in a
 * subfolder, and a folder all give the same conversations; messages follow only the branch that
 * ends at current_node; and missing fields get defaults. node, msg and conversation nest into one
 * export string, load writes it and parses it, and summary turns each conversation into a string
 * that can be compared.
 */
package com.martiansoftware.openai.chatgpt.types;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ConversationTest {

    @TempDir
    Path dir;

    private static String node(String id, String parent, String message) {
        // A null parent becomes the JSON literal null. The message is inserted as raw JSON, so
        // callers pass msg(...) or the text "null".
        return "'%s':{'id':'%s','parent':%s,'message':%s}".formatted(id, id, parent == null ? "null" : "'" + parent + "'", message);
    }

    private static String msg(String role, String text) {
        return "{'id':'m-%s','author':{'role':'%s'},'content':{'content_type':'text','parts':['%s']}}".formatted(text, role, text);
    }

    private static String conversation(String id, String title, String current, String... nodes) {
        return "{'id':'%s','title':'%s','create_time':1700000000.5,'current_node':'%s','mapping':{%s}}"
            .formatted(id, title, current, String.join(",", nodes));
    }

    private List<Conversation> load(String... conversations) throws Exception {
        Path file = dir.resolve("conversations.json");
        // Templates use single quotes, which are swapped for double quotes before writing, so text
        // passed to the helpers cannot hold an apostrophe.
        Files.writeString(file, ("[" + String.join(",", conversations) + "]").replace('\'', '"'));
        return Conversation.load(file);
    }

    private static List<String> summary(List<Conversation> cs) {
        return cs.stream().map(c -> c.conversationId() + "|" + c.title() + "|" + c.createTime() + "|"
            + c.messages().stream().map(Message::text).toList()).toList();
    }

    @Test
    void zipFileAndFolderLoadTheSameConversations() throws Exception {
        List<Conversation> fromFile = load(
            conversation("c1", "First", "b", node("r", null, "null"), node("a", "r", msg("user", "hello")), node("b", "a", msg("assistant", "hi there"))),
            conversation("c2", " ", "x", node("x", null, msg("user", "alone"))));
        Path zip = dir.resolve("export.zip");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            // An html entry comes before the JSON inside a subfolder, so loading the zip has to
            // get past an entry that is not the conversations file.
            z.putNextEntry(new ZipEntry("export-2025/chat.html"));
            z.putNextEntry(new ZipEntry("export-2025/conversations.json"));
            Files.copy(dir.resolve("conversations.json"), z);
        }
        List<String> expected = List.of(
            "c1|First|2023-11-14T22:13:20.500Z|[hello, hi there]",
            "c2|Untitled|2023-11-14T22:13:20.500Z|[alone]");
        assertEquals(expected, summary(fromFile));
        assertEquals(expected, summary(Conversation.load(zip)));
        // dir holds the conversations.json written by load, so loading the folder reads that same
        // file.
        assertEquals(expected, summary(Conversation.load(dir)));
    }

    @Test
    void messagesFollowTheCurrentBranchOnly() throws Exception {
        // The nodes are out of order and include a sibling branch b1. Walking parents from d gives
        // d, b2, a, r, and r has no message, so only question, new answer and thanks are expected.
        Conversation c = load(conversation("c", "Branches", "d",
            node("d", "b2", msg("user", "thanks")),
            node("b1", "a", msg("assistant", "old answer")),
            node("r", null, "null"),
            node("b2", "a", msg("assistant", "new answer")),
            node("a", "r", msg("user", "question")))).get(0);
        assertEquals(List.of("question", "new answer", "thanks"), c.messages().stream().map(Message::text).toList());
    }

    @Test
    void messageWithoutContentOrMetadata() throws Exception {
        Message m = load(conversation("c", "Bare", "a", node("a", null, "{'id':'m','author':{'role':'user'}}"))).get(0).messages().get(0);
        assertEquals("", m.content().text());
        assertNull(m.metadata().canvasMeta());
        // These are the defaults expected when content and metadata are both absent: empty text,
        // null canvas metadata and recipient "all".
        assertEquals("all", m.recipient());
    }
}
