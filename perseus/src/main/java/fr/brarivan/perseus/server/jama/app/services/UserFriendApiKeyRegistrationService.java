/*
 * Stores and removes the API key and secret that the current account uses with a registered friend
 * server. registerUserFriendApiKey resolves the friend by its key and takes the host from the
 * authority of the friend's root services URI. It then disposes and deletes any key the account
 * already holds for that host, and saves the new one. unregisterUserFriendApiKey deletes a key by
 * id only when the current account owns it. Both methods report lookup misses as Failure results
 * instead of throwing.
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
import java.util.UUID;

import org.eclipse.sirius.web.domain.services.Failure;
import org.eclipse.sirius.web.domain.services.IResult;
import org.eclipse.sirius.web.domain.services.Success;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.jdbc.core.mapping.AggregateReference;
import org.springframework.stereotype.Service;

@Service
public class UserFriendApiKeyRegistrationService implements IUserFriendApiKeyRegistrationService {
	private static final Logger LOG = LoggerFactory.getLogger(UserFriendApiKeyRegistrationService.class);

	private final IOAuthFriendService friendService;

	private final ICurrentAccountService currentAccountService;

	private final IUserFriendApiKeyRepository userFriendApiKeyRepository;

	/**
	 * Clock chosen by the microSecondClock qualifier and used both for dispose and for building
	 * the new key.
	 */
	private final Clock clock;

	public UserFriendApiKeyRegistrationService(IOAuthFriendService friendService, ICurrentAccountService currentAccountService,
			IUserFriendApiKeyRepository userFriendApiKeyRepository, @Qualifier("microSecondClock") Clock clock) {
		this.friendService = Objects.requireNonNull(friendService);
		this.currentAccountService = Objects.requireNonNull(currentAccountService);
		this.userFriendApiKeyRepository = Objects.requireNonNull(userFriendApiKeyRepository);
		this.clock = Objects.requireNonNull(clock);
	}

	@Override
	public IResult<UserFriendApiKey> registerUserFriendApiKey(UserFriendApiKeyInput input) {
		// An unknown friend key skips the repository entirely and ends in the
		// friend-does-not-exist Failure below.
		return this.friendService.findFriendByKey(input.friendKey()).map(friend -> {
			try {
				var currentAccountId = this.currentAccountService.getCurrentAccountId();
				// A malformed root services URI makes URI.create throw IllegalArgumentException,
				// which the catch below turns into a Failure.
				var friendURI = URI.create(friend.getRootServicesUri());
				var authority = friendURI.getAuthority();
				var optApiKey = this.userFriendApiKeyRepository.findByAccountIdAndHost(currentAccountId, authority);
				// Registering again for the same account and host replaces the earlier key rather
				// than adding a second one, because the existing key is disposed and deleted
				// before the new one is saved.
				optApiKey.ifPresent(formerApiKey -> {
					formerApiKey.dispose(this.clock, input);
					this.userFriendApiKeyRepository.delete(formerApiKey);
				});
				// new User Friend API Key.
				var apiKey = UserFriendApiKey.newUserFriendApiKey()
						.account(AggregateReference.to(currentAccountId))
						.host(authority)
						.key(input.key())
						.secret(input.secret())
						.build(input, this.clock);
				var savedApiKey = this.userFriendApiKeyRepository.save(apiKey);
				// The cast gives the success branch the IResult type that the catch branch also
				// returns, so map has one result type.
				return (IResult<UserFriendApiKey>) new Success<>(savedApiKey);
			} catch (RuntimeException e) {
				// Any runtime exception from the lookup, delete, build or save is logged, and its
				// message is returned inside a Failure.
				LOG.warn("Exception saving new User Friend API Key", e);
				return new Failure<UserFriendApiKey>(String.format("Could not save API Key: %s", e.getMessage()));
			}
		}).orElseGet(() -> new Failure<>(String.format("Friend '%s' does not exist", input.friendKey())));
	}

	@Override
	public IResult<UUID> unregisterUserFriendApiKey(ClearUserFriendApiKeyInput input) {
		var currentAccountId = this.currentAccountService.getCurrentAccountId();
		// The key is deleted only when its account id equals the current account's. A missing id
		// and a key owned by someone else both give the same does-not-exist Failure.
		return this.userFriendApiKeyRepository.findById(input.apiKeyId()).filter(apiKey -> Objects.equals(currentAccountId, apiKey.getAccount().getId())).map(apiKey -> {
			apiKey.dispose(this.clock, input);
			this.userFriendApiKeyRepository.delete(apiKey);
			// The input id is returned as the success value. It is the deleted key's id, because
			// findById matched the key on that id.
			return (IResult<UUID>) new Success<>(input.apiKeyId());
		}).orElseGet(() -> new Failure<>(String.format("API Key '%s' does not exist", input.apiKeyId())));
	}
}
