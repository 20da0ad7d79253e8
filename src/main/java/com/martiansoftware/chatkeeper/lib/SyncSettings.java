/*
 * Mutable settings for one sync, with fluent setters. Each setter stores the new value, then calls
 * changed, which notifies the single listener only when the old and new values differ by equals.
 * Paths start as null, dates as empty and dry run as off; the other fields are copied from
 * Defaults.settings. validate checks the preconditions that Defaults.execute relies on before it
 * loads anything.
 */
package com.martiansoftware.chatkeeper.lib;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * What a sync does. Setters return this; a setter that changes a value tells the listener.
 */
public class SyncSettings {

    public enum FolderLayout { FLAT, YEAR, YEAR_MONTH }

    public static class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }

    private Path zipPath;
    private Path vaultPath;
    /**
     * Copied when the object is built, so later changes to Defaults.settings don't reach existing
     * instances.
     */
    private FolderLayout folderLayout = Defaults.settings.folderLayout;
    private Optional<LocalDate> dateFrom = Optional.empty();
    private Optional<LocalDate> dateTo = Optional.empty();
    private boolean downloadImages = Defaults.settings.downloadImages;
    private boolean dryRun = false;
    private String dateFormat = Defaults.settings.dateFormat;
    private String titleFormat = Defaults.settings.titleFormat;
    private String fileNameFormat = Defaults.settings.fileNameFormat;
    private Consumer<SyncSettings> listener;

    /**
     * The listener gets the whole settings object, not the field that changed. Setting an equal
     * value, such as dryRun(false) on a fresh object or clearing an already empty date, fires
     * nothing.
     */
    private SyncSettings changed(Object before, Object after) {
        if (!Objects.equals(before, after) && listener != null) listener.accept(this);
        return this;
    }

    public Path zipPath() { return zipPath; }
    public Path vaultPath() { return vaultPath; }
    public FolderLayout folderLayout() { return folderLayout; }
    public Optional<LocalDate> dateFrom() { return dateFrom; }
    public Optional<LocalDate> dateTo() { return dateTo; }
    public boolean downloadImages() { return downloadImages; }
    public boolean dryRun() { return dryRun; }
    public String dateFormat() { return dateFormat; }
    public String titleFormat() { return titleFormat; }
    public String fileNameFormat() { return fileNameFormat; }
    public Consumer<SyncSettings> listener() { return listener; }

    /**
     * The value is assigned before changed runs, so a listener always reads the new value.
     */
    public SyncSettings zipPath(Path v) { var o = zipPath; zipPath = v; return changed(o, v); }
    public SyncSettings vaultPath(Path v) { var o = vaultPath; vaultPath = v; return changed(o, v); }
    public SyncSettings folderLayout(FolderLayout v) { var o = folderLayout; folderLayout = v; return changed(o, v); }
    public SyncSettings dateFrom(Optional<LocalDate> v) { var o = dateFrom; dateFrom = v; return changed(o, v); }
    public SyncSettings dateTo(Optional<LocalDate> v) { var o = dateTo; dateTo = v; return changed(o, v); }
    public SyncSettings downloadImages(boolean v) { var o = downloadImages; downloadImages = v; return changed(o, v); }
    public SyncSettings dryRun(boolean v) { var o = dryRun; dryRun = v; return changed(o, v); }
    public SyncSettings dateFormat(String v) { var o = dateFormat; dateFormat = v; return changed(o, v); }
    public SyncSettings titleFormat(String v) { var o = titleFormat; titleFormat = v; return changed(o, v); }
    public SyncSettings fileNameFormat(String v) { var o = fileNameFormat; fileNameFormat = v; return changed(o, v); }

    /**
     * Does not notify. It replaces any earlier listener, and null removes it.
     */
    public SyncSettings listener(Consumer<SyncSettings> v) {
        listener = v;
        return this;
    }

    /** The folder the conversations go into, or null without a vault. */
    public Path conversationDir() {
        // For example, a vault /notes gives /notes/ChatGPT.
        return vaultPath == null ? null : vaultPath.resolve("ChatGPT");
    }

    /**
     * Checks run in order and the first failure is thrown. Only the export's existence is checked
     * here; its format is checked by Conversation.load. The same day for from and to is allowed.
     */
    public void validate() throws ValidationException {
        if (zipPath == null) throw new ValidationException("No ChatGPT export was chosen.");
        if (!Files.exists(zipPath)) throw new ValidationException("The ChatGPT export does not exist: " + zipPath);
        if (vaultPath == null) throw new ValidationException("No vault folder was chosen.");
        if (dateFrom.isPresent() && dateTo.isPresent() && dateFrom.get().isAfter(dateTo.get())) {
            throw new ValidationException("The start date %s is after the end date %s.".formatted(dateFrom.get(), dateTo.get()));
        }
        try {
            // Building the formatter rejects an unknown pattern letter, and a null pattern's
            // NullPointerException gives the same message.
            DateTimeFormatter.ofPattern(dateFormat);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new ValidationException("The date format is not valid: " + dateFormat);
        }
    }

    /** The end of a run: tells the listener. */
    public void reset() {
        // Notifies without comparing any values, even when nothing changed.
        if (listener != null) listener.accept(this);
    }
}
