/*
 * Checks that settings survive a save and load through SettingsStore. For the length of the test,
 * user.home points at a JUnit temporary directory, and the finally block puts the old value back.
 * The test also shows that properties merged in beforehand are kept, and that a second save
 * replaces what the first one wrote.
 */
package com.martiansoftware.chatkeeper.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsStoreTest {

    @Test
    void saveThenLoad(@TempDir Path home) {
        String old = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            var other = new Properties();
            other.setProperty("other", "kept");
            // This unrelated key is merged before any save, so the test can show that later saves
            // keep keys that SyncSettings does not set.
            SettingsStore.merge(other);
            var s = new SyncSettings().zipPath(Path.of("e.zip")).vaultPath(Path.of("v"))
                    .folderLayout(SyncSettings.FolderLayout.YEAR_MONTH).dateTo(Optional.of(LocalDate.of(2024, 2, 3)))
                    .downloadImages(false).dateFormat("yyyy").titleFormat("{id}").fileNameFormat("{title}");
            SettingsStore.save(s);
            // The second save sets dateFrom and clears dateTo. The loaded properties must then
            // show dateFrom as 2024-01-02 and no dateTo key at all, not a blank value.
            SettingsStore.save(s.dateFrom(Optional.of(LocalDate.of(2024, 1, 2))).dateTo(Optional.empty()));
            var p = SettingsStore.load();
            assertEquals("kept", p.getProperty("other"));
            assertEquals("e.zip", p.getProperty("zipPath"));
            assertEquals("v", p.getProperty("vaultPath"));
            assertEquals("YEAR_MONTH", p.getProperty("folderLayout"));
            assertEquals("2024-01-02", p.getProperty("dateFrom"));
            assertNull(p.getProperty("dateTo"));
            assertEquals("false", p.getProperty("downloadImages"));
            // dryRun is never set in this test, yet "false" is expected, so a save writes unset
            // values too.
            assertEquals("false", p.getProperty("dryRun"));
            assertEquals("yyyy", p.getProperty("dateFormat"));
            assertEquals("{id}", p.getProperty("titleFormat"));
            assertEquals("{title}", p.getProperty("fileNameFormat"));
        } finally {
            System.setProperty("user.home", old);
        }
    }
}
