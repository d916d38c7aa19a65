/*
 * Stores and removes the API key and secret a user gives for a friend, keyed by the current
 * account and the friend's host. Registration finds the friend by its key and takes the authority
 * of its root-services URI as the host. It then replaces any key the account already holds for
 * that host and saves the new one. Removal deletes a key only when the current account owns it.
 * Both outcomes come back as Success or Failure values.
 */
package fr.brarivan.perseus.server.jama.app.services;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.jama.app.api.IUserFriendApiKeyRegistrationService;
import fr.brarivan.perseus.server.jama.app.graphql.ClearUserFriendApiKeyInput;
import fr.brarivan.perseus.server.jama.app.graphql.UserFriendApiKeyInput;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.UserFriendApiKey;
import fr.brarivan.perseus.server.jama.domain.boundedcontexts.apikey.repositories.IUserFriendApiKeyRepository;
import fr.brarivan.perseus.server.oauth.services.api.IOAuthFriendService;

import java.net.URI;
import java.time.Clock;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

/**
 * Service implementation of
 * {@link IUserFriendApiKeyRegistrationService}.
 *
 */
@Service
public class UserFriendApiKeyRegistrationService implements IUserFriendApiKeyRegistrationService {

    private static final Logger LOG = LoggerFactory.getLogger(UserFriendApiKeyRegistrationService.class);

    private final IOAuthFriendService friendService;

    private final ICurrentAccountService currentAccountService;

    private final IUserFriendApiKeyRepository userFriendApiKeyRepository;

    /**
     * Injected under the "microSecondClock" qualifier and handed to the key builder along with the
     * input.
     */
    private final Clock clock;

    public UserFriendApiKeyRegistrationService(IOAuthFriendService friendService, ICurrentAccountService currentAccountService, IUserFriendApiKeyRepository userFriendApiKeyRepository,
            @Qualifier("microSecondClock") Clock clock) {
        this.friendService = Objects.requireNonNull(friendService);
        this.currentAccountService = Objects.requireNonNull(currentAccountService);
        this.userFriendApiKeyRepository = Objects.requireNonNull(userFriendApiKeyRepository);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public IResult<UserFriendApiKey> registerUserFriendApiKey(UserFriendApiKeyInput input) {
                // For an unknown friend key the lambda is skipped and the Failure from orElseGet
                // is returned.
                return this.friendService.findFriendByKey(input.friendKey()).map(friend -> {
            try {
                UUID currentAccountId = this.currentAccountService.getCurrentAccountId();
                URI friendURI = URI.create(friend.getRootServicesURI());
                // The authority keeps any port, so a friend whose authority is host:8443 and one
                // at host:443 get separate stored keys.
                String authority = friendURI.getAuthority();
                Optional<UserFriendApiKey> optApiKey = this.userFriendApiKeyRepository.findByAccountIdAndHost(currentAccountId, authority);
                // Only one key per account and host is kept, so an existing key is deleted before
                // the new one is saved.
                if (optApiKey.isPresent()) {
                    // Delete it first
                    this.userFriendApiKeyRepository.delete(optApiKey.get());
                }
                UserFriendApiKey apiKey = UserFriendApiKey.newUserFriendApiKey().account(AggregateReference.to(currentAccountId)).host(authority).key(input.key()).secret(input.secret())
                        .build(input, this.clock);
                UserFriendApiKey savedApiKey = this.userFriendApiKeyRepository.save(apiKey);
                // The cast types the lambda as IResult rather than Success, so map gives
                // Optional<IResult> and orElseGet can supply a Failure.
                return (IResult<UserFriendApiKey>) new Success<UserFriendApiKey>(savedApiKey);
            } catch (RuntimeException e) {
                // A runtime failure in the account lookup, URI parsing, delete or save becomes a
                // Failure carrying the exception message, while the stack trace goes only to the
                // log.
                LOG.warn("Exception saving new User Friend API Key", e);
                return new Failure<UserFriendApiKey>(String.format("Could not save API Key: %s", e.getMessage()));
            }
        }).orElseGet(() -> new Failure<UserFriendApiKey>(String.format("Friend '%s' does not exist", input.friendKey())));
    }

    @Override
    public IResult<UUID> unregisterUserFriendApiKey(ClearUserFriendApiKeyInput input) {
        // Unlike registration, nothing here catches exceptions, so repository errors reach the
        // caller.
        UUID currentAccountId = this.currentAccountService.getCurrentAccountId();
        // A key owned by another account gives the same Failure as a missing id.
        Optional<UserFriendApiKey> optApiKey = this.userFriendApiKeyRepository.findById(input.apiKeyId()).filter(apiKey -> Objects.equals(currentAccountId, apiKey.getAccount().getId()));
        if(optApiKey.isPresent()) {
            UserFriendApiKey apiKey = optApiKey.get();
            this.userFriendApiKeyRepository.delete(apiKey);
            // Success carries the removed key's id, taken from the input.
            return (IResult<UUID>) new Success<UUID>(input.apiKeyId());
        } else {
            return new Failure<UUID>(String.format("API Key '%s' does not exist", input.apiKeyId()));
        }
    }
}
