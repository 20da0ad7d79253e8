/*
 * Console listener that Defaults calls in order: started once with the conversation count,
 * conversation once per conversation with its outcome string, and finished once with the
 * SyncResult.
 */
package com.martiansoftware.chatkeeper.lib;

import static org.fusesource.jansi.Ansi.ansi;

import org.fusesource.jansi.Ansi.Color;

/**
 * Prints the progress of a sync to System.out, in colour.
 */
public class ProgressListener {

    public void started(int count) {
        System.out.println(ansi().bold().a("Found %d conversations.".formatted(count)).reset());
    }

    public void conversation(String outcome, String title) {
        final var colour = switch (outcome) {
            case "synced" -> Color.GREEN;
            case "failed" -> Color.RED;
            case "skipped", "excluded" -> Color.YELLOW;
            default -> Color.DEFAULT;
        };
        // The outcome is padded to nine columns, the length of "unchanged", so the titles line up.
        System.out.println(ansi().fg(colour).a("%-9s".formatted(outcome)).reset().a(" " + title));
    }

    public void finished(SyncResult r) {
        // The failed count turns red only when at least one conversation failed. Image counts come
        // from the lists that RenderContext fills.
        System.out.println(ansi().bold().a(r.settings().dryRun() ? "Dry run done" : "Done").reset()
                .a(": %d synced, %d unchanged, %d skipped, %d ignored, %d excluded, %d filtered, "
                        .formatted(r.synced().size(), r.unchanged().size(), r.skipped().size(),
                                r.ignored().size(), r.excluded().size(), r.filtered().size()))
                .fg(r.failed().isEmpty() ? Color.DEFAULT : Color.RED).a("%d failed".formatted(r.failed().size())).reset()
                .a("; images: %d synced, %d unchanged.".formatted(r.syncedImages().size(), r.unchangedImages().size())));
    }
}
