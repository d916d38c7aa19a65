/*
 * Supplies two Spring beans: a request interceptor that adds a bearer Authorization header to
 * outgoing calls aimed at a host registered as an OAuth friend, and an HttpClientBuilder wired
 * with that interceptor. For each request the interceptor maps the target host to a friend and
 * asks for the current user's access token for that friend. It leaves the request unchanged when
 * no friend matches the host or no token can be obtained.
 */
package fr.brarivan.perseus.server.jama.infra.config;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.jama.domain.api.IFriendAccessTokenSearchService;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;

import java.net.URL;
import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpCoreContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Authentication Configuration specifically for the FriendService
 *
 */
@Configuration
public class JamaAuthConfig {
	
	private static final Logger LOG = LoggerFactory.getLogger(JamaAuthConfig.class);

	@Bean
	protected HttpRequestInterceptor addBearerTokenAuthInterceptor(IFriendAccessTokenSearchService friendAccessTokenSearchService, IOAuthFriendService oauthFriendService) {
		// The host is read from the execution context, so the friend lookup sees only scheme, host
		// and port, never the request path.
		return (request, context) -> {
		    HttpCoreContext coreContext = HttpCoreContext.adapt(context);
			HttpHost targetHost = coreContext.getTargetHost();

	        oauthFriendService.findOAuthFriendForResource(new URL(targetHost.toURI())).ifPresent(friend -> {
	        	try {
					BearerAccessToken accessToken = friendAccessTokenSearchService.getCurrentUserAccessToken(friend);
					request.addHeader(new BasicHeader(HttpHeaders.AUTHORIZATION, accessToken.toAuthorizationHeader()));
				} catch (AuthenticationRequired e) {
        			// A missing token is logged rather than rethrown, so the request still goes
        			// out, just without the header.
        			LOG.warn(String.format("Could not get an access token for %s", targetHost));				}
	        });
	     };
	}
	
	@Bean
	protected HttpClientBuilder apiKeyHttpClientBuilder(RequestConfig oauthRequestConfig, HttpRequestInterceptor addBearerTokenAuthInterceptor, List<BasicHeader> defaultHeaders) {
		return HttpClientBuilder.create()
				.setDefaultRequestConfig(oauthRequestConfig)
				.addInterceptorLast(addBearerTokenAuthInterceptor)
				.setDefaultHeaders(defaultHeaders)
				.useSystemProperties();
	}
	
}
