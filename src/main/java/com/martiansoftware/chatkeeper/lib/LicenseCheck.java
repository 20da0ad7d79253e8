/*
 * Decides whether this install is licensed. isLicensed reads licenseKey from SettingsStore once,
 * asks the licence server about it and caches the answer. activate asks the server about a new
 * key; when the key is accepted, it stores it and sets the cache to true. Both methods are
 * synchronized on the single instance.
 */
package com.martiansoftware.chatkeeper.lib;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.Properties;

/**
 * Asks the licence server whether the stored key is good; the answer holds for the whole run.
 */
public class LicenseCheck {

    private static final LicenseCheck instance = new LicenseCheck();
    private Boolean licensed;

    public static LicenseCheck getInstance() {
        return instance;
    }

    public synchronized boolean isLicensed() {
        if (licensed == null) {
            final var key = SettingsStore.load().getProperty("licenseKey");
            // A missing key means unlicensed without any network call. A refused or failed request
            // is also cached as false until the program restarts.
            licensed = key != null && accepted(key);
        }
        return licensed;
    }

    /** Sends the key to the licence server and stores it only when accepted. */
    public synchronized boolean activate(String key) {
        if (!accepted(key)) return false;
        final var props = new Properties();
        props.setProperty("licenseKey", key);
        SettingsStore.merge(props);
        return licensed = true;
    }

    private static boolean accepted(String key) {
        // The environment variable, when set, replaces the built-in server address.
        final var server = Objects.requireNonNullElse(System.getenv("CHATKEEPER_LICENSE_SERVER"),
                "https://software-vendor.example/chatkeeper/activate");
        try (var client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()) {
            final var request = HttpRequest.newBuilder(URI.create(server)).timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString(key)).build();
            // Only status 200 counts as accepted, and the response body is ignored. Any exception,
            // such as a timeout, an unreachable host or a malformed address, yields false.
            return client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
