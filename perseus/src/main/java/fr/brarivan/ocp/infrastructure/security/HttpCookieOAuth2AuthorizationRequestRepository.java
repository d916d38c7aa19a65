/*
 * Stores OAuth2 authorization requests between the redirect to the provider and the callback. The
 * request object stays in an in-memory map keyed by its state, and the browser gets only that
 * state in an HttpOnly cookie. Loading reads the state back from the cookie and returns the
 * request unless it has expired. Saving purges expired entries, adds the new entry and sets the
 * cookie. Removing loads the request, then drops both the entry and the cookie. The map lives in
 * this one bean, so a callback must reach the same server instance that saved the request.
 */
package fr.brarivan.ocp.infrastructure.security;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.oauth2.client.web.AuthorizationRequestRepository;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.stereotype.Service;

/**
 * Keeps the pending OAuth2 authorization requests between the redirection to the provider and its
 * answer: the browser holds the request's state in a cookie, the server keeps the request itself
 * under that state for a few minutes.
 */
@Service
public class HttpCookieOAuth2AuthorizationRequestRepository implements AuthorizationRequestRepository<OAuth2AuthorizationRequest> {

    public static final String OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME = "oauth2_auth_request";

    /**
     * Both the map entry's expiry and the cookie's max age derive from this: three minutes, so the
     * cookie is set with 180 seconds.
     */
    private static final Duration EXPIRATION = Duration.ofMinutes(3);

    /**
     * A ConcurrentHashMap because concurrent requests may read and write it at once.
     */
    private final Map<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();

    @Override
    public OAuth2AuthorizationRequest loadAuthorizationRequest(HttpServletRequest request) {
        // A missing cookie, an unknown state, or an entry whose expiry is not after now all give
        // null. Expired entries are skipped here, not removed.
        return this.getState(request)
                .map(this.pendingRequests::get)
                .filter(pendingRequest -> pendingRequest.expiresOn().isAfter(Instant.now()))
                .map(PendingRequest::authorizationRequest)
                .orElse(null);
    }

    @Override
    public void saveAuthorizationRequest(OAuth2AuthorizationRequest authorizationRequest, HttpServletRequest request, HttpServletResponse response) {
        // A null request clears the stored request and the cookie instead of saving.
        if (authorizationRequest == null) {
            this.removeAuthorizationRequestCookies(request, response);
        } else {
            Instant now = Instant.now();
            // Expired entries are purged only on saves, so after a save the map holds just the
            // requests saved within the last three minutes.
            this.pendingRequests.values().removeIf(pendingRequest -> pendingRequest.expiresOn().isBefore(now));
            this.pendingRequests.put(authorizationRequest.getState(), new PendingRequest(authorizationRequest, now.plus(EXPIRATION)));
            this.addCookie(request, response, authorizationRequest.getState(), (int) EXPIRATION.toSeconds());
        }
    }

    @Override
    public OAuth2AuthorizationRequest removeAuthorizationRequest(HttpServletRequest request, HttpServletResponse response) {
        OAuth2AuthorizationRequest authorizationRequest = this.loadAuthorizationRequest(request);
        this.removeAuthorizationRequestCookies(request, response);
        return authorizationRequest;
    }

    public void removeAuthorizationRequestCookies(HttpServletRequest request, HttpServletResponse response) {
        this.getState(request).ifPresent(state -> {
            this.pendingRequests.remove(state);
            // An empty value with max age 0 makes the browser delete the cookie; the path "/"
            // matches the one used when setting it.
            this.addCookie(request, response, "", 0);
        });
    }

    private Optional<String> getState(HttpServletRequest request) {
        // getCookies may return null when the request has no cookies, hence the Optional. A blank
        // value, as written when clearing, counts as no state.
        return Optional.ofNullable(request.getCookies()).stream()
                .flatMap(Arrays::stream)
                .filter(cookie -> OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME.equals(cookie.getName()))
                .map(Cookie::getValue)
                .filter(value -> !value.isBlank())
                .findFirst();
    }

    private void addCookie(HttpServletRequest request, HttpServletResponse response, String value, int maxAge) {
        Cookie cookie = new Cookie(OAUTH2_AUTHORIZATION_REQUEST_COOKIE_NAME, value);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        cookie.setMaxAge(maxAge);
        response.addCookie(cookie);
    }

    private record PendingRequest(OAuth2AuthorizationRequest authorizationRequest, Instant expiresOn) {
    }
}
