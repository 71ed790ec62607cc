package de.alvitec.calmoAnnounce.license;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Asks the licence server, named by the system property calmoannounce.license-url, whether the
 * key is valid. Blocks, so callers run it off the command thread.
 */
public class LicenseManager {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final String key;

    public LicenseManager(String key) {
        this.key = key;
    }

    /**
     * Valid only when the server answers 200 with the body "VALID"; no URL, no answer, a
     * time-out or any other answer is invalid.
     */
    public boolean isValid() {
        String url = System.getProperty("calmoannounce.license-url");

        if (url == null || url.isBlank()) {
            return false;
        }

        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

            HttpRequest request = HttpRequest.newBuilder(
                            URI.create(url + "?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)))
                    .timeout(TIMEOUT)
                    .GET()
                    .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            return response.statusCode() == 200 && response.body().trim().equals("VALID");

        } catch (Exception e) {
            return false;
        }
    }
}
