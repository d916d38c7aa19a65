package fr.brarivan.perseus.server.jama.infra.configuration;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import fr.brarivan.perseus.server.common.auth.AuthenticationRequired;
import fr.brarivan.perseus.server.jama.domain.api.IFriendAccessTokenSearchService;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;

import java.net.URI;
import java.util.List;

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
 * Activates the Bearer Token Authentication for the [apiKeyHttpClientBuilder].
 *
 */
@Configuration
public class JamaAuthConfig {

    private static final Logger LOG = LoggerFactory.getLogger(JamaAuthConfig.class);

    @Bean
    protected HttpRequestInterceptor addBearerTokenAuthInterceptor(IFriendAccessTokenSearchService friendAccessTokenSearchService,
            IOAuthFriendService oauthFriendService) {
        // Runs on every request of clients built from apiKeyHttpClientBuilder, so the token is
        // looked up per request for the current user.
        return (request, context) -> {

            final HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            final HttpHost targetHost = coreContext.getTargetHost();

            // The request line may hold only a path, so it is resolved against the target host to
            // get the absolute URL used to find the OAuth friend. Requests to hosts with no
            // matching friend are sent without an Authorization header.
            oauthFriendService.findOAuthFriendForResource(URI.create(targetHost.toURI()).resolve(request.getRequestLine().getUri()).toURL()).ifPresent(friend -> {
                try {
                    final BearerAccessToken accessToken = friendAccessTokenSearchService.getCurrentUserAccessToken(friend);
                    request.addHeader(new BasicHeader("Authorization", accessToken.toAuthorizationHeader()));
                } catch (AuthenticationRequired e) {
                    LOG.warn(String.format("Could not get an access token for %s", targetHost));
                }
            });
        };
    }

    /**
     * Creates a HttpClientBuilder with the given default request config and default headers, adding the bearer
     * auth interceptor to its chain and using the system properties.
     * @param oauthRequestConfig is the default request config.
     * @param addBearerTokenAuthInterceptor is the interceptor enabling the bearer auth.
     * @param defaultHeaders are the default headers of the built HttpClients.
     * @return a HttpClientBuilder configured to build HttpClients with a bearer token auth header.
     */
    @Bean
    protected HttpClientBuilder apiKeyHttpClientBuilder(RequestConfig oauthRequestConfig, HttpRequestInterceptor addBearerTokenAuthInterceptor,
                                                        List<BasicHeader> defaultHeaders) {
        // The interceptor is added last, after the builder's own interceptors; system properties
        // such as proxy settings also apply.
        return HttpClientBuilder.create()
                .setDefaultRequestConfig(oauthRequestConfig)
                .addInterceptorLast(addBearerTokenAuthInterceptor)
                .setDefaultHeaders(defaultHeaders)
                .useSystemProperties();
    }
}
