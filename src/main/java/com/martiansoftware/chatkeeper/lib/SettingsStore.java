/*
 * Keeps key/value settings in a properties file under the user's home folder. Each public method
 * reads the whole file, changes the Properties in memory and, for merge and save, rewrites the
 * whole file. All of them are synchronized on the class, so calls within this JVM don't interleave
 * their reads and writes.
 */
package com.martiansoftware.chatkeeper.lib;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The settings kept between runs, in ~/.chatkeeper/settings.properties.
 */
public class SettingsStore {

    private static Path file() {
        return Path.of(System.getProperty("user.home"), ".chatkeeper", "settings.properties");
    }

    /** The stored settings; empty when there are none. */
    public static synchronized Properties load() {
        final var props = new Properties();
        // A missing file gives empty properties; an unreadable one throws UncheckedIOException.
        if (Files.exists(file())) {
            try (var in = Files.newInputStream(file())) {
                props.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return props;
    }

    /** Adds the given properties to the stored ones. */
    public static synchronized void merge(Properties props) {
        // Keys in props replace stored ones and all other stored keys are kept, so a licenceKey
        // stored here survives later saves.
        final var all = load();
        all.putAll(props);
        store(all);
    }

    /** Stores every field of the settings under its own name; an unset one is removed. */
    public static synchronized void save(SyncSettings s) {
        // Starts from the stored properties, so keys save does not write, such as licenseKey, are
        // kept.
        final var all = load();
        put(all, "zipPath", s.zipPath());
        put(all, "vaultPath", s.vaultPath());
        put(all, "folderLayout", s.folderLayout());
        // An empty date removes the key instead of storing an empty value.
        put(all, "dateFrom", s.dateFrom().orElse(null));
        put(all, "dateTo", s.dateTo().orElse(null));
        put(all, "downloadImages", s.downloadImages());
        put(all, "dryRun", s.dryRun());
        put(all, "dateFormat", s.dateFormat());
        put(all, "titleFormat", s.titleFormat());
        put(all, "fileNameFormat", s.fileNameFormat());
        store(all);
    }

    private static void put(Properties props, String key, Object value) {
        if (value == null) props.remove(key);
        else props.setProperty(key, value.toString());
    }

    private static void store(Properties props) {
        try {
            // Creates the folder on the first write.
            Files.createDirectories(file().getParent());
            try (var out = Files.newOutputStream(file())) {
                // Properties.store also writes a timestamp comment, so the file changes on every
                // store even when the values do not.
                props.store(out, "ChatKeeper settings");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
