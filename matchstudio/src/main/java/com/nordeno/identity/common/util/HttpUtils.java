/*
 * Builds Spring HttpHeaders for JSON calls. Each call returns a new headers object with the JSON
 * content type, and the two authenticated variants add an Authorization header to it.
 */
package com.nordeno.identity.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Headers for JSON requests sent straight to a search server.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    public static HttpHeaders createContentHeader() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    /**
     * JSON headers with basic authentication.
     */
    public static HttpHeaders createHeaders(final String username, final String password) {
        HttpHeaders headers = createContentHeader();
        // The Basic scheme sends "username:password" as UTF-8 bytes in Base64. For example, user
        // "a" with password "b" gives "Basic YTpi".
        String credentials = username + ":" + password;
        headers.set(HttpHeaders.AUTHORIZATION,
            "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        return headers;
    }

    /**
     * JSON headers with API key authentication.
     */
    public static HttpHeaders createApiHeaders(final String apiKey) {
        HttpHeaders headers = createContentHeader();
        // The key is placed unchanged, with no encoding, after the "ApiKey " scheme name.
        headers.set(HttpHeaders.AUTHORIZATION, "ApiKey " + apiKey);
        return headers;
    }
}
