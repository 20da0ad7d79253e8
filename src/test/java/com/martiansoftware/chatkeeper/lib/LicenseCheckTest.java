/*
 * Checks that a licence server refusing activation leaves the program unlicensed and saves
 * nothing. A server started from stubs/LicenseServer.java listens on a free port. main runs in a
 * child JVM that gets the server URL from its environment and prints activate's result followed by
 * isLicensed.
 */
package com.martiansoftware.chatkeeper.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseCheckTest {

    /** Run in a child JVM whose environment names the licence server. */
    public static void main(String[] args) {
        var check = LicenseCheck.getInstance();
        System.out.print(check.activate(args[0]) + " " + check.isLicensed());
    }

    @Test
    void refusedByTheStandIn(@TempDir Path home) throws Exception {
        int port;
        // Binding port 0 picks a free port, and the socket closes again so the server can take
        // that port.
        try (var s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        var server = new ProcessBuilder(MainProcessTest.java().get(0), "stubs/LicenseServer.java", "" + port).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // Waiting for the server's first line, which ends in its port, ensures it is listening
            // before the child connects.
            assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().endsWith("port " + port));
            var cmd = new ArrayList<>(MainProcessTest.java());
            cmd.addAll(List.of("-Duser.home=" + home, LicenseCheckTest.class.getName(), "SOME-KEY"));
            var pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
            pb.environment().put("CHATKEEPER_LICENSE_SERVER", "http://127.0.0.1:" + port + "/chatkeeper/activate");
            var child = pb.start();
            assertEquals("false false", new String(child.getInputStream().readAllBytes()));
            // A refused key must not leave a settings file in the fresh home.
            assertFalse(Files.exists(home.resolve(".chatkeeper/settings.properties")));
        } finally {
            server.destroy();
        }
    }
}
