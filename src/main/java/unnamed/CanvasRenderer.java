/*
 * Rebuilds canvas documents from a conversation's messages and prints each new version as a code
 * block. An assistant message addressed to the create or update tool is parsed as JSON and held in
 * a buffer. The tool message that follows, carrying canvas metadata, completes the request and
 * stores a version under its document id and version number. The state field requires each
 * buffered request to be finished before another starts, and any message out of that order goes
 * through renderNotice, which returns the state to IDLE. reset must run before the first render,
 * because documents starts out null.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.RenderContext;
import com.martiansoftware.openai.chatgpt.types.CanvasJson;
import com.martiansoftware.openai.chatgpt.types.Conversation;
import com.martiansoftware.openai.chatgpt.types.Message;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CanvasRenderer extends Renderer {

    private static final Moshi moshi = new Moshi.Builder().build();
    /**
     * Lenient, so the parser accepts JSON that strict parsing would reject.
     */
    private static final JsonAdapter<CanvasJson> canvasJsonAdapter = moshi.adapter(CanvasJson.class).lenient();

    private static final Set<String> pendingIds = new HashSet<>();

    private enum BufferState {
        IDLE,
        BUFFERED_CREATE,
        BUFFERED_UPDATE
    }

    /**
     * IDLE means no request is waiting. Each BUFFERED value means the matching buffer holds a
     * parsed request that the next tool result of the same kind should finish.
     */
    BufferState state = BufferState.IDLE;
    private CanvasJson createBuffer;
    private CanvasJson updateBuffer;
    // canvas documents keyed by textdoc id
    private Map<String, CanvasDocument> documents = null;
    /**
     * Set after the invalid-JSON callout so the next renderNotice consumes the flag instead of
     * printing a second, generic warning for the same failed request.
     */
    boolean errorReported = false;

    CanvasRenderer() {
        super(null);
    }

    @Override
    public void reset() {
        state = BufferState.IDLE;
        createBuffer = null;
        updateBuffer = null;
        documents = new HashMap<>();
        errorReported = false;
    }

    @Override
    public boolean matches(Message m) {
        // Accepts every message; render declines unrelated ones with NOT_HANDLED so the chain
        // moves on.
        return true;
    }

    private void trace(Message m, String msg) {
    }

    /**
     * The assistant's request and the tool's result are told apart by author kind: requests are
     * matched on recipient, results on the tool's raw name plus canvas metadata. A message fitting
     * none of the four cases falls through to NOT_HANDLED.
     */
    @Override
    public RenderResult render(ChatWriter out, Message m, Conversation c, RenderContext context) {
        Message.Metadata mdata = m.metadata();
        Message.CanvasMeta canvasMeta = mdata == null ? null : mdata.canvasMeta();

        trace(m, "render");

        JsonFixer jf = new JsonFixer(m.text());

        if (
            m.author().isAssistant() &&
            m.metadata() != null &&
            "canmore.create_textdoc".equals(m.recipient())
        ) {
            return bufferCreate(out, m, jf);
        }

        if (
            m.author().isAssistant() &&
            m.metadata() != null &&
            "canmore.update_textdoc".equals(m.recipient())
        ) {
            return bufferUpdate(out, m, jf);
        }

        if (
            m.author().isTool() &&
            "canmore.create_textdoc".equals(m.author().rawName()) &&
            canvasMeta != null
        ) {
            return finishCreate(out, m, canvasMeta);
        }

        if (
            m.author().isTool() &&
            "canmore.update_textdoc".equals(m.author().rawName()) &&
            canvasMeta != null
        ) {
            return finishUpdate(out, m, canvasMeta);
        }

        return RenderResult.NOT_HANDLED;
    }

    /**
     * Example: a truncated create request leaves the state IDLE, so the tool result that follows
     * fails finishCreate's state check; renderNotice then sees errorReported, clears it and prints
     * nothing, leaving this callout as the only message about the failure.
     */
    private RenderResult renderInvalidJson(ChatWriter out, Message m, JsonFixer jf) {
        out.callout(ContentBuilder.Level.BUG, cb ->
                cb.text("It looks like your ChatGPT export contains an invalid response here.  This appears to be a bug in ChatGPT's export process that we have communicated to OpenAI.  In most cases this is due to a JSON message that is truncated so there's no good way to interpret it.  The raw response from your export is below.\n")
            ).
            codeBlock("json", jf.getInput()).
            italic("Message ID: %s", m.id()).blankLine().
            text("This might result in errors later in this chat that depend upon the results of this message.").
            newline()
        ;

        errorReported = true;
        return RenderResult.HANDLED;
    }

    private RenderResult bufferCreate(ChatWriter out, Message m, JsonFixer jf) {
        trace(m, "bufferCanvasCreate");
        // A second request before the first is finished goes to renderNotice, which sets the state
        // to IDLE, so neither request is completed.
        if (state != BufferState.IDLE) {
            return renderNotice(out, m, "bufferCanvasCreate");
        }
        // Cleared so a flag left from an earlier failed request cannot silence a warning about
        // this one.
        errorReported = false;

        if (!jf.isJson()) {
            return renderInvalidJson(out, m, jf);
        }

        CanvasJson json;
        try {
            json = canvasJsonAdapter.fromJson(jf.getJson());
            // A JSON null parses to null; the state stays IDLE and later renderers in the chain
            // get the message.
            if (json == null) return RenderResult.NOT_HANDLED;

            createBuffer = json;
            state = BufferState.BUFFERED_CREATE;
        } catch (IOException e) {
            reportException(out, e);
        }

        return RenderResult.HANDLED;
    }

    private RenderResult bufferUpdate(ChatWriter out, Message m, JsonFixer jf) {
        trace(m, "bufferCanvasUpdate");
        // Same rule as for create requests: only one request may be pending at a time.
        if (state != BufferState.IDLE) {
            return renderNotice(out, m, "bufferCanvasUpdate");
        }
        errorReported = false;

        if (!jf.isJson()) {
            return renderInvalidJson(out, m, jf);
        }

        CanvasJson json;
        try {
            json = canvasJsonAdapter.fromJson(jf.getJson());
            if (json == null) return RenderResult.NOT_HANDLED;

            updateBuffer = json;
            state = BufferState.BUFFERED_UPDATE;
        } catch (IOException e) {
            reportException(out, e);
        }
        return RenderResult.HANDLED;
    }

    private RenderResult finishCreate(ChatWriter out, Message m, Message.CanvasMeta meta) {
        trace(m, "finishCanvasCreate");
        // A tool result with no buffered create request, such as one following an invalid request,
        // is reported rather than rendered.
        if (state != BufferState.BUFFERED_CREATE) {
            return renderNotice(out, m, "finishCanvasCreate");
        }
        if (createBuffer == null) {
            return renderNotice(out, m, "finishCanvasCreate: createBuf==null");
        }

        // The document and its first version both take title and type from the tool's metadata;
        // only the content comes from the buffered request.
        CanvasDocument doc = new CanvasDocument(meta.textdocId())
            .setTitle(meta.title())
            .setType(meta.textdocType());

        CanvasVersion ver = new CanvasVersion(meta.version())
            .setTitle(meta.title())
            .setType(meta.textdocType())
            .setContent(createBuffer.content());

        // An existing document with the same id is replaced, along with its earlier versions.
        documents.put(doc.id, doc);
        doc.addVersion(ver);
        createBuffer = null;

        state = BufferState.IDLE;

        return renderCanvas(out, ver);
    }

    private RenderResult finishUpdate(ChatWriter out, Message m, Message.CanvasMeta meta) {
        trace(m, "finishCanvasUpdate");
        // The state check comes first, so a result that arrives while a create is pending or
        // nothing is buffered never touches documents.
        if (state != BufferState.BUFFERED_UPDATE) {
            return renderNotice(out, m, "finishCanvasUpdate");
        }
        if (updateBuffer == null) {
            return renderNotice(out, m, "ChatGPT wants me to apply updates to document %s, but didn't provide any updates to apply.", meta.textdocId());
        }
        CanvasDocument doc = documents.get(meta.textdocId());
        if (doc == null) {
            return renderNotice(out, m,
                "ChatGPT wants me to update document %s, " +
                "but I don't have that.  " +
                "This can happen if there were errors " +
                "error earlier in this chat that " +
                "prevented me from creating it.",
                meta.textdocId());
        }

        // getVersion falls back to the newest stored version when fromVersion is unknown, so this
        // is null only for a document with no versions.
        CanvasVersion base = doc.getVersion(meta.fromVersion());
        if (base == null) {
            return renderNotice(out, m,
                    "ChatGPT wants me to update version %d " +
                    "of document %s, but I don't have " +
                    "that.  This can happen if there were " +
                    "errors error earlier in this chat " +
                    "that prevented me from creating it.",
                meta.fromVersion(), meta.textdocId());
        }
        // Updates run in list order, each on the previous result, and each replaces only its
        // pattern's first match. DOTALL lets '.' span newlines, so with content "a\nb" the pattern
        // "a.b" matches the whole text.
        String updated = base.content;
        for (CanvasJson.UpdateAction ua : updateBuffer.updates()) {
            // Quoting makes '$' and '\' in the replacement literal, so "$1" is inserted as the
            // text "$1" rather than as a group reference.
            String replacement = Matcher.quoteReplacement(ua.replacement());
            try {
                Pattern p = Pattern.compile(ua.pattern(), Pattern.DOTALL);
                updated = p.matcher(updated).replaceFirst(replacement);
            } catch (PatternSyntaxException pse) {
                // A bad pattern stops the whole update: no version is added, replacements already
                // applied are dropped, and renderNotice returns the state to IDLE.
                return renderNotice(out, m, "Your canvas document contains an update with an invalid regular expression: '%s'", ua.pattern());
            }
        }

        // The title comes from the base version, while the type comes from the tool's metadata.
        CanvasVersion ver = new CanvasVersion(meta.version())
            .setType(meta.textdocType())
            .setTitle(base.title)
            .setContent(updated);
        doc.addVersion(ver);

        updateBuffer = null;
        state = BufferState.IDLE;

        return renderCanvas(out, ver);
    }

    private RenderResult renderCanvas(ChatWriter out, CanvasVersion ver) {
        String lang = ver.type;
        out
            .bold("Canvas:")
            .text("  %s (v%d)%n", ver.title, ver.version);
        // A type such as "code/python" yields the fence language "python"; a null type or content
        // is written as an empty string.
        out.codeBlock(lang == null ? "" : lang.replaceFirst("^code/", ""), ver.content == null ? "" : ver.content);
        return RenderResult.HANDLED;
    }

    /**
     * Every anomaly path comes through here, so this and reset are the places where the buffer
     * state is returned to IDLE without finishing a request.
     */
    private RenderResult renderNotice(ChatWriter out, Message m, String details, Object... args) {
        // Resetting here abandons any pending request, so the next create or update request can
        // start.
        state = BufferState.IDLE;

        // When a callout already covered this failure, the flag is consumed and nothing is
        // printed.
        if (errorReported) {
            errorReported = false;
        } else {
            out.callout(ContentBuilder.Level.WARNING, cb -> {
                cb.
                        text("Something unexpected happened while processing a message in your ChatGPT export.  Please ").
                        link("report this issue", "https://support.example/#how-do-i-report-an-issue").
                        text(" and I will work with you to address this.").
                        newline();
                if (details != null) {
                    // details is used as a format string with args, so a '%' in it needs escaping.
                    cb.blankLine().quote(q -> q.text("Details:  ").text(details, args)).newline();
                }
                cb.italic("Message ID: %s", m.id()).newline();
            });
        }
        return RenderResult.HANDLED;
    }

    /**
     * Alert the user that an exception occurred.
     */
    private void reportException(ChatWriter out, Exception e) {
        out
            .errorMarker()
            .bold(e.getMessage())
            .newline();
        // output the stack trace as a code block
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // Closing flushes the PrintWriter into the StringWriter before its text is read.
        pw.close();
        out.codeBlock("", sw.toString());
    }

    /* inner classes for data storage */
    private class CanvasDocument {

        String id;
        String type;
        String title;
        /**
         * Versions are keyed by version number. latest is the last version added, which need not
         * be the highest number.
         */
        Map<Long, CanvasVersion> versions = new HashMap<>();
        CanvasVersion latest = null;

        CanvasDocument(String id) {
            this.id = id;
        }

        CanvasDocument setType(String type) {
            this.type = type;
            return this;
        }

        CanvasDocument setTitle(String title) {
            this.title = title;
            return this;
        }

        CanvasDocument addVersion(CanvasVersion v) {
            // Adding a version number a second time replaces the stored version and makes it
            // latest.
            this.versions.put(v.version, v);
            this.latest = v;
            return this;
        }

        CanvasVersion getVersion(long vers) {
            CanvasVersion v = versions.get(vers);
            // Example: with versions 1 and 2 stored, asking for 5 returns version 2 (latest)
            // instead of null.
            return v == null ? latest : v;
        }
    }

    private class CanvasVersion {

        long version;
        String type;
        String title;
        String content;

        CanvasVersion(long version) {
            this.version = version;
        }

        CanvasVersion setType(String type) {
            this.type = type;
            return this;
        }

        CanvasVersion setTitle(String title) {
            this.title = title;
            return this;
        }

        CanvasVersion setContent(String c) {
            this.content = c;
            return this;
        }
    }
}
