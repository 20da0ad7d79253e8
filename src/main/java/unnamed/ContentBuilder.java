/*
 * Accumulates Markdown in one StringBuilder through chained calls. Block methods first call
 * freshLine or blankLine, so that fences, quotes and callouts start on their own line. Nested
 * content is built in a separate builder and then prefixed.
 */
package unnamed;

import java.util.function.Consumer;

/**
 * A fluent Markdown builder. Text is formatted only when arguments are given, so a '%' in plain
 * text is safe.
 */
public class ContentBuilder {

    public enum Level { BUG, WARNING }

    private final StringBuilder sb = new StringBuilder();

    public ContentBuilder text(String fmt, Object... args) {
        sb.append(args.length > 0 ? fmt.formatted(args) : fmt);
        return this;
    }

    public ContentBuilder italic(String fmt, Object... args) {
        return text("*").text(fmt, args).text("*");
    }

    public ContentBuilder bold(String s) {
        return text("**").text(s).text("**");
    }

    public ContentBuilder newline() {
        return text("\n");
    }

    /** Leaves the text ending in one empty line; nothing at the very start. */
    public ContentBuilder blankLine() {
        // For example, "ab" becomes "ab\n\n", "ab\n" gains one more newline, and "ab\n\n" is left
        // as it is.
        if (!sb.isEmpty() && !endsWith("\n\n")) text(endsWith("\n") ? "\n" : "\n\n");
        return this;
    }

    public ContentBuilder link(String text, String url) {
        return text("[").text(text).text("](").text(url).text(")");
    }

    public ContentBuilder codeBlock(String lang, String code) {
        freshLine().text("```").text(lang).newline().text(code);
        // The second freshLine puts the closing fence on its own line even when the code has no
        // trailing newline.
        return freshLine().text("```").newline();
    }

    /** The inner content with each line prefixed "> ". */
    public ContentBuilder quote(Consumer<ContentBuilder> inner) {
        ContentBuilder cb = new ContentBuilder();
        inner.accept(cb);
        freshLine();
        // lines() drops a final line break, and empty lines get a bare ">" with no trailing space,
        // so the inner text "a\n\nb" becomes "> a", ">", "> b".
        cb.build().lines().forEach(l -> text(l.isEmpty() ? ">" : "> ").text(l).newline());
        return this;
    }

    public ContentBuilder callout(Level level, Consumer<ContentBuilder> inner) {
        // Any level other than BUG gives a warning header; that header line sits above the quoted
        // inner lines.
        return freshLine().text(level == Level.BUG ? "> [!bug]\n" : "> [!warning]\n").quote(inner);
    }

    public ContentBuilder collapsible(Consumer<ContentBuilder> inner) {
        return freshLine().text("> [!note]-\n").quote(inner);
    }

    public ContentBuilder errorMarker() {
        return text(Icons.ERROR).text(" ");
    }

    public String build() {
        return sb.toString();
    }

    private boolean endsWith(String s) {
        return sb.length() >= s.length() && sb.substring(sb.length() - s.length()).equals(s);
    }

    private ContentBuilder freshLine() {
        return sb.isEmpty() || endsWith("\n") ? this : newline();
    }
}
