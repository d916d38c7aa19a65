/*
 * Lists an account's OAuth 1.0 consumer tokens as UserAuthToken entries of type OAUTH1_CONSUMER.
 * Each stored token is matched to its consumer by consumer key to get a display name. When no
 * consumer is found, a placeholder name built from the key is used. Entries keep the repository's
 * order, and an account with no tokens gets an empty list.
 */
package fr.brarivan.perseus.server.oauth.app.services;

import fr.brarivan.perseus.server.oauth.boundedcontexts.OAuthConsumerToken;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthConsumerTokenRepository;
import fr.brarivan.perseus.server.oauth.dto.PerseusOAuthConsumer;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthConsumerService;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthToken;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthTokenType;
import fr.brarivan.perseus.server.usersettings.services.api.IUserAuthTokenSearchService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class OAuthConsumerUserAuthTokenSearchService implements IUserAuthTokenSearchService {

    private final IOAuthConsumerTokenRepository consumerTokenRepository;
    private final IOAuthConsumerService consumerService;

    public OAuthConsumerUserAuthTokenSearchService(IOAuthConsumerTokenRepository consumerTokenRepository, IOAuthConsumerService consumerService) {
        this.consumerTokenRepository = Objects.requireNonNull(consumerTokenRepository);
        this.consumerService = Objects.requireNonNull(consumerService);
    }

    @Override
    public List<UserAuthToken> getUserAuthTokens(UUID accountId) {
        List<OAuthConsumerToken> tokens = consumerTokenRepository.findAllByAccountId(accountId);
        return tokens.stream().map(t -> {
            // getConsumer may return null, so the result is wrapped with ofNullable; for key "abc"
            // with no consumer, the name becomes "Deleted Consumer abc".
            Optional<PerseusOAuthConsumer> optConsumer = Optional.ofNullable(consumerService.getConsumer(t.getConsumerKey()));
            // The UUID is sent as a string that the consumer delete service parses back with
            // UUID.fromString. The type given here is the one that service's test accepts.
            return new UserAuthToken(t.getId().toString(), UserAuthTokenType.OAUTH1_CONSUMER,
                    optConsumer.map(PerseusOAuthConsumer::getName).orElse("Deleted Consumer " + t.getConsumerKey()),
                    t.getCreationDate().toString(),
                    true, "");
        }).toList();
    }

}
