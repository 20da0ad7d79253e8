/*
 * Runs a sync from the command line. Picocli fills the fields from the two positional arguments
 * and the options, and call() copies them into a SyncSettings. When the licence check fails, it
 * takes out the date range and images. It then hands the settings to Defaults with a
 * ProgressListener that prints each outcome. The exit code is 0 when no conversation failed, 1
 * when any did, and the code carried by a SyncException when the sync could not start.
 */
package com.martiansoftware.chatkeeper.lib;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import unnamed.Diagnostics;

/**
 * keep: syncs an export into a vault from the command line.
 */
@Command(name = "keep", mixinStandardHelpOptions = true,
        description = "Keeps the conversations of a ChatGPT export as Markdown files in your vault.")
public class CmdKeep implements Callable<Integer> {

    @Parameters(index = "0", paramLabel = "<export>", description = "The ChatGPT export: a .zip, a conversations.json, or a folder holding it.")
    Path export;

    @Parameters(index = "1", paramLabel = "<vault>", description = "The vault folder; conversations go into its ChatGPT folder.")
    Path vault;

    /**
     * Defaults come from the shared Defaults.settings, which is what the help's ${DEFAULT-VALUE}
     * shows for this option and the format options below.
     */
    @Option(names = "--layout", description = "Folders: ${COMPLETION-CANDIDATES} (default: ${DEFAULT-VALUE}).")
    SyncSettings.FolderLayout layout = Defaults.settings.folderLayout;

    @Option(names = "--from", paramLabel = "<yyyy-mm-dd>", description = "Only conversations started on or after this date.")
    LocalDate from;

    @Option(names = "--to", paramLabel = "<yyyy-mm-dd>", description = "Only conversations started on or before this date.")
    LocalDate to;

    @Option(names = "--no-images", negatable = true, description = "Copy images from the export (default: ${DEFAULT-VALUE}).")
    boolean images = Defaults.settings.downloadImages;

    @Option(names = "--dry-run", description = "Show what would be done without writing anything.")
    boolean dryRun;

    @Option(names = "--date-format", description = "The pattern of {date} (default: ${DEFAULT-VALUE}).")
    String dateFormat = Defaults.settings.dateFormat;

    @Option(names = "--title-format", description = "The title, from {date}, {title} and {id} (default: ${DEFAULT-VALUE}).")
    String titleFormat = Defaults.settings.titleFormat;

    @Option(names = "--file-name-format", description = "The file name, from {date}, {title} and {id} (default: ${DEFAULT-VALUE}).")
    String fileNameFormat = Defaults.settings.fileNameFormat;

    @Override
    public Integer call() {
        // A fresh SyncSettings has no listener, so these chained setters only store values. Absent
        // --from or --to becomes Optional.empty, meaning no bound.
        final var s = new SyncSettings().zipPath(export).vaultPath(vault).folderLayout(layout)
                .dateFrom(Optional.ofNullable(from)).dateTo(Optional.ofNullable(to)).downloadImages(images)
                .dryRun(dryRun).dateFormat(dateFormat).titleFormat(titleFormat).fileNameFormat(fileNameFormat);
        // The licence answer is cached for the run, so Defaults.execute sees the same result and
        // applies its 30-conversation cap on its own.
        if (!LicenseCheck.getInstance().isLicensed()) {
            // Overrides whatever the user gave, so an unlicensed run ignores --from, --to and
            // image copying even when they were passed.
            s.dateFrom(Optional.empty()).dateTo(Optional.empty()).downloadImages(false);
            System.out.println(Ansi.ansi().render(
                    "@|yellow Unlicensed: no date range, no images, and only the first 30 conversations.|@"));
        }
        // Recorded before the sync starts and after the unlicensed overrides, so the recorded
        // settings are the ones actually used.
        Diagnostics.recordSettings(s);
        try {
            final var r = new Defaults(s).addListener(new ProgressListener()).execute();
            // Only failed conversations make the exit code 1; skipped, excluded, filtered, ignored
            // and unchanged ones still give 0.
            return r.failed().isEmpty() ? 0 : 1;
        } catch (Diagnostics.SyncException e) {
            // execute throws this with code 3 when validation or loading of the export fails,
            // before any conversation is handled.
            return e.exitCode();
        }
    }
}
