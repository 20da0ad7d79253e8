/*
 * Runs one sync. execute validates the settings, loads the export's conversations and sorts them
 * by create time. It then passes each one to sync, which filters by date, renders the messages
 * through a RendererChain into a Markdown text with front matter, and writes it under the vault's
 * conversation folder. Each outcome string lands in the matching list of one SyncResult and is
 * reported to every listener. The RenderContext shared across the loop adds copied image names to
 * that same result, and the finished result is also kept in lastResult.
 */
package com.martiansoftware.chatkeeper.lib;

import com.martiansoftware.openai.chatgpt.types.Conversation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import unnamed.ChatWriter;
import unnamed.Diagnostics;
import unnamed.RendererChain;
import unnamed.Settings;

/**
 * The sync job: each conversation of the export becomes a Markdown file in the vault.
 */
public class Defaults {

    /**
     * Shared defaults read by the field initialisers of SyncSettings and CmdKeep.
     */
    public static final Settings settings = new Settings();
    /**
     * volatile, so a thread other than the one running execute sees the result once it is
     * assigned.
     */
    public static volatile SyncResult lastResult;

    /** Conversations an unlicensed run keeps, in create-time order. */
    private static final int UNLICENSED_LIMIT = 30;

    private final SyncSettings s;
    private final List<ProgressListener> listeners = new ArrayList<>();

    public Defaults(SyncSettings s) {
        this.s = s;
    }

    public Defaults addListener(ProgressListener l) {
        listeners.add(l);
        return this;
    }

    public SyncResult execute() {
        final List<Conversation> all;
        try {
            // A validation or load error is printed, reported with code 3 and rethrown as
            // SyncException(3), so no listener is started for that run.
            s.validate();
            all = new ArrayList<>(Conversation.load(s.zipPath()));
        } catch (SyncSettings.ValidationException | IOException e) {
            System.err.println(e.getMessage());
            Diagnostics.report(e, s.zipPath(), 3);
            throw new Diagnostics.SyncException(3);
        }
        all.sort(Comparator.comparing(Conversation::createTime));
        final var r = new SyncResult(s, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        final var ctx = new RenderContext(s, r);
        final var chain = new RendererChain();
        // LicenseCheck caches its answer, so this matches what the caller saw before starting.
        final boolean licensed = LicenseCheck.getInstance().isLicensed();
        listeners.forEach(l -> l.started(all.size()));
        for (int i = 0; i < all.size(); i++) {
            final var c = all.get(i);
            String outcome;
            try {
                // The index counts every conversation, including ones that would be filtered or
                // ignored. With 40 conversations and no licence, indices 30 to 39 are "excluded"
                // whatever their dates.
                outcome = !licensed && i >= UNLICENSED_LIMIT ? "excluded" : sync(c, chain, ctx);
            } catch (Exception e) {
                outcome = "failed";
                Diagnostics.report(e, c.title(), 1);
            }
            // An effectively final copy for the listener lambda. The switch picks the result list
            // by outcome, and any string not listed falls to failed.
            final var o = outcome;
            (switch (o) {
                case "excluded" -> r.excluded();
                case "filtered" -> r.filtered();
                case "ignored" -> r.ignored();
                case "skipped" -> r.skipped();
                case "unchanged" -> r.unchanged();
                case "synced" -> r.synced();
                default -> r.failed();
            }).add(c.title());
            listeners.forEach(l -> l.conversation(o, c.title()));
        }
        listeners.forEach(l -> l.finished(r));
        return lastResult = r;
    }

    private String sync(Conversation c, RendererChain chain, RenderContext ctx) throws IOException {
        final var created = c.createTime().atZone(ZoneId.systemDefault());
        final var day = created.toLocalDate();
        // Both bounds are inclusive, since isBefore and isAfter are false on the same day. The day
        // is taken in the system's default zone, so a conversation near midnight can fall on
        // different days on machines in different zones.
        if (s.dateFrom().filter(day::isBefore).isPresent() || s.dateTo().filter(day::isAfter).isPresent()) {
            return "filtered";
        }
        // Checked after the date filter, so an empty conversation outside the range counts as
        // filtered, not ignored.
        if (c.messages().isEmpty()) return "ignored";

        final var title = format(s.titleFormat(), c, created);
        final var out = new ChatWriter();
        out.metadata().put("title", title);
        out.metadata().put("conversation_id", c.conversationId());
        out.metadata().put("created", c.createTime().toString());
        out.metadata().put("updated", c.updateTime().toString());
        chain.reset();
        for (var m : c.messages()) chain.renderMessage(out, m, c, ctx);

        // The front matter is written after rendering, so any metadata entries the renderers added
        // while handling messages appear in it too.
        final var text = new StringBuilder("---\n");
        for (Map.Entry<String, Object> e : out.metadata().entrySet()) {
            text.append(e.getKey()).append(": ").append(quote(e.getValue())).append('\n');
        }
        text.append("---\n# ").append(title).append("\n\n").append(out.build());

        // %tY gives the four-digit year and %tm the two-digit month, so YEAR_MONTH nests month
        // folders inside year folders. FLAT's "" resolves to the conversation folder itself.
        final var folder = switch (s.folderLayout()) {
            case FLAT -> "";
            case YEAR -> "%tY".formatted(created);
            case YEAR_MONTH -> "%1$tY/%1$tm".formatted(created);
        };
        // Characters that common file systems refuse become "_". For example, a title "a/b: c?"
        // gives the name "a_b_ c_".
        final var name = format(s.fileNameFormat(), c, created).replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "_");
        final Path file = s.conversationDir().resolve(folder).resolve(name + ".md");
        // An existing file is replaced only when its front matter holds this conversation's exact
        // id line. Otherwise another conversation owns the name and this one is skipped. An
        // identical text returns "unchanged" without writing.
        if (Files.exists(file)) {
            final var old = Files.readString(file);
            final var idLine = "conversation_id: " + quote(c.conversationId());
            if (old.lines().noneMatch(idLine::equals)) return "skipped";
            if (old.contentEquals(text)) return "unchanged";
        }
        // A dry run still reports "synced", so the counts show what a real run would write.
        if (!s.dryRun()) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        }
        return "synced";
    }

    private String format(String fmt, Conversation c, ZonedDateTime created) {
        // The date pattern was checked by validate; the formatter is rebuilt on each call.
        return fmt.replace("{date}", DateTimeFormatter.ofPattern(s.dateFormat()).format(created))
                .replace("{title}", c.title())
                .replace("{id}", c.conversationId());
    }

    /** A front matter value: a JSON string, or a list of them. */
    private static String quote(Object v) {
        // Lists become [a, b], with each element quoted by the same rules, nested lists included.
        if (v instanceof Collection<?> list) {
            return list.stream().map(Defaults::quote).collect(Collectors.joining(", ", "[", "]"));
        }
        final var sb = new StringBuilder("\"");
        for (char ch : String.valueOf(v).toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < ' ') sb.append("\\u%04x".formatted((int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
