package com.martiansoftware.chatkeeper.lib;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * What renderers may ask of the running sync: the images of the export.
 */
public class RenderContext {

    private final SyncSettings settings;
    private final SyncResult result;
    /** Asset id to image file name (or null when the export holds none), once a run. */
    private final Map<String, String> seen = new HashMap<>();

    public RenderContext(SyncSettings settings, SyncResult result) {
        this.settings = settings;
        this.result = result;
    }

    /**
     * The file name of the image an asset pointer ("file-service://file-abc") names, copied to the
     * vault's images folder; empty when images are off or the export holds no such file.
     */
    public Optional<String> image(String assetPointer) {
        if (!settings.downloadImages() || assetPointer == null) return Optional.empty();
        final var id = assetPointer.substring(assetPointer.indexOf("://") + 3);
        // Each asset is searched and copied at most once per run. A miss is cached as null, so it
        // is not searched again.
        if (!seen.containsKey(id)) {
            try {
                seen.put(id, copy(id));
            } catch (IOException e) {
                // Wrapped for renderers. Defaults.sync's caller turns it into a "failed"
                // conversation.
                throw new UncheckedIOException(e);
            }
        }
        return Optional.ofNullable(seen.get(id));
    }

    private String copy(String id) throws IOException {
        final Path export = settings.zipPath();
        // A regular file not ending in .json is opened as a zip file system. A .json file means
        // its folder is searched, and a folder is walked directly.
        final boolean zip = Files.isRegularFile(export) && !export.toString().endsWith(".json");
        try (FileSystem fs = zip ? FileSystems.newFileSystem(export) : null;
             var files = Files.walk(zip ? fs.getPath("/") : Files.isDirectory(export) ? export : export.toAbsolutePath().getParent())) {
            // Matched by prefix: the first file whose name starts with the id, e.g.
            // "file-abc-photo.png". The walk order decides among several.
            final var found = files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().startsWith(id)).findFirst();
            if (found.isEmpty()) return null;
            final var name = found.get().getFileName().toString();
            final var target = settings.conversationDir().resolve("images").resolve(name);
            // mismatch returns -1 for identical bytes, so an identical copy is counted as
            // unchanged and not rewritten.
            if (Files.exists(target) && Files.mismatch(found.get(), target) == -1) {
                result.unchangedImages().add(name);
            } else {
                if (!settings.dryRun()) {
                    Files.createDirectories(target.getParent());
                    Files.copy(found.get(), target, StandardCopyOption.REPLACE_EXISTING);
                }
                result.syncedImages().add(name);
            }
            // The name is returned in a dry run too, so rendered links look the same.
            return name;
        }
    }
}
