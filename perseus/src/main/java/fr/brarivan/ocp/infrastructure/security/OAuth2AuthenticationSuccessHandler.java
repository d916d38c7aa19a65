/*
 * Handles a successful OAuth2 login. It clears the pending authorization request and its cookie,
 * then lets the parent handler redirect, with "/" as the default target URL set in the
 * constructor.
 */
package fr.brarivan.ocp.infrastructure.security;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.stereotype.Service;

/**
 * Ends an OAuth2 login that succeeded: the pending authorization request is forgotten and the
 * browser goes back to the application.
 */
@Service
public class OAuth2AuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

    private final HttpCookieOAuth2AuthorizationRequestRepository httpCookieOAuth2AuthorizationRequestRepository;

    public OAuth2AuthenticationSuccessHandler(HttpCookieOAuth2AuthorizationRequestRepository httpCookieOAuth2AuthorizationRequestRepository) {
        super("/");
        this.httpCookieOAuth2AuthorizationRequestRepository = Objects.requireNonNull(httpCookieOAuth2AuthorizationRequestRepository);
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // The cleanup runs before the parent call because the parent sends the redirect. Once the
        // response is committed, the cookie-clearing header could no longer be added.
        this.httpCookieOAuth2AuthorizationRequestRepository.removeAuthorizationRequestCookies(request, response);
        super.onAuthenticationSuccess(request, response, authentication);
    }
}
