/*
 * Runs the program's Main class as a separate headless JVM with a temporary home, capturing the
 * exit code, stdout and stderr. It checks the keep command: the first run writes the note, the
 * second reports it unchanged, and a missing export exits with 3 and an error message.
 */
package com.martiansoftware.chatkeeper.lib;

import static com.martiansoftware.chatkeeper.lib.DefaultsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainProcessTest {

    @TempDir
    Path dir;

    /** java and this test run's class path. */
    static List<String> java() {
        // Uses the running JVM and class path, so the child sees the same classes as the test.
        return List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"));
    }

    /** Runs Main as its own process; returns exit code, then stdout and stderr. */
    String[] main(String... args) throws Exception {
        var cmd = new ArrayList<>(java());
        cmd.addAll(List.of("-Duser.home=" + dir.resolve("home"), "-Djava.awt.headless=true", "com.martiansoftware.chatkeeper.Main"));
        cmd.addAll(List.of(args));
        // stderr goes to a file while stdout is read fully before waitFor, so a full pipe cannot
        // stall the child.
        var p = new ProcessBuilder(cmd).redirectError(dir.resolve("err").toFile()).start();
        String out = new String(p.getInputStream().readAllBytes());
        return new String[] {"" + p.waitFor(), out, Files.readString(dir.resolve("err"))};
    }

    @Test
    void keep() throws Exception {
        var zip = export(dir, List.of(conv("a1", "First chat", "2024-03-04T12:00:00Z", text("user", "Question?"), text("assistant", "Answer."))));
        var vault = dir.resolve("vault");
        var r = main("keep", zip.toString(), vault.toString());
        // The failure message shows the child's output when the exit code is not 0.
        assertEquals("0", r[0], r[1] + r[2]);
        String md = Files.readString(vault.resolve("ChatGPT/2024/2024-03-04 First chat.md"));
        assertTrue(md.startsWith("---\ntitle: \"First chat\"\nconversation_id: \"a1\"\n"), md);
        assertTrue(md.contains("# First chat\n\n") && md.contains("Question?") && md.contains("Answer."), md);

        r = main("keep", zip.toString(), vault.toString());
        assertEquals("0", r[0], r[1] + r[2]);
        assertTrue(r[1].contains("unchanged") && r[1].contains("First chat"), r[1]);

        r = main("keep", dir.resolve("missing.zip").toString(), vault.toString());
        assertEquals("3", r[0], r[1] + r[2]);
        assertTrue(r[2].contains("does not exist"), r[2]);
    }
}
