/*
 * Authenticates OAuth 1.0a-signed requests to the OSLC resources (except root services and shapes)
 * and to project search. When a request carries a non-blank token, the filter looks up the
 * consumer, attaches the token secret, checks the signature, and asks the token strategy to
 * validate the token and supply an Authentication. That Authentication is stored in the Spring
 * security context before the chain continues. Any OAuth failure is written to the response by
 * OAuthServlet and stops the chain. Requests outside the guarded paths, or without a token, pass
 * through unchanged.
 */
package fr.brarivan.perseus.server.oauth.app.servlet;

import fr.brarivan.perseus.server.oauth.api.ITokenStrategy;
import fr.brarivan.perseus.server.oauth.dto.PerseusOAuthConsumer;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthConsumerService;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Objects;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

public class OAuthCredentialsFilter extends GenericFilterBean implements Filter {

	public static final String CREDENTIALS_ATTRIBUTE = "fr.brarivan.ocp.oauth.Credentials";

	public static final String ADMIN_SESSION_ATTRIBUTE = "fr.brarivan.ocp.oauth.AdminSession";
	
	/**
	 * Problem name reported when the token strategy yields no usable authentication.
	 */
	public static final String JAZZ_INVALID_EXPIRED_TOKEN_OAUTH_PROBLEM = "invalid_expired_token";
	
    public static final String OAUTH_EMPTY_TOKEN_KEY = "OAUTH_EMPTY_TOKEN_KEY";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(OAuthCredentialsFilter.class);

	private final String displayName;

	private final String realm;

	private final IOAuthConsumerService oauthConsumerStore;

	private final ITokenStrategy tokenStrategy;

	private final OAuthValidator oauthValidator;

	public OAuthCredentialsFilter(String displayName, String realm, IOAuthConsumerService oauthConsumerService,
			ITokenStrategy tokenStrategy, OAuthValidator oauthValidator) {
		
		this.displayName = Objects.requireNonNull(displayName);
		this.realm = Objects.requireNonNull(realm);
		this.oauthConsumerStore = Objects.requireNonNull(oauthConsumerService);
		
		this.tokenStrategy = Objects.requireNonNull(tokenStrategy);
		this.oauthValidator = Objects.requireNonNull(oauthValidator);
		
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
	    	HttpServletRequest request = (HttpServletRequest) servletRequest;
			HttpServletResponse response = (HttpServletResponse) servletResponse;
			// "/oslc/rootservices" and "/oslc/shapes" are excluded from the "/oslc/" prefix, so
			// they are reachable without OAuth credentials.
			if ((request.getRequestURI().startsWith("/oslc/") && !request.getRequestURI().startsWith("/oslc/rootservices") && !request.getRequestURI().startsWith("/oslc/shapes"))
					|| request.getRequestURI().startsWith("/projects/search/")) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("OAuthCredentialsFilter for " + request.getRequestURI());
				}
				



			try {
				try {
					OAuthMessage message = OAuthServlet.getMessage(request, null);
					// A request with no token, or only whitespace, skips authentication and
					// continues down the chain with no Authentication set here.
					if (message.getToken() != null && !message.getToken().isBlank()) {
						PerseusOAuthConsumer consumer = this.oauthConsumerStore.getConsumer(message);
						
						OAuthAccessor accessor = new OAuthAccessor(consumer);
						
				        String token = message.getToken();
				        if (token != null) {
				            // The token secret must be on the accessor before validateMessage,
				            // because the signature is computed over both the consumer secret and
				            // the token secret.
				            accessor.tokenSecret = this.tokenStrategy.getTokenSecret(token);
				        }
						 
						this.oauthValidator.validateMessage(message, accessor);
						
	                    // Last step
	                    this.tokenStrategy.validateAccessToken(message, accessor);
	                    
	                    // A null or anonymous result means the signed token maps to no real user,
	                    // which is treated as a rejection.
	                    Authentication auth = this.tokenStrategy
                                .getAuthentication(message.getToken()).orElse(null);
	                    if (auth == null || auth instanceof AnonymousAuthenticationToken) {
	                        throw new OAuthProblemException("token_rejected");
	                    } else {
	                        SecurityContextHolder.getContext().setAuthentication(auth);
	                    }
					}
				} catch (OAuthProblemException e) {
                    // Only "token_rejected" is rewritten. Every other OAuth problem keeps its own
                    // name and reaches the outer handler unchanged.
                    if ("token_rejected".equals(e.getProblem())) {
                        // A rejected token is reported as 401 Unauthorized
                        throwInvalidExpiredException(e);
                    } else {
                        throw e;
                    }
                } catch (URISyntaxException e) {
                    // A malformed request URI is not an OAuth problem, so it escapes the OAuth
                    // handler as a servlet error.
                    throw new ServletException(e);
                }
            } catch (OAuthException e) {
                // The error response is written here, and the return skips the filter chain so the
                // request is not processed further.
                OAuthServlet.handleException(response, e, getOAuthRealm());
                return;
            }
			}
		}
		// Reached for non-HTTP requests, unguarded paths, tokenless requests and successful
		// authentication alike.
		chain.doFilter(servletRequest, servletResponse);
	}
	
	

	public String getDisplayName() {
		return displayName;
	}

	public String getOAuthRealm() {
		return realm;
	}

    /**
     * Always throws. The original problem is replaced by "invalid_expired_token" carrying an "HTTP
     * status" parameter of 401, which handleException receives through the outer catch.
     */
    private void throwInvalidExpiredException(OAuthProblemException e)
            throws OAuthProblemException {
        OAuthProblemException ope = new OAuthProblemException(OAuthCredentialsFilter.JAZZ_INVALID_EXPIRED_TOKEN_OAUTH_PROBLEM);
        ope.setParameter("HTTP status", 401);

        throw ope;
    }
    
}
