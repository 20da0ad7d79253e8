/*
 * Runs Defaults end to end on small exports written as zip files in a temporary folder. The
 * helpers build message strings, conversation JSON with a chained mapping, and a zip holding
 * conversations.json plus one image. The tests check how each conversation is sorted into the
 * result lists, the written Markdown and image, and a repeat run that finds everything unchanged.
 * They also check a dry run that writes nothing and the thirty-conversation limit without a
 * license.
 */
package com.martiansoftware.chatkeeper.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.Diagnostics;

class DefaultsTest {

    @TempDir
    Path dir;

    /**
     * An assistant message whose only part points at file-abc123, which matches the image file
     * name that export writes into the zip.
     */
    static final String IMAGE = "assistant|{\"content_type\":\"multimodal_text\",\"parts\":[{\"content_type\":"
            + "\"image_asset_pointer\",\"asset_pointer\":\"file-service://file-abc123\"}]}";

    /** A message of role|content JSON; text(...) makes a text one. */
    static String text(String role, String s) {
        // s goes into the JSON unescaped, so it must contain no quotes or backslashes.
        return role + "|{\"content_type\":\"text\",\"parts\":[\"" + s + "\"]}";
    }

    /** A conversation made at the given ISO instant, its messages in a chain under a root node. */
    static String conv(String id, String title, String at, String... messages) {
        long t = java.time.Instant.parse(at).getEpochSecond();
        // Root node r has no parent, and message i becomes node mi whose parent is the previous
        // node. current_node points at the last message, or at r when there are no messages.
        var map = new StringBuilder("\"r\":{\"parent\":null}");
        for (int i = 0; i < messages.length; i++) {
            // Splitting at the first bar only means the content JSON may itself contain bars.
            String[] rc = messages[i].split("\\|", 2);
            map.append(",\"m%d\":{\"message\":{\"id\":\"m%d\",\"author\":{\"role\":\"%s\"},\"content\":%s},\"parent\":\"%s\"}"
                    .formatted(i, i, rc[0], rc[1], i == 0 ? "r" : "m" + (i - 1)));
        }
        return "{\"title\":\"%s\",\"create_time\":%d,\"update_time\":%d,\"conversation_id\":\"%s\",\"current_node\":\"%s\",\"mapping\":{%s}}"
                .formatted(title, t, t + 60, id, messages.length == 0 ? "r" : "m" + (messages.length - 1), map);
    }

    /** export.zip in dir with conversations.json and an image file-abc123-pic.png. */
    static Path export(Path dir, List<String> convs) throws IOException {
        Path zip = dir.resolve("export.zip");
        try (OutputStream os = Files.newOutputStream(zip); var z = new ZipOutputStream(os)) {
            z.putNextEntry(new ZipEntry("conversations.json"));
            z.write(("[" + String.join(",", convs) + "]").getBytes());
            z.putNextEntry(new ZipEntry("file-abc123-pic.png"));
            z.write(new byte[] {1, 2, 3});
        }
        return zip;
    }

    @BeforeAll
    static void noLicenceKey(@TempDir Path home) {
        // The unlicensed test expects the thirty-conversation limit, so no licence may be found
        // under this home.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void clearDiagnostics() {
        // Calling finish after each test ends the diagnostics session. The SyncException it throws
        // here is expected and ignored.
        try {
            Diagnostics.finish();
        } catch (Diagnostics.SyncException e) {
            // the failed conversation, and the integrity check without Main's property
        }
    }

    SyncResult run(SyncSettings s) {
        return new Defaults(s).addListener(new ProgressListener()).execute();
    }

