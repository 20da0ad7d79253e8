/*
 * Wraps one message's JSON map and exposes typed views: Author, Content, Metadata and CanvasMeta.
 * Each view is a thin wrapper that reads keys on demand through Conversation's helpers, so a
 * missing or wrongly typed key yields "", null, "all", 0 or an empty list instead of an exception.
 * The views are built anew on every call, not cached. messageType combines the author, the content
 * type and the recipient into one MessageType.
 */
package com.martiansoftware.openai.chatgpt.types;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.martiansoftware.openai.chatgpt.types.Conversation.list;
import static com.martiansoftware.openai.chatgpt.types.Conversation.map;
import static com.martiansoftware.openai.chatgpt.types.Conversation.str;

/**
 * One message of a conversation. content() and metadata() are never null.
 */
public class Message {

    private final Map<String, Object> json;
    /**
     * Not set by the constructor; both stay null until their setters are called.
     */
    private String conversationId;
    private Conversation conversation;

    Message(Map<String, Object> json) {
        this.json = json;
    }

    public String id() {
        return str(json.get("id"), null);
    }

    public Author author() {
        return new Author(map(json.get("author")));
    }

    public Content content() {
        return new Content(map(json.get("content")));
    }

    public Metadata metadata() {
        return new Metadata(map(json.get("metadata")));
    }

    public String recipient() {
        // An absent or non-string recipient counts as "all".
        return str(json.get("recipient"), "all");
    }

    public String text() {
        return content().text();
    }

    public MessageType messageType() {
        // For example, an assistant message without a name, of type code, with no recipient gives
        // MessageType("assistant", "code", "all").
        return new MessageType(author().realAuthor(), content().contentType(), recipient());
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public static class Author {
        private final String role;
        private final String name;

        Author(Map<String, Object> json) {
            // A missing role becomes "", so every is* check returns false instead of throwing. A
            // missing name stays null, which makes realAuthor leave out the ":name" part.
            role = str(json.get("role"), "");
            name = str(json.get("name"), null);
        }

        public boolean isUser() { return role.equals("user"); }
        public boolean isAssistant() { return role.equals("assistant"); }
        public boolean isSystem() { return role.equals("system"); }
        public boolean isTool() { return role.equals("tool"); }

        public String rawName() {
            return name;
        }

        /** The role, or role:name when there is a name, e.g. tool:web.search. */
        public String realAuthor() {
            return name == null ? role : role + ":" + name;
        }
    }

    public static class Content {
        private final Map<String, Object> json;

        Content(Map<String, Object> json) {
            this.json = json;
        }

        public String contentType() {
            // A missing type gives "", so every is* check below returns false.
            return str(json.get("content_type"), "");
        }

        private boolean is(String type) {
            return contentType().equals(type);
        }

        public boolean isText() { return is("text"); }
        public boolean isCode() { return is("code"); }
        public boolean isExecutionOutput() { return is("execution_output"); }
        public boolean isMultiModalText() { return is("multimodal_text"); }
        public boolean isSystemError() { return is("system_error"); }
        public boolean isTetherBrowsingDisplay() { return is("tether_browsing_display"); }
        public boolean isTetherQuote() { return is("tether_quote"); }
        public boolean isSonicWebpage() { return is("sonic_webpage"); }
        public boolean isThoughts() { return is("thoughts"); }
        public boolean isComputerOutput() { return is("computer_output"); }
        public boolean isStderr() { return is("stderr"); }

        /** The string parts joined by newlines, else the text field, else "". */
        public String text() {
            // Non-string parts, such as the objects in multimodal text, are left out. For example,
            // parts ["a", {…}, "b"] give "a\nb". The text field is used only when no part is a
            // string.
            List<?> parts = list(json.get("parts"));
            if (parts.stream().anyMatch(p -> p instanceof String)) {
                return parts.stream().filter(p -> p instanceof String).map(String.class::cast).collect(Collectors.joining("\n"));
            }
            return str(json.get("text"), "");
        }

        public String content() {
            return str(json.get("content"), "");
        }

        public String language() {
            return str(json.get("language"), "");
        }

        public Thought[] thoughts() {
            // A non-map entry becomes an empty map, so it yields a Thought with "" for both
            // summary and content.
            return list(json.get("thoughts")).stream().map(Conversation::map)
                .map(t -> new Thought(str(t.get("summary"), ""), str(t.get("content"), "")))
                .toArray(Thought[]::new);
        }

        public List<MultiModalPart> multiModalParts() {
            // Each raw part, string or map, is handed unchanged to MultiModalPart, in order.
            return list(json.get("parts")).stream().map(MultiModalPart::new).toList();
        }
    }

    public static class Metadata {
        private final Map<String, Object> json;

        Metadata(Map<String, Object> json) {
            this.json = json;
        }

        public String toolInvokingMessage() {
            // null when the key is absent or not a string.
            return str(json.get("tool_invoking_message"), null);
        }

        /** The canvas document this message belongs to, or null. */
        public CanvasMeta canvasMeta() {
            // A canvas value that is not a map also gives null.
            return json.get("canvas") instanceof Map<?, ?> c ? new CanvasMeta(map(c)) : null;
        }
    }

    public static class CanvasMeta {
        private final Map<String, Object> json;

        CanvasMeta(Map<String, Object> json) {
            this.json = json;
        }

        public String textdocId() { return str(json.get("textdoc_id"), null); }
        public String textdocType() { return str(json.get("textdoc_type"), null); }
        public String title() { return str(json.get("title"), null); }
        public long version() { return number("version"); }
        public long fromVersion() { return number("from_version"); }

        private long number(String key) {
            // A missing or non-number value gives 0. Numbers arrive as Double, and longValue drops
            // any fraction, so 2.7 gives 2.
            return json.get(key) instanceof Number n ? n.longValue() : 0;
        }
    }
}
