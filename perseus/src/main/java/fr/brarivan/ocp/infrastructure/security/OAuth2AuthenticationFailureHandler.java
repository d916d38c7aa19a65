/*
 * Handles a failed OAuth2 login. It clears the pending authorization request and its cookie
 * through the shared repository, then redirects to the login page with the exception message as an
 * error query parameter.
 */
package fr.brarivan.ocp.infrastructure.security;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.stereotype.Service;

/**
 * Ends an OAuth2 login that failed: the pending authorization request is forgotten and the browser
 * goes back to the login page with the error message.
 */
@Service
public class OAuth2AuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    private final HttpCookieOAuth2AuthorizationRequestRepository httpCookieOAuth2AuthorizationRequestRepository;

    public OAuth2AuthenticationFailureHandler(HttpCookieOAuth2AuthorizationRequestRepository httpCookieOAuth2AuthorizationRequestRepository) {
        this.httpCookieOAuth2AuthorizationRequestRepository = Objects.requireNonNull(httpCookieOAuth2AuthorizationRequestRepository);
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {
        // Cleanup comes first so that no pending request or state cookie outlives the failed
        // login.
        this.httpCookieOAuth2AuthorizationRequestRepository.removeAuthorizationRequestCookies(request, response);
        // A null message becomes an empty string, and URL encoding keeps spaces and symbols from
        // breaking the query: a message "Bad state" is sent as /login?error=Bad+state.
        String error = URLEncoder.encode(Objects.toString(exception.getMessage(), ""), StandardCharsets.UTF_8);
        this.getRedirectStrategy().sendRedirect(request, response, "/login?error=" + error);
    }
}
