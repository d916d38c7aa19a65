package fr.brarivan.perseus.server.polarion.infra.configuration;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthFriend;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;
import fr.brarivan.perseus.server.polarion.domain.api.IUserFriendPATSearchService;
import fr.brarivan.perseus.server.polarion.domain.boundedcontexts.pat.UserFriendPAT;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpCoreContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration class for Polarion authentication.
 */
@Configuration
public class PolarionAuthConfig
{
    private static final Logger LOG = LoggerFactory.getLogger(PolarionAuthConfig.class);

    /**
     * Creates an {@link HttpRequestInterceptor} that adds "authorization" HTTP header to an outgoing
     * Polarion request if the destination server is an {@link OAuthFriend}.
     * 
     * @param friendPATSearchService The {@link IUserFriendPATSearchService} to get tokens from.
     * @param currentAccountService The {@link ICurrentAccountService} to get properties about the
     *            current user.
     * @param oauthFriendService The {@link IOAuthFriendService} to get {@link OAuthFriend friends}
     *            from.
     * @return The created {@link HttpRequestInterceptor}
     */
    @Bean
    protected HttpRequestInterceptor addPATAuthInterceptor(IUserFriendPATSearchService friendPATSearchService,
            ICurrentAccountService currentAccountService, IOAuthFriendService oauthFriendService)
    {
        return (request, context) -> {
            HttpCoreContext coreContext = HttpCoreContext.adapt(context);
            HttpHost targetHost = coreContext.getTargetHost();

            // Hosts that are not an OAuth friend get no header and no log entry.
            oauthFriendService
                    .findOAuthFriendForResource(
                            URI.create(targetHost.toURI()).resolve(request.getRequestLine().getUri()).toURL())
                    .ifPresent(friend -> {
                        // Tokens are looked up per current account and friend, so the interceptor
                        // must run on a thread where the current account is known.
                        Optional<UserFriendPAT> optionAccessToken = friendPATSearchService
                                .findUserFriendPAT(currentAccountService.getCurrentAccountId(), friend);

                        // Without a stored token the request still goes out, just without an
                        // Authorization header, and only a warning is logged.
                        if (optionAccessToken.isPresent()) {
                            request.addHeader(
                                    new BasicHeader("Authorization", "Bearer " + optionAccessToken.get().getToken()));
                        } else {
                            LOG.warn(String.format("Could not get an access token for %s", targetHost));
                        }
                    });
        };
    }

    /**
     * The {@link HttpClientBuilder} specific to Polarion.
     * 
     * @param addPATAuthInterceptor The {@link HttpRequestInterceptor} that will add authorization
     *            tokens to {@link OAuthFriend} requests.
     * @param defaultHeaders The default headers to use.
     * 
     * @return The {@link HttpClientBuilder}
     */
    @Bean
    protected HttpClientBuilder polarionHttpClientBuilder(HttpRequestInterceptor addPATAuthInterceptor,
            List<BasicHeader> defaultHeaders)
    {
        // Added last so it runs after any interceptors the builder already has; default headers
        // and system proxy/SSL settings apply to every client built from this builder.
        return HttpClientBuilder.create().addInterceptorLast(addPATAuthInterceptor)
                .setDefaultHeaders(defaultHeaders).useSystemProperties();
    }
}
