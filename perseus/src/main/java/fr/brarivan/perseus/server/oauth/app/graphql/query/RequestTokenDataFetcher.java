/*
 * Answers the oauthRequestToken field of the Viewer GraphQL type. It reads the requestToken
 * argument and looks the token up through the token strategy. It then fills a details object with
 * the application name, whether a callback URI was stored, and the consumer's key and name taken
 * from the consumer repository. A token the strategy rejects with OAuthProblemException still
 * yields a details object, holding only the token and the application name.
 */
package fr.brarivan.perseus.server.oauth.app.graphql.query;

import fr.brarivan.perseus.server.oauth.api.ITokenStrategy;
import fr.brarivan.perseus.server.oauth.configuration.OauthProperties;
import fr.brarivan.perseus.server.oauth.dto.OAuthConsumerDTO;
import fr.brarivan.perseus.server.oauth.dto.OAuthRequestTokenDetails;
import fr.brarivan.perseus.server.oauth.dto.PerseusRequestToken;
import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthConsumer;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthConsumerRepository;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import net.oauth.OAuthProblemException;

import org.eclipse.sirius.components.annotations.spring.graphql.QueryDataFetcher;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Fetch the details for a temporary request token.
 */
@QueryDataFetcher(type = "Viewer", field = "oauthRequestToken")
public class RequestTokenDataFetcher implements IDataFetcherWithFieldCoordinates<OAuthRequestTokenDetails> {

    /**
     * Argument name read from the query; getArgument returns null when the query passes no
     * argument under this name.
     */
    private static final String REQUEST_TOKEN_ARGUMENT = "requestToken";

    private static final Logger LOG = LoggerFactory.getLogger(RequestTokenDataFetcher.class);

    private final ITokenStrategy oauthTokenStrategy;

    private final IOAuthConsumerRepository oauthConsumerRepository;

    private final OauthProperties oauthProps;

    public RequestTokenDataFetcher(ITokenStrategy oauthTokenStrategy, IOAuthConsumerRepository oauthConsumerRepository, OauthProperties oauthProps) {
        this.oauthTokenStrategy = Objects.requireNonNull(oauthTokenStrategy);
        this.oauthConsumerRepository = Objects.requireNonNull(oauthConsumerRepository);
        this.oauthProps = Objects.requireNonNull(oauthProps);
    }

    @Override
    public OAuthRequestTokenDetails get(DataFetchingEnvironment environment) throws Exception {
        String token = environment.getArgument(REQUEST_TOKEN_ARGUMENT);
        // The guard skips building the formatted message when info logging is off.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - GraphQL Query oauthRequestToken issued for token='%s'", SecurityContextHolder.getContext().getAuthentication().getName(), token)); //$NON-NLS-1$
        }
        // Created before the lookup so that the catch path below can still return it, carrying
        // just the token and the application name.
        OAuthRequestTokenDetails result = new OAuthRequestTokenDetails(token, oauthProps.getAppName());
        try {
            PerseusRequestToken requestToken = oauthTokenStrategy.getRequestToken(token);
            // The callback is reported as confirmed only when the stored token has a non-null
            // callback URI.
            result.setCallbackConfirmed(requestToken.getCallbackURI() != null);

            OAuthConsumerDTO consumer = new OAuthConsumerDTO();
            String consumerKey = requestToken.getConsumerKey();
            consumer.setKey(consumerKey);
            // A consumer key with no stored consumer throws IllegalArgumentException, which the
            // catch below does not handle, so it leaves get() rather than producing a partial
            // result.
            consumer.setName(oauthConsumerRepository.findById(consumerKey).map(OAuthConsumer::getName)
                    .orElseThrow(() -> new IllegalArgumentException("No consumer found for the given token.")));
            result.setConsumer(consumer);

        } catch (OAuthProblemException e) {
            // Only OAuthProblemException from getRequestToken lands here; the result is returned
            // without a consumer and without the callback flag being set.
            LOG.warn(String.format("%s - Attempt to load a missing OAuth Request Token: %s", SecurityContextHolder.getContext().getAuthentication().getName(), token)); //$NON-NLS-1$
        }
        return result;
    }

}
