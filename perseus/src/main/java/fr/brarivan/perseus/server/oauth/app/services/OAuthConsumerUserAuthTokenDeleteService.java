/*
 * Deletes one OAuth 1.0 consumer token for an account, as the IUserAuthTokenDeleteService whose
 * test accepts only OAUTH1_CONSUMER. deleteUserAuthToken checks the type, parses the id and loads
 * the token from the repository. It keeps the token only if the given account owns it, then
 * revokes it through the token store. Revocation failures are logged and reported as false instead
 * of being thrown.
 */
package fr.brarivan.perseus.server.oauth.app.services;

import fr.brarivan.perseus.server.oauth.api.IOAuthConsumerTokenStore;
import fr.brarivan.perseus.server.oauth.boundedcontexts.repositories.IOAuthConsumerTokenRepository;
import fr.brarivan.perseus.server.usersettings.dto.UserAuthTokenType;
import fr.brarivan.perseus.server.usersettings.services.api.IUserAuthTokenDeleteService;

import java.util.Objects;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OAuthConsumerUserAuthTokenDeleteService implements IUserAuthTokenDeleteService {

    private static final Logger LOG = LoggerFactory.getLogger(OAuthConsumerUserAuthTokenDeleteService.class);

    private final IOAuthConsumerTokenRepository consumerTokenRepository;
    private final IOAuthConsumerTokenStore consumerTokenStore;

    public OAuthConsumerUserAuthTokenDeleteService(IOAuthConsumerTokenRepository consumerTokenRepository, IOAuthConsumerTokenStore consumerTokenStore) {
        this.consumerTokenRepository = Objects.requireNonNull(consumerTokenRepository);
        this.consumerTokenStore = Objects.requireNonNull(consumerTokenStore);
    }

    @Override
    public boolean test(UserAuthTokenType t) {
        return t == UserAuthTokenType.OAUTH1_CONSUMER;
    }

    @Override
    public boolean deleteUserAuthToken(UUID accountId, String tokenId, UserAuthTokenType tokenType, ICause cause) {
        // The type check runs before parsing, so a wrong type throws IllegalArgumentException even
        // when tokenId is also malformed.
        if (!test(tokenType)) {
            throw new IllegalArgumentException("The given token must be an OAuth-1.0 incoming Access Token");
        }
        // A malformed id makes UUID.fromString throw IllegalArgumentException outside the try
        // below, so the caller sees it rather than false.
        UUID tokenUUID = UUID.fromString(tokenId);
        // A token owned by another account is filtered out and treated like a missing one: both
        // end in false.
        return consumerTokenRepository.findById(tokenUUID).filter(t -> accountId.equals(t.getAccount().getId()))
                .map(token -> {
                    try {
                        // The store's own boolean is returned unchanged, so a false from the store
                        // also means nothing was revoked.
                        return consumerTokenStore.revokeConsumerToken(token.getId(), cause);
                    } catch (Exception e) {
                        // Only the exception class name and message are logged, without the stack
                        // trace.
                        LOG.warn(String.format("%s trying to delete user auth token (consumer access token): %s", e.getClass().getSimpleName(), e.getMessage()));
                        return false;
                    }
                }).orElse(false);
    }
}