    @Test
    void outcomes() throws IOException {
        // One conversation per outcome. Alpha is synced and embeds the same image twice. Empty has
        // no messages and is ignored. Old predates dateFrom and is filtered. Theirs is skipped
        // because a file with other content already sits at its path. Blocked fails because a
        // folder sits at its path.
        var zip = export(dir, List.of(
                conv("a", "Alpha", "2024-06-15T12:00:00Z", text("user", "Hi there"), IMAGE, text("assistant", "Hello"), IMAGE),
                conv("b", "Empty", "2024-06-15T12:00:00Z"),
                conv("c", "Old", "2023-01-10T12:00:00Z", text("user", "old")),
                conv("d", "Theirs", "2024-06-16T12:00:00Z", text("user", "x")),
                conv("e", "Blocked", "2024-06-17T12:00:00Z", text("user", "y"))));
        Path vault = dir.resolve("vault"), year = vault.resolve("ChatGPT/2024");
        // A directory at the note's path makes writing Blocked fail.
        Files.createDirectories(year.resolve("2024-06-17 Blocked.md"));
        Files.writeString(year.resolve("2024-06-16 Theirs.md"), "mine");
        var s = new SyncSettings().zipPath(zip).vaultPath(vault).dateFrom(Optional.of(LocalDate.of(2024, 1, 1)));

        var r = run(s);
        assertEquals(List.of("Alpha"), r.synced());
        assertEquals(List.of("Empty"), r.ignored());
        assertEquals(List.of("Old"), r.filtered());
        assertEquals(List.of("Theirs"), r.skipped());
        assertEquals(List.of("Blocked"), r.failed());
        // The image is listed once even though Alpha embeds it twice.
        assertEquals(List.of("file-abc123-pic.png"), r.syncedImages());
        assertSame(r, Defaults.lastResult);
        assertEquals("mine", Files.readString(year.resolve("2024-06-16 Theirs.md")));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(vault.resolve("ChatGPT/images/file-abc123-pic.png")));
        String md = Files.readString(year.resolve("2024-06-15 Alpha.md"));
        assertTrue(md.startsWith("---\ntitle: \"Alpha\"\nconversation_id: \"a\"\ncreated: \"2024-06-15T12:00:00Z\"\n"), md);
        assertTrue(md.contains("\n---\n# Alpha\n\n"), md);
        assertTrue(md.contains("Hi there") && md.contains("Hello") && md.contains("![[file-abc123-pic.png]]"), md);

        // The second run over the same vault rewrites nothing.
        r = run(s);
        assertEquals(List.of("Alpha"), r.unchanged());
        assertEquals(List.of(), r.synced());
        assertEquals(List.of("file-abc123-pic.png"), r.unchangedImages());
        assertEquals(List.of(), r.syncedImages());

        Path dry = dir.resolve("dry");
        r = run(new SyncSettings().zipPath(zip).vaultPath(dry).dryRun(true));
        // Without dateFrom, Old is included too, so four conversations are synced (Empty has no
        // messages), and nothing is created under dry.
        assertEquals(4, r.synced().size());
        assertFalse(Files.exists(dry));
    }

    @Test
    void unlicensedKeepsTheFirstThirty() throws IOException {
        var convs = new ArrayList<String>();
        // C0 to C30 are dated the 1st to the 31st of January, and each is inserted at the front,
        // so the list runs newest first. The limit keeps C0 to C29, the earliest thirty by date,
        // and excludes C30.
        IntStream.range(0, 31).forEach(i -> convs.add(0, conv("id" + i, "C" + i, "2024-01-01T12:00:00Z".replace("01T", "%02dT".formatted(i + 1)), text("user", "hi"))));
        var r = run(new SyncSettings().zipPath(export(dir, convs)).vaultPath(dir.resolve("v")).folderLayout(SyncSettings.FolderLayout.FLAT));
        assertEquals(30, r.synced().size());
        assertEquals(List.of("C30"), r.excluded());
        // FLAT places notes directly under ChatGPT with no year folder; C29 is dated the 30th.
        assertTrue(Files.exists(dir.resolve("v/ChatGPT/2024-01-30 C29.md")));
    }
}
